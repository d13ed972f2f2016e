package speech.recognition;


import kotlin.jvm.internal.Intrinsics;


public abstract class RecognitionTask {

    public final String taskId;

    public final kotlinx.coroutines.CompletableJob job;

    public final kotlinx.coroutines.CoroutineScope scope;

    public RecognitionTask(String str) {
        Intrinsics.checkNotNullParameter(str, "taskId");
        this.taskId = str;
        // Each task gets a new Job, so its job and scope are never shared with another task.
        job = kotlinx.coroutines.JobKt.Job(null);
        kotlinx.coroutines.CoroutineDispatcher defaultDispatcher = kotlinx.coroutines.Dispatchers.getDefault();
        this.scope = kotlinx.coroutines.CoroutineScopeKt.CoroutineScope(defaultDispatcher.plus(job));
    }

    public abstract void reportUsage();
}
