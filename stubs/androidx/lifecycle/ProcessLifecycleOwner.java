// Stand-in for androidx.lifecycle.ProcessLifecycleOwner (lifecycle-process, an AAR not served
// here): the process-wide lifecycle, with the counters its delayed pause/stop check reads.
package androidx.lifecycle;

public class ProcessLifecycleOwner implements LifecycleOwner {
    public int startedCounter;
    public int resumedCounter;
    public boolean pauseSent = true;
    public boolean stopSent = true;
    public final LifecycleRegistry registry = new LifecycleRegistry(this);

    @Override
    public Lifecycle getLifecycle() {
        return registry;
    }
}
