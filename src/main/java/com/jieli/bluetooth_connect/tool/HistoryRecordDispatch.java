/*
 * Serves two callback paths with one stored payload and int code. onCallback passes the code and
 * the payload, as a HistoryRecord, to the event callback manager. invoke casts the listener to
 * PlayerListener and reports either a repeat mode change or a timeline change depending on type.
 * The payload's runtime class must match the path taken, since each path casts it.
 */
package com.jieli.bluetooth_connect.tool;

import app.media.PlayerListener;
import media.MediaSource;
import media.Timeline;

import event.InvokeCallback;

import com.jieli.bluetooth_connect.bean.history.HistoryRecord;
import com.jieli.bluetooth_connect.interfaces.callback.IBluetoothEventCallback;

import playback.PlaybackState;

/**
 * Forwards a history record event, or a player event selected by type, to the given callback.
 */
public final class HistoryRecordDispatch implements BaseCbManager.CallbackImpl, InvokeCallback {

    public final int type;

    public final Object payload;
    public final int code;

    public HistoryRecordDispatch(int code, int type, Object payload) {
        this.type = type;
        this.payload = payload;
        this.code = code;
    }

    public HistoryRecordDispatch(int event, HistoryRecord record) {
        type = 0;
        this.code = event;
        payload = record;
    }

    @Override
    public void invoke(Object callback) {
        switch (type) {
            case 1:
                PlaybackState playbackState = (PlaybackState) payload;
                MediaSource mediaSource = playbackState.mediaSource;
                ((PlayerListener) callback).onRepeatModeChanged(code);
                break;
            // Every type except 1 reaches this branch, where code is passed as the second argument
            // of onTimelineChanged.
            default:
                Timeline timeline = (Timeline) payload;
                ((PlayerListener) callback).onTimelineChanged(timeline, code);
                break;
        }
    }

    @Override
    public void onCallback(Object callback) {
        BluetoothEventCbManager.notifyHistoryRecord(code, (HistoryRecord) payload, (IBluetoothEventCallback) callback);
    }
}
