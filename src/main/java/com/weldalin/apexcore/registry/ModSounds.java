/*
 * Declares a deferred sound-event register under "apexcore" with one entry, "player_recovery",
 * whose supplier builds the event from the matching apexcore:player_recovery resource location, so
 * the registry name and location match.
 */
package com.weldalin.apexcore.registry;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModSounds {
    public static final DeferredRegister<SoundEvent> REGISTER = DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "apexcore");

    public static final RegistryObject<SoundEvent> PLAYER_RECOVERY = REGISTER.register("player_recovery",
            () -> SoundEvent.m_262824_(ResourceLocation.fromNamespaceAndPath("apexcore", "player_recovery")));

    private ModSounds() {}
}
