/*
 * Routes the device's record state changes into plugin state and Flutter events. State 1 opens a
 * session by setting recording and zeroing the packet and byte counters. State 2 delivers audio
 * blocks. State 0 handles the final buffer, then either schedules RecordIdleTask or resets the
 * session. Audio is stripped with stripOpusEnvelope first. When frameCounter is 2, it is forwarded
 * and, with no audioSession, also sent raw and queued with queueOpusPayload. Otherwise it goes out
 * as onRecordData.
 */
package app.glass;

import kotlin.jvm.internal.Intrinsics;


import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.jieli.bluetooth.bean.record.RecordState;
import com.jieli.bluetooth.interfaces.rcsp.record.OnRecordStateCallback;

import java.util.Arrays;

public final class RecordStateHandler implements OnRecordStateCallback {
    public final GlassSdkPlugin plugin;

    @Override
    public final void onStateChange(BluetoothDevice bluetoothDevice, RecordState recordState) {
        if (recordState == null) {
            return;
        }

        int state = recordState.getState();
        if (state == 0) {
            int reason = recordState.getReason();
            byte[] voiceData = recordState.getVoiceData();
            Log.d("GlassSdkPlugin", "Jieli record idle: reason=" + reason + ", data=" + (voiceData != null ? voiceData.length : 0) + " bytes");

            // packetCount sums the stripped bytes of state-2 blocks, so the final buffer is used
            // only if no block arrived since state 1 zeroed it.
            if (plugin.packetCount == 0) {
                byte[] finalVoiceData = recordState.getVoiceData();
                if (finalVoiceData != null) {
                    // An empty array is treated like null and dropped.
                    byte[] payload = finalVoiceData.length == 0 ? null : finalVoiceData;
                    if (payload != null) {
                        byte[] strippedData = GlassSdkPlugin.stripOpusEnvelope(plugin, payload);
                        if (plugin.frameCounter == 2) {
                            GlassSdkPlugin.forwardOpusPayload(plugin, strippedData);
                            if (GlassSdkPlugin.audioSession == null) {
                                // Flutter gets its own copy, so the event array and the array
                                // passed to queueOpusPayload are distinct.
                                byte[] copy = Arrays.copyOf(strippedData, strippedData.length);
                                Intrinsics.checkNotNullExpressionValue(copy, "copyOf(...)");
                                plugin.dispatchEvent(copy, "onRecordRawData");
                                GlassSdkPlugin.queueOpusPayload(plugin, strippedData);
                            }
                        } else {
                            plugin.dispatchEvent(strippedData, "onRecordData");
                        }
                    }
                }
            }

            if (plugin.frameCounter == 2) {
                // The id is captured now, so the task that runs 250 ms later receives the id as it
                // was at idle time, not whatever it has become by then.
                final long opCounter = plugin.operationId;
                plugin.handler.postDelayed(new RecordIdleTask(opCounter, plugin), 250L);
            } else {
                // Any other frame counter resets the session immediately instead of after a delay.
                GlassSdkPlugin.resetOpusSession(plugin);
            }
        } else if (state == 1) {
            plugin.recording = true;
            // Zeroing packetCount here is what lets state 0 tell whether any block arrived during
            // this session.
            plugin.packetCount = 0;
            plugin.inputByteCount = 0;
            plugin.outputByteCount = 0;
            plugin.dispatchEvent(Boolean.TRUE, "onDeviceRecordState");
        } else if (state == 2) {
            byte[] block = recordState.getVoiceDataBlock();
            Log.d("GlassSdkPlugin", "Jieli record working: block=" + (block != null ? block.length : 0) + " bytes");

            byte[] blockData = recordState.getVoiceDataBlock();
            if (blockData != null) {
                byte[] blockPayload = blockData.length == 0 ? null : blockData;
                if (blockPayload != null) {
                    byte[] strippedData2 = GlassSdkPlugin.stripOpusEnvelope(plugin, blockPayload);
                    // Counts bytes after stripping. For example, blocks stripped to 40 and 38
                    // bytes leave packetCount at 78.
                    plugin.packetCount += strippedData2.length;
                    if (plugin.frameCounter == 2) {
                        GlassSdkPlugin.forwardOpusPayload(plugin, strippedData2);
                        if (GlassSdkPlugin.audioSession == null) {
                            byte[] copy2 = Arrays.copyOf(strippedData2, strippedData2.length);
                            Intrinsics.checkNotNullExpressionValue(copy2, "copyOf(...)");
                            plugin.dispatchEvent(copy2, "onRecordRawData");
                            GlassSdkPlugin.queueOpusPayload(plugin, strippedData2);
                        }
                    } else {
                        plugin.dispatchEvent(strippedData2, "onRecordData");
                    }
                }
            }
        }
    }

    public RecordStateHandler(GlassSdkPlugin glassSdkPlugin) {
        this.plugin = glassSdkPlugin;
    }
}
