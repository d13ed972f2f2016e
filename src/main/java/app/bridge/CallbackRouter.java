/*
 * CallbackRouter is a Function1 whose kind selects one of several unrelated one-argument handlers,
 * each using target as its captured object. The handlers wrap an unboxed Kotlin result in an
 * AsyncResult for a callback, and render collection elements or type projections as text. They
 * also report success or failure of the interpretation SDK's initialization to a
 * SimultaneousCallback, call a stored Function0, or resume a continuation.
 */
package app.bridge;

import android.content.Context;
import android.util.Log;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;

import kotlin.jvm.internal.TypeReference;

import kotlin.reflect.KType;
import kotlin.reflect.KTypeProjection;
import kotlin.reflect.KVariance;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import app.audio.external.SimultaneousCallback;
import app.talretec.TalreTecSdk;

public final class CallbackRouter implements Function1 {
   public final int kind;
   public final Object target;

   public CallbackRouter(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   /**
    * Kind 6 goes to the default branch, which resumes the continuation. The context argument is
    * not stored.
    */
   public CallbackRouter(Continuation continuation, CoroutineContext context) {
      this.kind = 6;
      this.target = continuation;
   }

   @Override
   public final Object invoke(Object o) {
      switch(this.kind) {
      case 0: {
         Function1 callback = (Function1)this.target;
         // The value is unboxed before it is wrapped, so the callback sees a Result.Failure as
         // failed and anything else as successValue.
         callback.invoke(new AsyncResult(KotlinResults.unbox(o)));
         return Unit.INSTANCE;
      }
      case 1:
         // A collection that contains itself is not rendered recursively.
         return o == this.target ? "(this Collection)" : String.valueOf(o);
      case 2: {
         KTypeProjection projection = (KTypeProjection)o;
         KVariance variance = projection.getVariance();
         KType type = projection.getType();
         String text;
         // A null variance is a star projection, so "*" is returned without reading the type.
         if(variance == null) {
            text = "*";
         } else {
            TypeReference reference = type instanceof TypeReference ? (TypeReference)type : null;
            // Uses the TypeReference rendering asString(true) when it exists. If the type is some
            // other KType, or asString returns null, String.valueOf is used instead.
            if(reference == null || (text = (String) LibraryAccess.libraryCall(reference, "asString", true)) == null) {
               text = String.valueOf(type);
            }

            // Ordinals follow the order of KVariance. 0 (invariant) adds nothing, while 1 and 2
            // add "in " or "out ", so an OUT projection of T renders "out T".
            switch(variance.ordinal()) {
            case 0:
               break;
            case 1:
               text = "in ".concat(text);
               break;
            case 2:
               text = "out ".concat(text);
               break;
            default:
               throw new NoWhenBranchMatchedException();
            }
         }
         return text;
      }
      case 3: {
         SimultaneousCallback callback = (SimultaneousCallback)this.target;
         int regionCode = (Integer)o;
         // The flag is set before the callback, so code inside onInitSuccess already sees the SDK
         // as initialized.
         TalreTecSdk.initialized = true;
         Log.i("PrilaZaSdk", "initialize success: regionCode=" + regionCode);
         callback.onInitSuccess(regionCode);
         return Unit.INSTANCE;
      }
      case 4: {
         SimultaneousCallback callback = (SimultaneousCallback)this.target;
         String message = (String)o;
         callback.onError(message);
         Context context = TalreTecSdk.appContext;
         // The callback hears about the error before interpretation is stopped with true.
         TalreTecSdk.stopSimultaneousInterpretation(true);
         return Unit.INSTANCE;
      }
      case 5: {
         Function0 supplier = (Function0)this.target;
         return supplier.invoke();
      }
      default:
         ((Continuation)this.target).resumeWith((Object)null);
         return Unit.INSTANCE;
      }
   }
}
