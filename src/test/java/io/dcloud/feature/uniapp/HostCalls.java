package io.dcloud.feature.uniapp;

import android.os.Looper;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** What the tests need of the uni-app host: its JS thread, and callbacks that record answers. */
public final class HostCalls {
    private HostCalls() {
    }

    /** Runs a call off the main thread, as the host runs uiThread = false methods, while the main looper runs. */
    public static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "JS").start();
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // A failure in the call is rethrown as ExecutionException.
        return task.get();
    }

    public static final class Recorder implements UniJSCallback {
        /**
         * The queue is unbounded, so recording never blocks the caller's thread.
         */
        private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();

        @Override
        public void invoke(Object data) {
            answers.add(data);
        }

        @Override
        public void invokeAndKeepAlive(Object data) {
            answers.add(data);
        }

        /** The next answer, or null when none comes within the given seconds. */
        @SuppressWarnings("unchecked")
        public <T> T next(int seconds) throws InterruptedException {
            // poll returns null once the time runs out, or at once when seconds is 0. The
            // unchecked cast fails only where the caller uses the value as the wrong type.
            return (T) answers.poll(seconds, TimeUnit.SECONDS);
        }
    }
}
