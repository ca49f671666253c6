// Stand-in for the Minecraft server: the entity argument. Reads a player name, a UUID or a selector
// @p @a @r @s @e with the options type, name, distance, limit and sort.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.commands.arguments.selector.EntitySelector;
import org.bukkit.entity.EntityType;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single, playersOnly;

    EntityArgument(boolean single, boolean playersOnly) { this.single = single; this.playersOnly = playersOnly; }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        EntitySelector s = new EntitySelector();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            char kind = reader.canRead() ? reader.read() : ' ';
            // Vanilla also accepts @n for the nearest entity of any kind; this stub throws for it
            // as an unknown selector type.
            switch (kind) {
                case 'p' -> { s.playersOnly = true; s.sort = "nearest"; s.limit = 1; }
                case 'r' -> { s.playersOnly = true; s.sort = "random"; s.limit = 1; }
                case 'a' -> s.playersOnly = true;
                case 's' -> s.self = true;
                case 'e' -> { }
                default -> throw new CommandSyntaxException("Unknown selector type '@" + kind + "'");
            }
            if (reader.canRead() && reader.peek() == '[') options(reader, s);
        } else {
            String token = reader.readUntil("");
            if (token.isEmpty()) throw new CommandSyntaxException("Expected a player name, a UUID or a selector");
            try { s.uuid = UUID.fromString(token); } catch (IllegalArgumentException e) { s.playerName = token; s.playersOnly = true; }
        }
        if (single && s.limit > 1) throw new CommandSyntaxException("Only one entity is allowed, but the provided selector allows more than one");
        if (playersOnly && !s.playersOnly) throw new CommandSyntaxException("Only players may be affected by this command, but the provided selector includes entities");
        return s;
    }

    private static void options(StringReader reader, EntitySelector s) throws CommandSyntaxException {
        reader.skip();
        while (reader.canRead() && reader.peek() != ']') {
            String key = reader.readUntil("=,]");
            if (!reader.canRead() || reader.read() != '=') throw new CommandSyntaxException("Expected value for option '" + key + "'");
            boolean not = reader.canRead() && reader.peek() == '!';
            if (not) reader.skip();
            String value = reader.readUntil(",]");
            // Vanilla also knows x, y, z, tag, team, scores, gamemode and more, and refuses a
            // second distance, limit or sort; here any other key throws and those three may
            // repeat, the last one winning.
            switch (key) {
                case "type" -> {
                    EntityType type;
                    try { type = EntityType.valueOf(value.replace("minecraft:", "").toUpperCase(Locale.ROOT)); }
                    catch (IllegalArgumentException e) { throw new CommandSyntaxException("Unknown entity type '" + value + "'"); }
                    s.filters.add(e -> (e.getType() == type) != not);
                    if (type == EntityType.PLAYER && !not) s.playersOnly = true;
                }
                case "name" -> s.filters.add(e -> e.getName().equals(value) != not);
                case "distance" -> {
                    int dots = value.indexOf("..");
                    try {
                        // Vanilla rejects a negative distance and a minimum above the maximum;
                        // this stub parses both without a check.
                        s.minDistance = dots == 0 ? 0 : Double.parseDouble(dots < 0 ? value : value.substring(0, dots));
                        s.maxDistance = dots < 0 ? s.minDistance : dots + 2 == value.length() ? Double.MAX_VALUE : Double.parseDouble(value.substring(dots + 2));
                    } catch (NumberFormatException e) { throw new CommandSyntaxException("Invalid distance '" + value + "'"); }
                }
                case "limit" -> {
                    try { s.limit = Integer.parseInt(value); } catch (NumberFormatException e) { s.limit = 0; }
                    if (s.limit < 1) throw new CommandSyntaxException("Limit must be at least 1");
                }
                case "sort" -> {
                    if (!value.matches("nearest|furthest|random|arbitrary")) throw new CommandSyntaxException("Invalid or unknown sort type '" + value + "'");
                    s.sort = value;
                }
                default -> throw new CommandSyntaxException("Unknown option '" + key + "'");
            }
            if (reader.canRead() && reader.peek() == ',') reader.skip();
        }
        if (!reader.canRead()) throw new CommandSyntaxException("Expected end of options");
        reader.skip();
    }
}
