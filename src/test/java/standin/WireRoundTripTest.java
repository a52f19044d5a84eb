package standin;

import static org.junit.jupiter.api.Assertions.*;

import com.weldalin.apexcore.compat.tacz.reconcile.TaczWeaponOperationKey;
import com.weldalin.apexcore.compat.tacz.reconcile.TaczWeaponOperationType;
import com.weldalin.apexcore.network.msg.C2STaczWeaponSnapshotRequest;
import com.weldalin.apexcore.network.msg.S2CDownedCoverPos;
import com.weldalin.apexcore.network.msg.S2CShowOrderHud;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import org.junit.jupiter.api.Test;

/** The mod's own messages through real bytes. */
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
}
