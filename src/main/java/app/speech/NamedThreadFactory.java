package app.speech;

import endpoint.SpeechSdk;

import java.util.concurrent.ThreadFactory;

/**
 * Chooses a thread name by kind. Kinds 5 to 7 delegate to SpeechSdk factories, and any other value
 * outside 0 to 7 creates an auth refresh thread.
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
                return SpeechSdk.newInitThread(runnable);
            case 6:
                return SpeechSdk.newManualRefreshThread(runnable);
            case 7:
                return SpeechSdk.newInitializerThread(runnable);
            default:
                return SpeechSdk.newAuthRefreshThread(runnable);
        }
    }
}
