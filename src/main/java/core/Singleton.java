package core;

import kotlin.Lazy;
import kotlin.LazyKt;

/** A process-wide instance, created on first use. */
public final class Singleton {
    public static final Lazy<Singleton> lazyInstance = LazyKt.lazy(Singleton::new);
}
