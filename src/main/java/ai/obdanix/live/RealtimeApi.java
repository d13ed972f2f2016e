package ai.obdanix.live;

import sdk.api.AudioStream;

/**
 * Simultaneous interpretation: starts a stream that takes source audio and reports recognition,
 * translation and synthesized audio to the listener.
 */
public interface RealtimeApi {
    AudioStream start(SimultaneousConfig config, InterpretationListener listener);
}
