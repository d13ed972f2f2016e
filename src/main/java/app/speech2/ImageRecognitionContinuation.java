/*
 * Holds the suspended state of SimultaneousInterpreter.requestImageRecognition between suspension
 * and resumption: the image body, callback, a spilled value and the step label live in these
 * fields.
 */
package app.speech2;

import com.daltenix.eyeEar.data.RecognitionImageBody;

public final class ImageRecognitionContinuation extends kotlin.coroutines.jvm.internal.ContinuationImpl {
    public Object spilledObject;
    public RecognitionImageBody imageBody;
    public kotlin.jvm.functions.Function1 onResult;
    public Object result2;
    public int label;
    public final SimultaneousInterpreter owner;

    public ImageRecognitionContinuation(SimultaneousInterpreter simultaneousInterpreter, kotlin.coroutines.jvm.internal.ContinuationImpl continuation) {
        super(continuation);
        this.owner = simultaneousInterpreter;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result2 = obj;
        // The sign bit marks a resumption, so requestImageRecognition continues from the stored
        // label and fields instead of reading the null arguments.
        this.label |= Integer.MIN_VALUE;
        return this.owner.requestImageRecognition(null, null, this);
    }
}
