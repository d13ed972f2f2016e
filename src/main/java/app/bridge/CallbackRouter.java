package app.bridge;

import android.content.Context;
import android.util.Log;

import core.Result;
import core.Unit;

import runtime.TypeReference;

import reflect.KType;
import reflect.TypeProjection;
import reflect.Variance;

import function.ActionSupplier;
import function.Function2;

import coroutines.Continuation;
import coroutines.CoroutineContext;

import app.network.IllegalOptionException;
import app.audio.external.SimultaneousCallback;
import app.talretec.TalreTecSdk;

/**
 * Behaviour and the type of target depend on kind. Kind 6 resumes the continuation; kinds 0 to 5
 * are handled below.
 */
public final class CallbackRouter implements Function2 {
   public final int kind;
   public final Object target;

   public CallbackRouter(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   /**
    * The context is not stored.
    */
   public CallbackRouter(Continuation continuation, CoroutineContext context) {
      this.kind = 6;
      this.target = continuation;
   }

   @Override
   public final Object invoke(Object o) {
      switch(this.kind) {
      case 0: {
         Function2 callback = (Function2)this.target;
         Result result = (Result)o;
         // The Result's raw value is wrapped so callers read failed, error and successValue.
         callback.invoke(new AsyncResult(result.value));
         return Unit.INSTANCE;
      }
      case 1:
         // A collection that contains itself is not rendered recursively.
         return o == this.target ? "(this Collection)" : String.valueOf(o);
      case 2: {
         TypeProjection projection = (TypeProjection)o;
         Variance variance = projection.variance;
         KType type = projection.type;
         String text;
         // A null variance renders as "*".
         if(variance == null) {
            text = "*";
         } else {
            TypeReference reference = type instanceof TypeReference ? (TypeReference)type : null;
            // Falls back to String.valueOf when the type is not a TypeReference or renders null.
            if(reference == null || (text = reference.render(true)) == null) {
               text = String.valueOf(type);
            }

            // Ordinal 0 adds no prefix, 1 gives "in T", 2 gives "out T"; any other ordinal throws.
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
               throw new IllegalOptionException(0);
            }
         }
         return text;
      }
      case 3: {
         SimultaneousCallback callback = (SimultaneousCallback)this.target;
         int regionCode = (Integer)o;
         // The flag is set before onInitSuccess runs, so the callback sees it true.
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
         // Interpretation is stopped only after the error has been reported.
         TalreTecSdk.stopSimultaneousInterpretation(true);
         return Unit.INSTANCE;
      }
      case 5: {
         ActionSupplier supplier = (ActionSupplier)this.target;
         return supplier.invoke();
      }
      // Every kind not listed resumes the continuation with null.
      default:
         ((Continuation)this.target).resume((Object)null);
         return Unit.INSTANCE;
      }
   }
}
