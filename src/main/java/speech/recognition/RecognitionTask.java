package speech.recognition;

import c4.D_2;

import kotlin.jvm.internal.Intrinsics;

import n5.C_2;
import n5.T_2;
import n5.v_2;

public abstract class RecognitionTask {

    public final String taskId;

    public final T_2 job;

    public final s5.d_2 scope;

    public RecognitionTask(String str) {
        Intrinsics.checkNotNullParameter(str, "taskId");
        this.taskId = str;
        // Each task gets a new T_2, so its job and scope are never shared with another task.
        job = new T_2();
        u5.e_2 dispatcher = C_2.a;
        u5.d_2 defaultDispatcher = u5.d_2.c;
        defaultDispatcher.getClass();
        this.scope = v_2.a(D_2.w(defaultDispatcher, job));
    }

    public abstract void reportUsage();
}
