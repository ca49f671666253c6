package kr.elrolia.model.command

import kr.elrolia.model.shaded.org.incendo.cloud.Command
import kr.elrolia.model.shaded.org.incendo.cloud.CommandManager
import kr.elrolia.model.shaded.org.incendo.cloud.description.Description
import net.kyori.adventure.audience.Audience

/**
 * The subcommands of one root command: each [create] registers `/<root> <name>` on the root's
 * builder, so they share its permission and the root's mapped metadata.
 */
class CommandBuilder internal constructor(
    /** What the root command was declared with. */
    val info: Info,
    private val manager: CommandManager<Audience>,
    base: Command.Builder<Audience>,
    mapper: (CommandBuilder, Command.Builder<Audience>) -> Command.Builder<Audience>,
) {
    /** A root command's name, description, aliases and permission (null: anyone may run it). */
    class Info(val name: String, val description: Description, val aliases: Array<String>, val permission: String?)

    private val root = mapper(this, base)

    /**
     * Registers `/<root> <name>` (aliases included); [block] adds its arguments and handler and may
     * narrow the sender type.
     */
    fun create(
        name: String,
        description: String,
        aliases: Array<String>,
        block: Command.Builder<Audience>.() -> Command.Builder<out Audience>,
    ) {
        val text = Description.description(description)
        manager.command(root.literal(name, text, *aliases).commandDescription(text).block())
    }
}

/**
 * Declares the root command [name] and runs [block] to register its subcommands; [mapper] decorates
 * the root builder they all start from, [permission] guards every one of them.
 */
fun CommandManager<Audience>.register(
    name: String,
    description: String,
    mapper: (CommandBuilder, Command.Builder<Audience>) -> Command.Builder<Audience>,
    aliases: Array<String>,
    permission: String? = null,
    block: CommandBuilder.() -> Unit,
) {
    val info = CommandBuilder.Info(name, Description.description(description), aliases, permission)
    val base = commandBuilder(name, info.description, *aliases)
    CommandBuilder(info, this, if (permission == null) base else base.permission(permission), mapper).block()
}
