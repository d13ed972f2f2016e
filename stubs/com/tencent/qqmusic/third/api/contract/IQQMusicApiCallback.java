package com.tencent.qqmusic.third.api.contract;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

/** Stands in for the QQ Music contract API's asynchronous result callback. */
public interface IQQMusicApiCallback extends IInterface {

  void onReturn(Bundle result);

  abstract class Stub extends Binder implements IQQMusicApiCallback {
    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
