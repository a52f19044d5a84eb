// Stand-in for net.minecraftforge.event.entity.player.PlayerInteractEvent (Minecraft/Forge/mod API, not the real one): called members only.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class PlayerInteractEvent extends PlayerEvent {
    public PlayerInteractEvent(Player player) { super(player); }
    public Level getLevel() { return getEntity().m_9236_(); }

    /** Cancelable: a cancelled right click does not use the item. */
    public static class RightClickItem extends PlayerInteractEvent {
        public RightClickItem(Player player, InteractionHand hand) { super(player); }
    }
}
