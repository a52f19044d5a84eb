// Stand-in for net.minecraft.core.Registry (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {
 ResourceLocation m_7981_(T value);
 Optional<T> m_6612_(ResourceLocation id);
}
