// Stand-in for the vendor Bluetooth SDK (com.jieli.bluetooth), served by no registry: a plain device
// reached over RCSP. Only the members the project calls.
package com.jieli.bluetooth.tool.handler;

import com.jieli.bluetooth.bean.base.BasePacket;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * RCSP framing: FE DC BA, a flag byte (bit 7: command from the device, bit 6: reply wanted), the
 * opcode, the length of sn plus payload (two bytes, big endian), the sn, the payload, EF. Bytes of a
 * frame cut across two reads are kept until the rest arrives.
 */
public class RcspPacketParse {
    private final ByteArrayOutputStream cache = new ByteArrayOutputStream();

    public static byte[] pack(BasePacket packet) {
        byte[] payload = packet.getParamData();
        int length = payload.length + 1;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFE);
        out.write(0xDC);
        out.write(0xBA);
        out.write((packet.getType() == 1 ? 0x80 : 0) | (packet.getHasResponse() == 1 ? 0x40 : 0));
        out.write(packet.getOpCode());
        out.write(length >> 8);
        out.write(length);
        out.write(packet.getOpCodeSn());
        out.write(payload, 0, payload.length);
        out.write(0xEF);
        return out.toByteArray();
    }

    /** The whole frames found so far; frames longer than the MTU are dropped. */
    public synchronized ArrayList<BasePacket> findPacketData(int mtu, byte[] data) {
        ArrayList<BasePacket> packets = new ArrayList<>();
        if (data != null) cache.write(data, 0, data.length);
        byte[] buf = cache.toByteArray();
        int pos = 0;
        while (buf.length - pos >= 9) {
            if ((buf[pos] & 0xFF) != 0xFE || (buf[pos + 1] & 0xFF) != 0xDC || (buf[pos + 2] & 0xFF) != 0xBA) {
                pos++;
                continue;
            }
            int length = ((buf[pos + 5] & 0xFF) << 8) | (buf[pos + 6] & 0xFF);
            int end = pos + 7 + length;
            if (end >= buf.length) {
                break;
            }
            if ((buf[end] & 0xFF) == 0xEF && length >= 1 && length + 8 <= mtu) {
                int flag = buf[pos + 3] & 0xFF;
                byte[] payload = new byte[length - 1];
                System.arraycopy(buf, pos + 8, payload, 0, payload.length);
                packets.add(new BasePacket().setType((flag & 0x80) != 0 ? 1 : 0).setHasResponse((flag & 0x40) != 0 ? 1 : 0)
                        .setOpCode(buf[pos + 4] & 0xFF).setOpCodeSn(buf[pos + 7] & 0xFF).setParamData(payload));
                pos = end + 1;
            } else {
                pos++;
            }
        }
        cache.reset();
        cache.write(buf, pos, buf.length - pos);
        return packets;
    }

    public synchronized void release() {
        cache.reset();
    }
}
