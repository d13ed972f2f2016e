/*
 * JsPromptHandler is a Function1 whose kind selects one of four handlers over a captured target
 * and argument. Kind 0 finishes a JavaScript prompt from an AsyncResult. Kind 1 forwards PCM audio
 * to a realtime session. Kind 2 reports a failed share to a Flutter MethodChannel result. Any
 * other kind removes a pending Runnable from a host's handler.
 */
package app.bridge;

import android.webkit.JsPromptResult;

import gallery.saver.PigeonApi;

import app.speech.MultimodalChatSession;
import ai.obdanix.live.RealtimeSession;
import share.EventListenerFactory;
import io.flutter.plugin.common.MethodChannel;
import state.ListenerState;
import tasks.TaskHost;

import kotlin.Result;
import kotlin.Unit;

import java.util.Objects;

import kotlin.jvm.functions.Function1;

public final class JsPromptHandler implements Function1 {
   public final int kind;
   public final Object target;
   public final Object argument;

   public JsPromptHandler(Object target, Object argument, int kind) {
      this.kind = kind;
      this.target = target;
      this.argument = argument;
   }

   @Override
   public final Object invoke(Object o) {
      switch(this.kind) {
      case 0: {
         JsPromptResult promptResult = (JsPromptResult)this.argument;
         AsyncResult asyncResult = (AsyncResult)o;
         // On failure, the prompt is neither confirmed nor cancelled.
         if(asyncResult.failed) {
            Throwable error = asyncResult.error;
            Objects.requireNonNull(error);
            PigeonApi.logError(error);
         } else {
            String text = (String)asyncResult.successValue;
            // A non-null string, even an empty one, confirms the prompt with that text. Null
            // cancels it.
            if(text != null) {
               promptResult.confirm(text);
            } else {
               promptResult.cancel();
            }
         }
         return null;
      }
      case 1: {
         MultimodalChatSession chatSession = (MultimodalChatSession)this.target;
         RealtimeSession session = (RealtimeSession)this.argument;
         byte[] pcm = (byte[])o;
         // Only forward audio to the session that is still current and open.
         if(chatSession.session == session && !session.isClosed()) {
            // The chunk goes to the debug recorder before the session, so the recording holds the
            // same bytes that were sent.
            chatSession.debugRecorder.appendAudio(pcm, null);
            session.sendAudio(pcm);
         }

         return Unit.INSTANCE;
      }
      case 2: {
         EventListenerFactory factory = (EventListenerFactory)this.target;
         MethodChannel.Result methodResult = (MethodChannel.Result)this.argument;
         // Only a failure takes any action. A success returns Unit without answering methodResult.
         Object value = KotlinResults.unbox(o);
         Throwable error = value instanceof Result.Failure ? ((Result.Failure) value).exception : null;
         if(error != null) {
            ListenerState listenerState = (ListenerState)factory.listenerState;
            // Marks the listener state done and drops the listener before reporting the error.
            listenerState.done.set(true);
            listenerState.listener = null;
            methodResult.error("Share failed", error.getMessage(), error);
         }
         return Unit.INSTANCE;
      }
      default: {
         TaskHost host = (TaskHost)this.target;
         Runnable task = (Runnable)this.argument;
         // Removes only pending posts of this exact Runnable. A run already under way is not
         // affected.
         host.handler.removeCallbacks(task);
         return Unit.INSTANCE;
      }
      }
   }
}
