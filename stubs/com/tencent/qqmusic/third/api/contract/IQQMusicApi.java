package com.tencent.qqmusic.third.api.contract;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import java.util.List;

/** Stands in for the QQ Music third-party contract API (the other app's service interface). */
public interface IQQMusicApi extends IInterface {

  Bundle execute(String action, Bundle params);

  void executeAsync(String action, Bundle params, IQQMusicApiCallback callback);

  Bundle registerEventListener(List<String> events, IQQMusicApiEventListener listener);

  /** The service side; the bound binder is handed back as the interface, as AIDL does in-process. */
  abstract class Stub extends Binder implements IQQMusicApi {
    @Override
    public IBinder asBinder() {
      return this;
    }

    public static IQQMusicApi asInterface(IBinder binder) {
      return binder instanceof IQQMusicApi ? (IQQMusicApi) binder : null;
    }
  }
}
