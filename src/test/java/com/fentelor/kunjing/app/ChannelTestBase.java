/*
 * Boots MainActivity under Robolectric before each test and plays the Dart side of its platform
 * channels. call encodes a MethodCall with the standard codec and hands it to the engine's
 * DartExecutor as if it came from Dart. It then runs the main looper until a reply arrives and
 * decodes that reply into a Reply. Messages the platform sends toward Dart are recorded in events,
 * and subclasses use activity and messenger only after startProgram has run.
 */
package com.fentelor.kunjing.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.StandardMethodCodec;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity as the program does and talks to it as the Dart side does. */
public abstract class ChannelTestBase {
    /** A decoded reply: the success value, or the error, or notImplemented. */
    public static final class Reply {
        /**
         * Set only on a success envelope, and null for a successful null result too, so check
         * error and notImplemented before reading it.
         */
        public final Object value;
        /**
         * The exception decodeEnvelope threw, a FlutterException with its error code when the
         * envelope is an error reply.
         */
        public final RuntimeException error;
        /**
         * True when the reply buffer was null, which is how an unhandled method or an unregistered
         * channel answers.
         */
        public final boolean notImplemented;

        Reply(Object value, RuntimeException error, boolean notImplemented) {
            this.value = value;
            this.error = error;
            this.notImplemented = notImplemented;
        }
    }

    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected DartExecutor messenger;
    /** Every message the platform sent to the Dart side: channel and decoded envelope. */
    protected final List<Object[]> events = new CopyOnWriteArrayList<>();

    @Before
    public void startProgram() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        messenger = activity.getFlutterEngine().getDartExecutor();
        // Each outgoing message is decoded as a reply envelope and only its value is kept, so a
        // null message or an error envelope is stored with a null value.
        messenger.setDartMessageListener((channel, message, reply) ->
                events.add(new Object[] {channel, decode(message).value}));
    }

    @After
    public void stopProgram() {
        controller.pause().stop().destroy();
        // Runs what the teardown posted to the main looper so it does not spill into the next
        // test.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static Reply decode(ByteBuffer envelope) {
        if (envelope == null) {
            return new Reply(null, null, true);
        }
        try {
            return new Reply(StandardMethodCodec.INSTANCE.decodeEnvelope(envelope), null, false);
        } catch (RuntimeException e) {
            return new Reply(null, e, false);
        }
    }

    /** Sends a method call on the main thread and waits (running the main looper) for its reply. */
    protected Reply call(String channel, String method, Object arguments) {
        // Holds an array so that a null reply (not implemented) still makes the reference non-null
        // and ends the wait.
        AtomicReference<ByteBuffer[]> answer = new AtomicReference<>();
        messenger.handleMessageFromDart(channel,
                StandardMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)),
                reply -> answer.set(new ByteBuffer[] {reply}));
        long deadline = System.currentTimeMillis() + 20_000;
        // Each round idles the main looper so handler work and replies posted there run, and
        // Thread.yield gives background threads a turn; after 20 s the loop stops and the assert
        // below fails.
        while (answer.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(method + " answered", answer.get() != null);
        return decode(answer.get()[0]);
    }
}
