package app.speech;

import java.util.concurrent.ThreadFactory;

/**
 * Chooses a thread name by kind. Kinds 5 to 7 and any other value outside 0 to 7 make the SDK's
 * daemon threads: init, manual auth refresh, init, and auth refresh.
 */
public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                return new Thread(runnable, "language-module-host-opus-input");
            case 1:
                return new Thread(runnable, "language-module-aec-init");
            case 2:
                return new Thread(runnable, "language_module-hardware-aec");
            case 3:
                return new Thread(runnable, "BluetrumSppWrite");
            case 4:
                return new Thread(runnable, "BluetrumSppConnect");
            case 5:
                return daemon(runnable, "obtune-init");
            case 6:
                return daemon(runnable, "obtune-auth-refresh-manual");
            case 7:
                return daemon(runnable, "obtune-init");
            default:
                return daemon(runnable, "obtune-auth-refresh");
        }
    }

    // A daemon thread, so pending SDK work does not keep the process alive.
    private static Thread daemon(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }
}
