/*
 * Runnables that report a captured `Throwable` to a Flutter result, plus the shared `replyError`
 * helper that other handlers call directly. Each `kind` selects an error code and a fixed fallback
 * message, which is used only when the exception has no message of its own. Kinds 3 and 4 produce
 * identical replies.
 */
package app.speech;

import io.flutter.plugin.common.MethodChannel;

public final class ErrorReporter implements Runnable {
  public final int kind;
  public final MethodChannel.Result callback;
  public final Throwable error;
  public ErrorReporter(MethodChannel.Result callback, Throwable error, int kind) {
    this.kind = kind;
    this.callback = callback;
    this.error = error;
  }

  @Override
  public void run() {
    // Every branch follows one pattern: take the exception message, or the fallback when it is
    // null, then reply once through `replyError`.
    switch (this.kind) {
      case 0: {
        String message = error.getMessage();
        if (message == null) {
          message = "Obtune SDK token 刷新失败";
        }
        replyError(error, callback, "OBTUNE_AUTH_REFRESH_FAILED", message);
        return;
      }
      case 1: {
        String message = error.getMessage();
        if (message == null) {
          message = "Obtune SDK 定制内容获取失败";
        }
        replyError(error, callback, "OBTUNE_CUSTOMIZED_CONTENT_FAILED", message);
        return;
      }
      case 2: {
        String message = error.getMessage();
        if (message == null) {
          message = "Obtune SDK 初始化失败";
        }
        replyError(error, callback, "OBTUNE_INIT_FAILED", message);
        return;
      }
      case 3: {
        String message = error.getMessage();
        if (message == null) {
          message = "语音缓存失败";
        }
        replyError(error, callback, "OBTUNE_TTS_CACHE_FAILED", message);
        return;
      }
      case 4: {
        String message = error.getMessage();
        if (message == null) {
          message = "语音缓存失败";
        }
        replyError(error, callback, "OBTUNE_TTS_CACHE_FAILED", message);
        return;
      }
      case 5: {
        String message = error.getMessage();
        if (message == null) {
          message = "文本翻译失败";
        }
        replyError(error, callback, "OBTUNE_TRANSLATE_FAILED", message);
        return;
      }
      case 6: {
        String message = error.getMessage();
        if (message == null) {
          message = "硬件麦克风录音停止失败";
        }
        replyError(error, callback, "OBTUNE_VOICE_TRANSLATE_EXTERNAL_STOP_FAILED", message);
        return;
      }
      // Covers kind 7 and any other value not matched above.
      default: {
        String message = error.getMessage();
        if (message == null) {
          message = "硬件麦克风音频处理失败";
        }
        replyError(error, callback, "OBTUNE_VOICE_TRANSLATE_EXTERNAL_AUDIO_FAILED", message);
        return;
      }
    }
  }

  /**
   * The shared error reply: the code and message go to Flutter, with the error's class name as
   * details.
   */
  public static void replyError(Throwable error, MethodChannel.Result callback, String code, String message) {
    // Details carry only the class name, for example "java.io.IOException", never the stack trace.
    callback.error(code, message, error.getClass().getName());
  }
}
