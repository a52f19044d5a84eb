// Stand-in for net.minecraft.world.entity.EntityType (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.world.entity;

import java.io.*;
import java.util.*;
import java.util.function.*;
import java.util.concurrent.CompletableFuture;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
 public T m_20615_(Level level) { return null; }
 public boolean m_204039_(TagKey<EntityType<?>> tag) { return false; }
 public String m_20675_() { return null; }
    public static EntityType<Villager> f_20492_;
    public static EntityType<Pillager> f_20513_;
    public static EntityType<ArmorStand> f_20529_;
}
