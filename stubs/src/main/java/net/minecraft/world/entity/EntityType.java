// Stand-in for net.minecraft.world.entity.EntityType (Minecraft/Forge/mod API, not the real one): called members only.
// A registered type: its factory, size and default attributes. Tags come from data/<ns>/tags/entity_types/<path>.json
// on the classpath.
package net.minecraft.world.entity;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public interface EntityFactory<T extends Entity> { T create(EntityType<T> type, Level level); }
    private static final Map<ResourceLocation, Set<String>> TAGS = new ConcurrentHashMap<>();

    public static final EntityType<Villager> f_20492_ = reg("villager", Villager::new, 0.6F, 1.95F, 20, 0.5, 1);
    public static final EntityType<Pillager> f_20513_ = reg("pillager", Pillager::new, 0.6F, 1.95F, 24, 0.35, 5);
    public static final EntityType<ArmorStand> f_20529_ = reg("armor_stand", ArmorStand::new, 0.5F, 1.975F, 20, 0.7, 1);
    public static final EntityType<Player> f_20532_ = reg("player", null, 0.6F, 1.8F, 20, 0.1, 1); // PLAYER (not summonable)

    private final EntityFactory<T> factory;
    private final String name;
    private final float width, height;
    private final double maxHealth, speed, damage;

    private EntityType(EntityFactory<T> factory, String name, float width, float height, double maxHealth, double speed, double damage) {
        this.factory = factory;
        this.name = name;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
        this.speed = speed;
        this.damage = damage;
    }
    private static <T extends Entity> EntityType<T> reg(String name, EntityFactory<T> f, float w, float h, double hp, double speed, double dmg) {
        EntityType<T> type = new EntityType<>(f, name, w, h, hp, speed, dmg);
        BuiltInRegistries.f_256780_.register(ResourceLocation.fromNamespaceAndPath("minecraft", name), type);
        return type;
    }

    /** create(Level): a new entity of this type at 0,0,0, not yet in the level (null for players). */
 public T m_20615_(Level level) { return factory == null ? null : factory.create(this, level); }
 public boolean m_204039_(TagKey<EntityType<?>> tag) {
        // Each tag is read from classpath files once and cached for the life of the JVM. The game
        // instead binds tags from loaded data packs and rebinds them on reload. A "replace": true
        // field is ignored here, so every file of the path merges. The "required" flag of object
        // entries is also ignored.
        return TAGS.computeIfAbsent(tag.location(), id -> resolve(id, new HashSet<>())).contains(BuiltInRegistries.f_256780_.m_7981_(this).toString());
    }
    /** The ids in a tag: every tag file of that path on the classpath, with "#ns:other" tags included. */
    private static Set<String> resolve(ResourceLocation tag, Set<ResourceLocation> seen) {
        Set<String> ids = new HashSet<>();
        if (!seen.add(tag)) return ids;
        try {
            Enumeration<URL> files = Thread.currentThread().getContextClassLoader()
                    .getResources("data/" + tag.m_135827_() + "/tags/entity_types/" + tag.m_135815_() + ".json");
            while (files.hasMoreElements()) {
                try (InputStreamReader r = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    for (JsonElement v : JsonParser.parseReader(r).getAsJsonObject().getAsJsonArray("values")) {
                        String s = v.isJsonObject() ? ((JsonObject) v).get("id").getAsString() : v.getAsString();
                        if (s.startsWith("#")) ids.addAll(resolve(ResourceLocation.parse(s.substring(1)), seen));
                        else ids.add(ResourceLocation.parse(s).toString());
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("Couldn't read entity type tag " + tag + ": " + e);
        }
        return ids;
    }
 public String m_20675_() { return "entity.minecraft." + name; }
    public String nameStandIn() {
        StringBuilder sb = new StringBuilder();
        for (String w : name.split("_")) sb.append(sb.length() > 0 ? " " : "").append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return sb.toString();
    }

    /** The base value an entity of this type starts with for the attribute. */
    public double defaultAttributeStandIn(Attribute a) {
        return a == Attributes.f_22276_ ? maxHealth : a == Attributes.f_22279_ ? speed : a == Attributes.f_22281_ ? damage : a.m_22082_();
    }
    // Players shrink when crouching or swimming/crawling; other entities keep their size in every pose.
    public float widthStandIn(Entity e) { return width; }
    public float heightStandIn(Entity e) {
        if (!(e instanceof Player)) return height;
        return switch (e.m_20089_()) { case SWIMMING -> 0.6F; case CROUCHING -> 1.5F; default -> height; };
    }
    public float eyeHeightStandIn(Entity e) {
        if (!(e instanceof Player)) return height * 0.85F;
        return switch (e.m_20089_()) { case SWIMMING -> 0.4F; case CROUCHING -> 1.27F; default -> 1.62F; };
    }
    @Override public String toString() { return "minecraft:" + name; }
}
