// Stand-in for com.mojang.brigadier.exceptions.CommandSyntaxException (Minecraft/Forge/mod API, not the real one): called members only.
package com.mojang.brigadier.exceptions;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;

public class CommandSyntaxException extends Exception {
}
