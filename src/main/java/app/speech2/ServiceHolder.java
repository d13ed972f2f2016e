/*
 * Keeps one EisTask, created when this class is initialized; ServiceFactory kind 0 returns it.
 */
package app.speech2;

public abstract class ServiceHolder {
    public static final EisTask INSTANCE = new EisTask();
}
