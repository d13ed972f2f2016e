/*
 * Runnable that calls finishRecord(true) on the target VoiceTranslateSession when run. Both switch
 * branches do the same thing, so kind does not change the outcome.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

public final class FlagSetTask implements Runnable {
   public final VoiceTranslateSession target;

   public final int kind;

   public FlagSetTask(VoiceTranslateSession target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void run() {
      switch (this.kind) {
         case 0:
            VoiceTranslateSession session = this.target;
            session.finishRecord(true);
            break;
         default:
            session = this.target;
            session.finishRecord(true);
      }

   }
}
