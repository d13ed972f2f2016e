package app.dispatch;

import android.util.Log;
import app.glass.sdk.HexUtil;

/**
 * Parses one queued device frame (header, payload) on the parser's worker thread, takes it off
 * both queues and then polls them for the next one. Frames of the custom protocol are
 * {@code AA F0 cmd value cmd+1 55}: E2 reports the screen-health ANC mode, A4 the device's Wi-Fi
 * (SSID and password fields, read by HexUtil). Frames of other commands are only logged.
 */
public final class DeviceFrameTask implements Runnable {
    public final CustomCmdParser parser;
    public final byte[] header;
    public final byte[] payload;

    public DeviceFrameTask(CustomCmdParser parser, byte[] header, byte[] payload) {
        this.parser = parser;
        this.header = header;
        this.payload = payload;
    }

    @Override
    public void run() {
        try {
            int cmd = payload.length > 3 && payload[0] == (byte) 0xAA && payload[1] == (byte) 0xF0 ? payload[2] & 0xff : -1;
            switch (cmd) {
                case 0xE2:
                    parser.handleScreenHealthAncResponse(payload, true);
                    break;
                case 0xA4:
                    if (parser.listener != null) {
                        String[] wifi = HexUtil.parseStringPair(payload);
                        parser.listener.reportWifiInfo(wifi[0], wifi[1]);
                    }
                    break;
                default:
                    Log.d("CustomCmdParsesHelper", "unhandled frame: " + HexUtil.toHexString(header) + "| " + HexUtil.toHexString(payload));
                    break;
            }
        } finally {
            synchronized (parser) {
                if (parser.leftQueue != null) parser.leftQueue.poll();
                if (parser.rightQueue != null) parser.rightQueue.poll();
            }
            if (parser.leftQueue != null && parser.rightQueue != null) {
                parser.processQueues();
            } else {
                parser.running = false;
            }
        }
    }
}
