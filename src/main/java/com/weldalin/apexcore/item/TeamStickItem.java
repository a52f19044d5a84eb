package com.weldalin.apexcore.item;

import com.weldalin.apexcore.network.NetworkHandler;
import com.weldalin.apexcore.network.msg.S2COpenTeamScreen;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * The team stick. Holding it makes team mobs glow (TeamGlowHighlighter checks for this class);
 * using it, in the air or on a mob, opens the team screen, which then asks for the roster.
 */
public class TeamStickItem extends Item {
    public TeamStickItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        openTeamScreen(player);
        return InteractionResultHolder.m_19092_(hand == InteractionHand.MAIN_HAND ? player.m_21205_() : player.m_21206_(), level.m_5776_());
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        openTeamScreen(player);
        return InteractionResult.m_19078_(player.m_9236_().m_5776_());
    }

    /** Only the server side sends; the client's own call of use does nothing. */
    private static void openTeamScreen(Player player) {
        if (player instanceof ServerPlayer sp && NetworkHandler.CHANNEL != null) {
            NetworkHandler.sendTo(sp, new S2COpenTeamScreen());
        }
    }
}
