// Stand-in for com.mojang.brigadier.arguments.ArgumentType (Brigadier, not served on Maven Central; not the real one): called members only.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
