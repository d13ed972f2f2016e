/*
 * Every action is recorded, rejected ones included, so callers can check call order. execute
 * answers code 2 to every action until a "hi" carrying a platformType arrives. Each state or song
 * change is sent to the listeners registered under that event name, on the calling thread while
 * the lock is held.
 */
package com.tencent.qqmusic.third.api.contract;

import android.os.Bundle;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the QQ Music app's API service (the other app the helper binds to): a catalogue,
 * a play list and a playback state, answering the contract's actions and sending its events.
 */
public final class QQMusicStandIn extends IQQMusicApi.Stub {
  public static final int STATE_PLAYING = 4;
  public static final int STATE_PAUSED = 5;
  public static final int STATE_STOPPED = 0;
  private final Map<String, Data.Song> catalogue = new LinkedHashMap<>();
  private final List<String> playList = new ArrayList<>();
  private final Map<String, List<IQQMusicApiEventListener>> listeners = new LinkedHashMap<>();
  private final List<String> actions = new ArrayList<>();
  private int index = -1;
  private int state = STATE_STOPPED;
  private boolean greeted;

  public QQMusicStandIn add(String mid, String title, String singer) {
    catalogue.put(mid, new Data.Song(mid, title, singer));
    return this;
  }

  public synchronized List<String> actions() {
    return new ArrayList<>(actions);
  }

  public synchronized int state() {
    return state;
  }

  public synchronized String currentMid() {
    return index >= 0 && index < playList.size() ? playList.get(index) : null;
  }

  @Override
  public synchronized Bundle execute(String action, Bundle params) {
    actions.add(action);
    Bundle out = new Bundle();
    if (!greeted && !"hi".equals(action)) {
      out.putInt("code", 2);
      out.putString("error", "api not initialized");
      return out;
    }
    out.putInt("code", 0);
    switch (action) {
      case "hi":
        greeted = params != null && params.getString("platformType") != null;
        if (!greeted) out.putInt("code", 2);
        break;
      case "playMusic":
        setState(playList.isEmpty() ? STATE_STOPPED : STATE_PLAYING);
        break;
      case "pauseMusic":
        setState(STATE_PAUSED);
        break;
      case "stopMusic":
        setState(STATE_STOPPED);
        break;
      case "skipToNext":
        move(1);
        break;
      case "skipToPrevious":
        move(-1);
        break;
      case "getPlaybackState":
        out.putInt("data", state);
        break;
      case "getCurrTime":
        out.putLong("data", 0L);
        break;
      default:
        out.putInt("code", 1);
        out.putString("error", "unknown action " + action);
    }
    return out;
  }

  @Override
  public void executeAsync(String action, Bundle params, IQQMusicApiCallback callback) {
    Bundle out = new Bundle();
    synchronized (this) {
      actions.add(action);
      out.putInt("code", 0);
      switch (action) {
        case "playSongMid":
        case "playSongMidAtIndex": {
          ArrayList<String> mids = params.getStringArrayList("midList");
          List<String> known = new ArrayList<>();
          for (String mid : mids) if (catalogue.containsKey(mid)) known.add(mid);
          if (known.isEmpty()) {
            out.putInt("code", 3);
            out.putString("error", "song not found");
            break;
          }
          playList.clear();
          playList.addAll(known);
          index = Math.min(params.getInt("index", 0), playList.size() - 1);
          setState(STATE_PLAYING);
          songChanged();
          break;
        }
        case "search": {
          String keyword = params.getString("keyword", "");
          List<Data.Song> found = new ArrayList<>();
          for (Data.Song s : catalogue.values()) {
            if (s.title.contains(keyword) || s.singerName.contains(keyword)) found.add(s);
          }
          out.putString("data", new Gson().toJson(found));
          break;
        }
        default:
          out.putInt("code", 1);
          out.putString("error", "unknown action " + action);
      }
    }
    callback.onReturn(out);
  }

  @Override
  public synchronized Bundle registerEventListener(List<String> events, IQQMusicApiEventListener listener) {
    for (String e : events) listeners.computeIfAbsent(e, k -> new ArrayList<>()).add(listener);
    Bundle out = new Bundle();
    out.putInt("code", 0);
    return out;
  }

  private void move(int step) {
    if (playList.isEmpty()) return;
    // Adding the list size keeps a backward step in range: index 0, step -1, size 3 gives (0 - 1 +
    // 3) % 3 = 2.
    index = (index + step + playList.size()) % playList.size();
    setState(STATE_PLAYING);
    songChanged();
  }

  private void setState(int newState) {
    state = newState;
    send("API_EVENT_PLAY_STATE_CHANGED", new Bundle());
  }

  private void songChanged() {
    Bundle extra = new Bundle();
    extra.putString("playSong", new Gson().toJson(catalogue.get(playList.get(index))));
    send("API_EVENT_PLAY_SONG_CHANGED", extra);
  }

  private void send(String event, Bundle extra) {
    List<IQQMusicApiEventListener> list = listeners.get(event);
    if (list == null) return;
    for (IQQMusicApiEventListener l : new ArrayList<>(list)) l.onEvent(event, extra);
  }
}
