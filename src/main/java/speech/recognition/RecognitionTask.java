package speech.recognition;


import kotlin.jvm.internal.Intrinsics;


public abstract class RecognitionTask {

    public final String taskId;

    public final n5.T_2 job;

    public final s5.d_2 scope;

    public RecognitionTask(String str) {
        Intrinsics.checkNotNullParameter(str, "taskId");
        this.taskId = str;
        // Each task gets a new n5.T_2, so its job and scope are never shared with another task.
        job = new n5.T_2();
        u5.e_2 dispatcher = n5.C_2.a;
        u5.d_2 defaultDispatcher = u5.d_2.c;
        defaultDispatcher.getClass();
        this.scope = n5.v_2.a(c4.D_2.w(defaultDispatcher, job));
    }

    public abstract void reportUsage();
}
