package com.tencent.qqmusic.third.api.contract;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

/** Stands in for the QQ Music contract API's event listener. */
public interface IQQMusicApiEventListener extends IInterface {

  void onEvent(String event, Bundle extra);

  abstract class Stub extends Binder implements IQQMusicApiEventListener {
    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
