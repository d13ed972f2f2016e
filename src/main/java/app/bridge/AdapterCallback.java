/*
 * AdapterCallback is one final class that implements several callback interfaces, and the kind
 * field chooses what each one does. The i field is the integer passed to whichever branch runs.
 * onApplyWindowInsets either clears the inset types in i or hands off to UCropActivity. get builds
 * a HandlerThread whose label is made from a prefix and i. invoke either reports a seek-back
 * increment to a PlayerListener or writes i into a CodecConfig. onCallback and onPost pass i and
 * an observer to the file-browse managers or helpers. Each method picks its branch from kind
 * alone, so kind must match the interface the instance is registered under.
 */
package app.bridge;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import androidx.core.graphics.Insets;

import android.os.Build;
import android.os.HandlerThread;
import android.view.View;

import com.jieli.bluetooth.tool.callback.CbBasicHelper;
import com.jieli.filebrowse.callback.FileObserverCbManager;
import com.jieli.filebrowse.callback.LrcReadObserverCbManager;
import com.jieli.filebrowse.interfaces.FileObserver;
import com.jieli.filebrowse.interfaces.lrc.LrcReadObserver;
import com.jieli.jl_filebrowse.tool.FileObserverHelper;
import com.jieli.jl_filebrowse.tool.LrcReadObserverHelper;
import com.jieli.jl_rcsp.tool.callback.BaseCallbackManager;
import com.yalantis.ucrop.UCropActivity;

import androidx.media3.common.Player;
import androidx.media3.common.util.ListenerSet;
import com.google.common.base.Supplier;
import codec.CodecConfig;
import app.media.PlayerListener;

public final class AdapterCallback implements OnApplyWindowInsetsListener, CbBasicHelper.ICallbackHandler,
        BaseCallbackManager.CallbackImpl, ListenerSet.Event, Supplier {
   /**
    * Each switch matches only some values of kind, and any other value goes to that method's
    * default branch. For example, kind 0 passed to get still builds the queueing thread.
    */
   public final int kind;
   /**
    * Depending on the branch, i is an inset type mask, a thread label number, a seek-back
    * increment, a codec mode or the argument given with an observer.
    */
   public final int i;

   public AdapterCallback(int value, int kind) {
      this.kind = kind;
      this.i = value;
   }

   /**
    * This constructor sets kind to 7, which no switch names, so every method takes its default
    * branch. Only value is stored.
    */
   public AdapterCallback(Object options, int value, Player.PositionInfo first, Player.PositionInfo second) {
      this.kind = 7;
      this.i = value;
   }

   @Override
   public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
      WindowInsetsCompat result;
      switch(this.kind) {
      case 0:
         // The builder picks the implementation for the running SDK level.
         WindowInsetsCompat.Builder impl = new WindowInsetsCompat.Builder(insets);

         // The insets of the types in i are cleared to Insets.NONE before build.
         impl.setInsets(this.i, Insets.NONE);
         result = impl.build();
         break;
      default:
         // Any kind other than 0 hands i, the view and the insets to UCropActivity, which computes
         // the result.
         result = UCropActivity.applyWindowInsets(this.i, view, insets);
      }

      return result;
   }

   @Override
   public final Object get() {
      Object thread;
      switch(this.kind) {
      case 8:
         // createThreadLabel is called through LibraryAccess with i and a prefix. Kind 8 uses the
         // callback-adapter prefix and every other kind uses the queueing prefix. The thread is
         // returned unstarted.
         thread = new HandlerThread((String) LibraryAccess.libraryStaticCall("androidx.media3.exoplayer.mediacodec.AsynchronousMediaCodecAdapter", "createThreadLabel", this.i, "ExoPlayer:MediaCodecAsyncAdapter:"));
         break;
      default:
         thread = new HandlerThread((String) LibraryAccess.libraryStaticCall("androidx.media3.exoplayer.mediacodec.AsynchronousMediaCodecAdapter", "createThreadLabel", this.i, "ExoPlayer:MediaCodecQueueingThread:"));
      }

      return thread;
   }

   @Override
   public final void invoke(Object o) {
      switch(this.kind) {
      case 6:
         PlayerListener listener = (PlayerListener)o;
         listener.onSeekBackIncrementChanged(this.i);
         break;
      default:
         CodecConfig config = (CodecConfig)o;
         // Mode 1 also sets async. Other modes leave async as it was, so a config that is already
         // async stays async when mode 2 is written.
         if(this.i == 1) {
            config.async = true;
         }

         config.mode = this.i;
      }

   }

   @Override
   public final void onCallback(Object o) {
      switch(this.kind) {
      case 1:
         // kind 1 goes to FileObserverCbManager, and every other kind goes to
         // LrcReadObserverCbManager.
         FileObserverCbManager.a(this.i, (FileObserver)o);
         break;
      default:
         LrcReadObserverCbManager.a(this.i, (LrcReadObserver)o);
      }

   }

   @Override
   public final void onPost(Object o) {
      switch(this.kind) {
      case 3:
         // These observer types come from the jl_filebrowse package, not the filebrowse interfaces
         // used by onCallback.
         FileObserverHelper.a(this.i, (com.jieli.jl_filebrowse.interfaces.FileObserver)o);
         break;
      default:
         LrcReadObserverHelper.a(this.i, (com.jieli.jl_filebrowse.interfaces.lrc.LrcReadObserver)o);
      }

   }
}
