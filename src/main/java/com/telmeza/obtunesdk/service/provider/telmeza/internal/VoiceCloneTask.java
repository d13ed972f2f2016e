/*
 * Runnable that carries a client, an id and a callback onto a pool thread. Action 0 runs
 * VoiceCloneClient.runDelete and any other value runs runGetById, matching the 0 that cancelTask
 * passes and the 1 that fetchTaskResult passes.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import ai.obdanix.live.ResponseCallback;

public final class VoiceCloneTask implements Runnable {
   public final long id;
   public final ResponseCallback callback;

   public final int action;
   public final VoiceCloneClient client;

   public VoiceCloneTask(VoiceCloneClient client, long id, ResponseCallback callback, int action) {
      this.action = action;
      this.client = client;
      this.id = id;
      this.callback = callback;
   }

   @Override
   public final void run() {
      // Only 0 is tested, so any unexpected action falls through to the get-by-id branch.
      switch (this.action) {
         case 0:
            VoiceCloneClient owner = this.client;
            long taskId = this.id;
            ResponseCallback listener = this.callback;
            VoiceCloneClient.runDelete(owner, taskId, listener);
            break;
         default:
            owner = this.client;
            taskId = this.id;
            listener = this.callback;
            VoiceCloneClient.runGetById(owner, taskId, listener);
      }

   }
}
