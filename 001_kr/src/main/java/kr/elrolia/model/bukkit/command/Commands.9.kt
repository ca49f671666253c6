package kr.elrolia.model.bukkit.command

import kr.elrolia.model.bukkit.audience.AudiencePlayer
import kr.elrolia.model.bukkit.diagnostic.ConfigDiagnostics
import kr.elrolia.model.shaded.org.incendo.cloud.Command
import kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.BooleanParser
import kr.elrolia.model.shaded.org.incendo.cloud.parser.standard.StringParser
import kr.elrolia.model.util.toComponent
import kr.elrolia.model.util.toHoverEvent

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.TextComponent
import net.kyori.adventure.text.format.NamedTextColor

/**
 * The group may be left out, and then spawnerList runs without it.
 */
private fun spawnerGroupCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .optional("group", StringParser.stringParser(), SPAWNER_GROUP_SUGGESTION)
    .handler(::spawnerList)

private fun spawnerInfoCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .required("spawner", StringParser.stringParser(), SPAWNER_SUGGESTION)
    .handler(::spawnerInfo)

/**
 * Arguments are positional, so a group can only follow an id. The senderType check lets only
 * AudiencePlayer senders run it.
 */
private fun spawnerCreateCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .required("mob", StringParser.stringParser(), MOB_SUGGESTION)
    .optional("id", StringParser.stringParser())
    .optional("group", StringParser.stringParser(), SPAWNER_GROUP_SUGGESTION)
    .senderType(AudiencePlayer::class.java)
    .handler(::spawnerCreate)

private fun spawnerRemoveCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .required("spawner", StringParser.stringParser(), SPAWNER_SUGGESTION)
    .handler(::spawnerRemove)

/**
 * Enable, disable and reset take their suggestions from SPAWNER_TARGET_SUGGESTION, while info,
 * remove, trigger and tp use SPAWNER_SUGGESTION.
 */
private fun spawnerEnableCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .required("spawner", StringParser.stringParser(), SPAWNER_TARGET_SUGGESTION)
    .handler(::spawnerEnable)

private fun spawnerDisableCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .required("spawner", StringParser.stringParser(), SPAWNER_TARGET_SUGGESTION)
    .handler(::spawnerDisable)

/**
 * "kill" is an optional boolean after the spawner, the same shape as spawnRuleResetCommand.
 */
private fun spawnerResetCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .required("spawner", StringParser.stringParser(), SPAWNER_TARGET_SUGGESTION)
    .optional("kill", BooleanParser.booleanParser())
    .handler(::spawnerReset)

private fun spawnerTriggerCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .required("spawner", StringParser.stringParser(), SPAWNER_SUGGESTION)
    .handler(::spawnerTrigger)

/**
 * Only AudiencePlayer senders pass the senderType check, so console and other audiences are
 * refused before spawnerTp runs.
 */
private fun spawnerTpCommand(spawnerSub: Command.Builder<Audience>) = spawnerSub
    .required("spawner", StringParser.stringParser(), SPAWNER_SUGGESTION)
    .senderType(AudiencePlayer::class.java)
    .handler(::spawnerTp)

// Adds the sub's literal to the builder, then lets the sub configure the rest.
private fun spawnRuleSubcommand(
    sub: SpawnRuleSub,
    spawnRule: Command.Builder<Audience>,
) = sub.build.invoke(spawnRule.literal(sub.name))

/**
 * Takes no arguments past the literal.
 */
private fun spawnRuleListCommand(spawnRuleSub: Command.Builder<Audience>) = spawnRuleSub.handler(::spawnRuleList)

private fun spawnRuleInfoCommand(spawnRuleSub: Command.Builder<Audience>) = spawnRuleSub
    .required("rule", StringParser.stringParser(), SPAWN_RULE_SUGGESTION)
    .handler(::spawnRuleInfo)

/**
 * The rule is optional here, unlike every other rule subcommand. Only AudiencePlayer senders can
 * run it.
 */
private fun spawnRuleTestCommand(spawnRuleSub: Command.Builder<Audience>) = spawnRuleSub
    .optional("rule", StringParser.stringParser(), SPAWN_RULE_SUGGESTION)
    .senderType(AudiencePlayer::class.java)
    .handler(::spawnRuleTest)

/**
 * Only AudiencePlayer senders can run it, as with spawnRuleTest.
 */
private fun spawnRuleTriggerCommand(spawnRuleSub: Command.Builder<Audience>) = spawnRuleSub
    .required("rule", StringParser.stringParser(), SPAWN_RULE_SUGGESTION)
    .senderType(AudiencePlayer::class.java)
    .handler(::spawnRuleTrigger)

private fun spawnRuleEnableCommand(spawnRuleSub: Command.Builder<Audience>) = spawnRuleSub
    .required("rule", StringParser.stringParser(), SPAWN_RULE_TARGET_SUGGESTION)
    .handler(::spawnRuleEnable)

private fun spawnRuleDisableCommand(spawnRuleSub: Command.Builder<Audience>) = spawnRuleSub
    .required("rule", StringParser.stringParser(), SPAWN_RULE_TARGET_SUGGESTION)
    .handler(::spawnRuleDisable)

private fun spawnRuleResetCommand(spawnRuleSub: Command.Builder<Audience>) = spawnRuleSub
    .required("rule", StringParser.stringParser(), SPAWN_RULE_TARGET_SUGGESTION)
    .optional("kill", BooleanParser.booleanParser())
    .handler(::spawnRuleReset)

/**
 * Gray text whose hover says this reload re-reads config and models.
 */
private fun reloadConfigHover(builder: TextComponent.Builder) {
    builder.color(NamedTextColor.GRAY)
    builder.hoverEvent("Reading all config and model.".toComponent().toHoverEvent())
}

/**
 * Gray text whose hover says this reload packs models into the resource pack.
 */
private fun reloadPackHover(builder: TextComponent.Builder) {
    builder.color(NamedTextColor.GRAY)
    builder.hoverEvent("Packing all model to resource pack.".toComponent().toHoverEvent())
}

private fun debugSectionName(report: ConfigDiagnostics.SectionReport): CharSequence = report.name
