/*
 * Adapts a `Function0` to `Runnable`. Every `kind` simply invokes the task, so the value does not
 * change behaviour.
 */
package app.speech;

import kotlin.jvm.functions.Function0;

public final class TaskRunnable implements Runnable {
  public final int kind;
  public final Function0 task;
  public TaskRunnable(Function0 task, int kind) {
    this.kind = kind;
    this.task = task;
  }

  @Override
  public void run() {
    switch (kind) {
      case 0: {
        task.invoke();
        return;
      }
      case 1: {
        task.invoke();
        return;
      }
      default: {
        task.invoke();
        return;
      }
    }
  }
}
