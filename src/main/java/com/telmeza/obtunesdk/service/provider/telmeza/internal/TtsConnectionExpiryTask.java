/*
 * Timer task that closes and clears a TtsService's prewarmed session when it expires, holding the
 * service lock the whole time.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import java.util.TimerTask;

/// Handles tts_prepared_connection_expired.
public final class TtsConnectionExpiryTask extends TimerTask {

  public final TtsService owner;

  public final TtsSession connection;

  public TtsConnectionExpiryTask(TtsService owner, TtsSession connection) {
    super();
    this.owner = owner;
    this.connection = connection;
  }

  @Override
  public final void run() {
    TtsService owner = this.owner;
    synchronized (TtsService.lockOf(owner)) {
      TtsService inner = this.owner;
      TtsSession active = TtsService.prewarmSessionOf(inner);
      TtsSession c = connection;
      // Acts only if the prewarm session is still the one this task was made for, so a stale timer
      // never closes a newer session.
      if (active == c) {
        TtsService.loggerOf(this.owner).info("tts_prepared_connection_expired");
        TtsService.prewarmSessionOf(this.owner).closeSocket(1000, "prewarm_expired");
        TtsService.clearPrewarmSession(this.owner);
      }
    }
  }
}
