// Stand-in for com.mojang.brigadier.tree.LiteralCommandNode (Brigadier, not served on Maven Central; not the real one): called members only.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Map;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override
    public String getName() { return literal; }

    /** True when the line continues with exactly this word. */
    public boolean matches(StringReader reader) {
        String s = reader.getString();
        int start = reader.getCursor();
        int end = start + literal.length();
        return s.startsWith(literal, start) && (end == s.length() || s.charAt(end) == ' ');
    }

    @Override
    public void parse(StringReader reader, Map<String, Object> args) throws CommandSyntaxException {
        if (!matches(reader)) throw reader.error("Incorrect argument for command");
        reader.setCursor(reader.getCursor() + literal.length());
    }
}
