/*
 * Runs a deferred step selected by `kind`. Kind 0 replies to a Flutter result with the SDK's
 * authentication status, kind 1 passes the SDK to a stored callback, and any other kind reports an
 * `IOException` message as a "write_failed" error.
 */
package app.speech;

import app.endpoint.ObtuneSdk;
import io.flutter.plugin.common.MethodChannel;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.io.IOException;

public final class DeferredAction implements Function0 {
  public final int kind;
  public final Object target;
  public final Object payload;

  public DeferredAction(Object target, Object payload, int kind) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
  }

  /**
   * Always builds a kind-0 action. The `services` argument is not kept.
   */
  public DeferredAction(MethodChannel.Result sink, VoiceTranslateController2 services, ObtuneSdk sdk) {
    this.kind = 0;
    this.target = sink;
    this.payload = sdk;
  }

  @Override
  public Object invoke() {
    switch (kind) {
      case 0:
        ((MethodChannel.Result) target).success(VoiceTranslateController2.buildAuthenticationStatus((ObtuneSdk) payload));
        return Unit.INSTANCE;
      case 1: {
        ((Function1) target).invoke((ObtuneSdk) payload);
        return Unit.INSTANCE;
      }
      default: {
        ((MethodChannel.Result) target).error("write_failed", ((IOException) payload).getMessage(), null);
        return Unit.INSTANCE;
      }
    }
  }
}
