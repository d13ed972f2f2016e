/*
 * Groups a request id, its byte-string handle and a cancel callback, all fixed at construction.
 * state starts null and may be set later.
 */
package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import okio.ByteString;

public final class PendingRequest {
   public final Runnable onCancel;
   public final ByteString handle;
   public final String id;
   public PlaybackState state;

   public PendingRequest(String id, ByteString handle, Runnable onCancel) {
      this.id = id;
      this.handle = handle;
      this.onCancel = onCancel;
   }
}
