/*
 * A client request to create a navigation region from a set of chunk columns and a Y range. When
 * RectangularChunkSet.covering accepts the selection, it is sent as four ints; otherwise it is
 * sent as an explicit list of at most 40000 chunks. On the server, handleServer validates the
 * request and reuses an equivalent region if one exists. Otherwise it registers a new region,
 * builds its graph queued or immediately, saves the snapshot and reports to the sender.
 */
package com.weldalin.apexcore.network.msg;

import com.weldalin.apexcore.nav.NavRegion;
import com.weldalin.apexcore.nav.NavRegionBuildJob;
import com.weldalin.apexcore.nav.NavRegionBuildScheduler;
import com.weldalin.apexcore.nav.NavRegionGraphBuilder;
import com.weldalin.apexcore.nav.NavRegionManager;
import com.weldalin.apexcore.nav.NavRegionSavedData;
import com.weldalin.apexcore.nav.RectangularChunkSet;
import com.weldalin.apexcore.nav.RegionalNavGraphBuildPolicy;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.network.NetworkEvent;

public class C2SCreateNavRegion {
    public final String name;
    public final Set<ChunkPos> chunks;
    public final int minY;
    public final int maxY;

    public C2SCreateNavRegion(String name, Set<ChunkPos> chunks, int minY, int maxY) {
        this.name = name;
        // 网络带宽：
        //   - 矩形范围选区只需发送四个整数。
        //   - 不规则选区使用显式列表编码, 上限为 40000
        //     (每个 ChunkPos 8 字节, 所以 40000 个 ≈ 320KB).
        if (chunks == null || chunks.isEmpty()) {
            // A null or empty selection is stored as an empty immutable set, so chunks is never
            // null.
            this.chunks = Set.of();
        } else {
            RectangularChunkSet rect = RectangularChunkSet.covering(chunks);
            // Decoded messages pass through here again, so an explicit list that covering accepts
            // is stored as a rectangle as well.
            this.chunks = rect != null ? rect : Set.copyOf(chunks);
        }
        this.minY = minY;
        this.maxY = maxY;
    }

    public static void encode(C2SCreateNavRegion msg, FriendlyByteBuf buf) {
        // The name is written with the same 64 limit that decode reads with, and a null name goes
        // out as an empty string.
        buf.m_130072_(msg.name == null ? "" : msg.name, 64);
        RectangularChunkSet rect = RectangularChunkSet.covering(msg.chunks);
        // This flag tells decode which of the two layouts follows.
        buf.writeBoolean(rect != null);
        if (rect != null) {
            buf.writeInt(rect.minX());
            buf.writeInt(rect.minZ());
            buf.writeInt(rect.maxX());
            buf.writeInt(rect.maxZ());
        } else {
            // The sender enforces the same 40000 cap that decode checks, and fails before anything
            // oversized is written.
            if (msg.chunks.size() > 40000) {
                throw new IllegalArgumentException("Non-rectangular packet selection exceeds explicit chunk limit");
            }
            buf.m_130130_(msg.chunks.size());
            for (ChunkPos p : msg.chunks) {
                buf.writeInt(p.f_45578_);
                buf.writeInt(p.f_45579_);
            }
        }
        // The Y range follows either layout, so it is read last on the other side.
        buf.writeInt(msg.minY);
        buf.writeInt(msg.maxY);
    }

    public static C2SCreateNavRegion decode(FriendlyByteBuf buf) {
        String name = buf.m_130136_(64);
        Set<ChunkPos> chunks;
        if (buf.readBoolean()) {
            // Arguments are evaluated left to right, so the four reads happen in the order encode
            // wrote them: minX, minZ, maxX, maxZ.
            chunks = new RectangularChunkSet(buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt());
        } else {
            int count = buf.m_130242_();
            // 反序列化时强制限制，防止恶意/损坏的数据包
            // 在服务端触发无界 LinkedHashSet 分配。
            if (count <= 0 || count > 40000) throw new IllegalArgumentException("Invalid explicit nav chunk count: " + count);
            Set<ChunkPos> explicit = new LinkedHashSet<>();
            // Duplicate positions collapse in the set, so it can end up smaller than count.
            // Insertion order is kept.
            for (int i = 0; i < count; i++) explicit.add(new ChunkPos(buf.readInt(), buf.readInt()));
            chunks = explicit;
        }
        int minY = buf.readInt();
        int maxY = buf.readInt();
        return new C2SCreateNavRegion(name, chunks, minY, maxY);
    }

    public static void handle(C2SCreateNavRegion msg, Supplier<NetworkEvent.Context> ctxSup) {
        NetworkEvent.Context ctx = ctxSup.get();
        ServerPlayer sender = ctx.getSender();
        if (sender == null) { ctx.setPacketHandled(true); return; }
        ctx.enqueueWork(() -> handleServer(sender, msg));
        ctx.setPacketHandled(true);
    }

    private static void handleServer(ServerPlayer sender, C2SCreateNavRegion msg) {
        ServerLevel level = sender.m_284548_();
        // The checks run in order, and the first one that fails is reported. Nothing is registered
        // until both checks pass.
        NavRegionManager.ValidationResult count = NavRegionManager.validateChunkCount(msg.chunks.size());
        if (!count.isValid()) { fail(sender, count.message()); return; }
        NavRegionManager.ValidationResult bounds = NavRegionManager.validateBounds(msg.minY, msg.maxY, level.m_141937_(), level.m_151558_());
        if (!bounds.isValid()) { fail(sender, bounds.message()); return; }
        String dimension = level.m_46472_().m_135782_().toString();
        NavRegion existingRegion = (NavRegion) NavRegionManager.findEquivalent(dimension, msg.chunks, msg.minY, msg.maxY)
            .orElse(null);
        // An equivalent region is reused. Its build job is resumed, or the sender is attached to
        // it, and no second region is created.
        if (existingRegion != null) {
            NavRegionBuildJob job = NavRegionBuildScheduler.resumeOrAttach(level, existingRegion, sender);
            sender.m_213846_(Component.m_237113_("Using existing nav region " + existingRegion.name()
                + " instead of creating a duplicate; " + job.progress().summary()
                + " (" + job.message() + ")"));
            return;
        }

        NavRegion created = NavRegionManager.create(msg.name, dimension, msg.chunks, msg.minY, msg.maxY,
            level.m_141937_(), level.m_151558_(), sender.m_20148_(), level.m_46467_());
        NavRegionGraphBuilder.BuildResult graph;
        // On the async path, the region stays registered even when the scheduler cannot build it;
        // the result only records that.
        if (RegionalNavGraphBuildPolicy.shouldBuildAsynchronously(created)) {
            if (NavRegionBuildScheduler.canBuild(created)) {
                NavRegionBuildScheduler.enqueue(created, sender);
                graph = NavRegionGraphBuilder.BuildResult.queuedAsync();
            } else {
                graph = NavRegionGraphBuilder.BuildResult.notBuildable(created.chunks().size());
            }
        } else {
            // On the synchronous path, every chunk must pass the level check first. The first
            // chunk that fails removes the region just created, so a failed request leaves nothing
            // registered.
            for (ChunkPos p : msg.chunks) {
                if (!level.m_7726_().m_5563_(p.f_45578_, p.f_45579_)) {
                    NavRegionManager.remove(dimension, created.id());
                    fail(sender, "Selected chunk is not loaded: " + p.f_45578_ + ", " + p.f_45579_); return;
                }
            }
            graph = NavRegionGraphBuilder.buildAndRegister(level, dimension, created);
        }
        // 区域已在构建之前由 NavRegionManager.create 注册。
        // 持久化失败时忽略异常, 已注册的实时区域不受影响.
        try { NavRegionSavedData.get(level.m_7654_()).replace(NavRegionManager.snapshot()); } catch (Throwable ignored) {}
        String graphMessage = graph.messageSuffix();
        sender.m_213846_(Component.m_237113_("Created nav region " + created.name()
            + " with " + created.chunks().size() + " chunk(s)" + graphMessage));
    }

    private static void fail(ServerPlayer sender, String message) {
        // Every failure reaches the sender with the same prefix, and callers return right after
        // calling this.
        sender.m_213846_(Component.m_237113_("Nav region failed: " + message));
    }
}
