/*
 * Runs one of two jobs chosen by taskType, with the fields reused by each job. Type 0 sends a
 * near-end audio chunk to the current session, echo-cancelled when the controller's AEC flag is
 * set, with no reply, counters or error handling. Type 1 opens an insecure RFCOMM connection to a
 * device for the serial-port plugin. It bonds first, publishes the socket under the plugin's lock,
 * connects, then marks the plugin connected and starts its reader. Bonding, I/O, permission and
 * address failures become a session failure unless the plugin was destroyed or the connect was
 * cancelled.
 */
package app.speech;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.Serializable;
import java.util.UUID;

import app.spp.BluetoothSppPlugin;
import ai.obdanix.live.VoiceTranslateSession;

public final class BluetoothConnectTask implements Runnable {
    public final int taskType;
    public final Object controller;
    public final long sessionGeneration;
    public final Object stream;
    /**
     * Holds the chunk bytes for type 0 and the service UUID for type 1; sessionGeneration likewise
     * holds the connect timeout for type 1.
     */
    public final Serializable ackFrameBytes;

    public BluetoothConnectTask(VoiceTranslateController controller, long sessionGeneration, VoiceTranslateSession stream, byte[] ackFrameBytes) {
        this.taskType = 0;
        this.controller = controller;
        this.sessionGeneration = sessionGeneration;
        this.stream = stream;
        this.ackFrameBytes = ackFrameBytes;
    }

    public BluetoothConnectTask(BluetoothSppPlugin plugin, String address, UUID uuid, long timeoutMs) {
        this.taskType = 1;
        this.controller = plugin;
        this.stream = address;
        this.ackFrameBytes = uuid;
        this.sessionGeneration = timeoutMs;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                VoiceTranslateController controller = (VoiceTranslateController) this.controller;
                long generation = this.sessionGeneration;
                VoiceTranslateSession stream = (VoiceTranslateSession) this.stream;
                byte[] chunk = (byte[]) this.ackFrameBytes;
                // A chunk for a stale generation, or for a replaced or closed session, is dropped
                // silently.
                if (controller.isCurrentSession(generation) && controller.session == stream && !stream.isClosed()) {
                    byte[] processed;
                    if (controller.aecEnabled) {
                        processed = controller.playback.processNearEnd(chunk);
                    } else {
                        processed = chunk;
                    }
                    // The raw chunk goes to the debug recorder alongside the processed one only
                    // when AEC ran.
                    controller.recognitionState.appendAudio(processed, (!controller.aecEnabled ? null : chunk));
                    // Exceptions here are not caught and propagate to the thread running the task.
                    stream.sendAudio(processed);
                }
                return;
            }
            default: {
                BluetoothSppPlugin plugin = (BluetoothSppPlugin) this.controller;
                String address = (String) this.stream;
                UUID uuid = (UUID) this.ackFrameBytes;
                long timeoutMs = this.sessionGeneration;
                // A timeout under one second is raised to 1000 ms before bonding.
                if (timeoutMs < 1000L) {
                    timeoutMs = 1000L;
                }
                BluetoothSppPlugin.sendEvent(plugin, "connecting", null, null, 6);
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // A missing or disabled adapter fails the session without checking for
                // cancellation or teardown.
                if (adapter != null && adapter.isEnabled()) {
                    try {
                        BluetoothDevice device = adapter.getRemoteDevice(address);
                        // bondDevice is given the timeout, and the destroyed and cancelled flags
                        // are checked after it so that a teardown during bonding is not reported
                        // as a failure.
                        if (!plugin.bondDevice(device, timeoutMs)) {
                            if (!plugin.destroyed && !plugin.connectCancelled) {
                                plugin.failSession("Bluetooth pairing was rejected or timed out");
                            }
                        } else if (!plugin.destroyed && !plugin.connectCancelled) {
                            // Discovery is stopped before the blocking connect.
                            adapter.cancelDiscovery();
                            BluetoothSocket socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
                            // The socket is stored under socketLock before connect(), so other
                            // code holding that lock can reach it while connect() blocks.
                            synchronized (plugin.socketLock) {
                                plugin.socket = socket;
                            }
                            socket.connect();
                            // This is checked again after connect: if the plugin went away
                            // meanwhile, the new socket is closed instead of used.
                            if (!plugin.destroyed && !plugin.connectCancelled) {
                                // connecting is cleared before connected is set and the event is
                                // sent, and the reader starts last.
                                plugin.connecting.set(false);
                                plugin.connected.set(true);
                                BluetoothSppPlugin.sendEvent(plugin, "connected", null, null, 6);
                                plugin.startReader(socket);
                            } else {
                                try {
                                    socket.close();
                                } catch (IOException ignored) {
                                    // The connection is being abandoned anyway.
                                }
                            }
                        }
                    } catch (SecurityException e) {
                        // getRemoteDevice throws IllegalArgumentException for a malformed address,
                        // which is handled below; missing Bluetooth permissions surface here as
                        // SecurityException.
                        if (!plugin.connectCancelled && !plugin.destroyed) {
                            plugin.failSession("Bluetooth permission denied: " + e.getMessage());
                        }
                    } catch (IOException e) {
                        if (!plugin.connectCancelled && !plugin.destroyed) {
                            plugin.failSession("RFCOMM connection failed: " + e.getMessage());
                        }
                    } catch (IllegalArgumentException e) {
                        if (!plugin.connectCancelled && !plugin.destroyed) {
                            plugin.failSession("Bluetooth device is invalid: " + e.getMessage());
                        }
                    }
                } else {
                    plugin.failSession("Bluetooth adapter is unavailable or disabled");
                }
                return;
            }
        }
    }
}
