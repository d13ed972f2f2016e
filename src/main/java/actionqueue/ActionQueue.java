package actionqueue;

import java.util.ArrayList;

/** Actions run in order until the queue is empty or a stop reason is set. */
public final class ActionQueue {
    public final ArrayList pendingActions = new ArrayList();
    public Object stopReason;
}
