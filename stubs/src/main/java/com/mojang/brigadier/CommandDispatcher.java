// Stand-in for com.mojang.brigadier.CommandDispatcher (Brigadier, not served on Maven Central; not the real one): called members only.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    /**
     * The root is a literal with an empty name and no command, not Brigadier's RootCommandNode.
     */
    private final LiteralCommandNode<S> root = new LiteralCommandNode<>("", null, s -> true);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() { return root; }

    /** Parses the whole line against the tree (nodes the source may not use are invisible) and runs its command. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        Command<S> command = parse(root, reader, source, args);
        return command.run(new CommandContext<>(source, input, args));
    }

    private Command<S> parse(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args)
            throws CommandSyntaxException {
        CommandSyntaxException error = null;
        // The first usable child whose parse reaches the end of the line wins, where Brigadier
        // parses every candidate and ranks the results.
        for (CommandNode<S> child : relevant(node, reader)) {
            if (!child.canUse(source)) continue;
            int start = reader.getCursor();
            Map<String, Object> childArgs = new HashMap<>(args);
            try {
                child.parse(reader, childArgs);
                if (reader.canRead() && reader.peek() != ' ')
                    throw reader.error("Expected whitespace to end one argument, but found trailing data");
                if (!reader.canRead()) {
                    if (child.getCommand() == null) throw reader.error("Unknown or incomplete command");
                    args.putAll(childArgs);
                    return child.getCommand();
                }
                reader.skip();
                if (child.getChildren().isEmpty()) throw reader.error("Incorrect argument for command");
                Command<S> found = parse(child, reader, source, childArgs);
                args.putAll(childArgs);
                return found;
            } catch (CommandSyntaxException e) {
                error = e;
                reader.setCursor(start);
            }
        }
        throw error != null ? error : reader.error(node == root ? "Unknown command" : "Incorrect argument for command");
    }

    /** A literal that matches the next word wins over arguments, as in Brigadier. */
    private List<CommandNode<S>> relevant(CommandNode<S> node, StringReader reader) {
        List<CommandNode<S>> arguments = new ArrayList<>();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal) {
                if (literal.matches(reader)) return List.of(child);
            } else {
                arguments.add(child);
            }
        }
        return arguments;
    }
}
