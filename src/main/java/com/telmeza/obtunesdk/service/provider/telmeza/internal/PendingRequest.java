package com.telmeza.obtunesdk.service.provider.telmeza.internal;

import frame.BinaryFrame;

/**
 * id, handle and onCancel are fixed at construction. state is the only mutable field and starts
 * null.
 */
public final class PendingRequest {
   public final Runnable onCancel;
   public final BinaryFrame handle;
   public final String id;
   public PlaybackState state;

   public PendingRequest(String id, BinaryFrame handle, Runnable onCancel) {
      this.id = id;
      this.handle = handle;
      this.onCancel = onCancel;
   }
}
