package deferred;

/** An action handed to a Runnable to be performed later, on the thread that runs it. */
public interface DeferredAction {
    void perform();
}
