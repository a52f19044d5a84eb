package standin;

import static org.junit.jupiter.api.Assertions.*;

import com.weldalin.apexcore.compat.tacz.reconcile.TaczWeaponOperationKey;
import com.weldalin.apexcore.compat.tacz.reconcile.TaczWeaponOperationType;
import com.weldalin.apexcore.network.msg.C2STaczWeaponSnapshotRequest;
import com.weldalin.apexcore.network.msg.S2CDownedCoverPos;
import com.weldalin.apexcore.network.msg.S2CShowOrderHud;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's own messages through real bytes, and a saved-data shaped tag through a gzip NBT file. */
class WireRoundTripTest {

    /** Encodes into one buffer, decodes from a second one over the copied bytes, as the loopback channel does. */
    private static FriendlyByteBuf wire(java.util.function.Consumer<FriendlyByteBuf> encode) {
        FriendlyByteBuf out = new FriendlyByteBuf();
        encode.accept(out);
        return new FriendlyByteBuf(out.toByteArray());
    }

    @Test
    void messagesDecodeToWhatWasEncoded() {
        TaczWeaponOperationKey key = new TaczWeaponOperationKey(UUID.randomUUID(), 300L, TaczWeaponOperationType.RELOAD, 4, "tacz:modern_kinetic_gun", "tacz:ak47");
        FriendlyByteBuf buf = wire(b -> C2STaczWeaponSnapshotRequest.encode(new C2STaczWeaponSnapshotRequest(-7L, key, Long.MAX_VALUE), b));
        C2STaczWeaponSnapshotRequest req = C2STaczWeaponSnapshotRequest.decode(buf);
        assertEquals(-7L, req.requestId);
        assertEquals(key, req.operationKey);
        assertEquals(Long.MAX_VALUE, req.clientStuckTicks);
        assertEquals(0, buf.readableBytes());

        buf = wire(b -> S2CDownedCoverPos.encode(new S2CDownedCoverPos(123456, true, -1.5, 64.0, 1e9), b));
        S2CDownedCoverPos cover = S2CDownedCoverPos.decode(buf);
        assertEquals(List.of(123456, true, -1.5, 64.0, 1e9), List.of(cover.entityId, cover.hasPos, cover.x, cover.y, cover.z));
        assertEquals(0, buf.readableBytes());

        buf = wire(b -> S2CShowOrderHud.encode(new S2CShowOrderHud("进攻 → B点"), b));
        assertEquals("进攻 → B点", S2CShowOrderHud.decode(buf).text);
        assertEquals(0, buf.readableBytes());
    }

    @Test
    void compressedNbtFileRoundTrips(@TempDir Path dir) throws Exception {
        CompoundTag root = new CompoundTag();
        UUID id = UUID.randomUUID();
        root.m_128362_("arenaId", id);
        root.m_128356_("anchor", new BlockPos(-30000, -64, 29999).m_121878_());
        root.m_128359_("dimension", "minecraft:overworld");
        root.m_128347_("score", 0.25);
        root.m_128350_("weight", 1.5f);
        root.m_128379_("active", true);
        root.m_128385_("ids", new int[]{1, -2, 3});
        ListTag list = new ListTag();
        CompoundTag chunk = new CompoundTag();
        chunk.m_128405_("x", -3);
        list.add(chunk);
        root.m_128365_("coveredChunks", list);
        ListTag notes = new ListTag();
        notes.add(StringTag.m_129297_("cover north"));
        root.m_128365_("notes", notes);

        File f = dir.resolve("data.dat").toFile();
        NbtIo.m_128944_(root, f);
        CompoundTag back = NbtIo.m_128937_(f);

        assertEquals(root, back);
        assertEquals(id, back.m_128342_("arenaId"));
        assertEquals(new BlockPos(-30000, -64, 29999), BlockPos.m_122022_(back.m_128454_("anchor")));
        assertTrue(back.m_128471_("active"));
        assertEquals(-3, back.m_128437_("coveredChunks", 10).m_128728_(0).m_128451_("x"));
        assertEquals(0, back.m_128437_("coveredChunks", 8).size());
        assertEquals("cover north", back.m_128437_("notes", 8).m_128778_(0));
    }
}
