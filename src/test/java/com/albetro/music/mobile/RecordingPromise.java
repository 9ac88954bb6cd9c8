package com.albetro.music.mobile;

import com.facebook.react.bridge.Promise;

import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.concurrent.TimeUnit;

/** A Promise that keeps what the module settled it with. */
public final class RecordingPromise implements Promise {
    private final CountDownLatch settled = new CountDownLatch(1);
    public volatile Object value;
    public volatile String code;
    public volatile String message;

    @Override public void resolve(Object value) { this.value = value; settled.countDown(); }

    @Override public void reject(String code, String message) { this.code = code; this.message = message; settled.countDown(); }

    @Override public void reject(String code, String message, Throwable throwable) { reject(code, message); }

    /** Calls a module method with a new promise and waits until it is settled. */
    public static RecordingPromise settle(Consumer<RecordingPromise> method) throws InterruptedException {
        RecordingPromise promise = new RecordingPromise();
        method.accept(promise);
        return promise.await();
    }

    /** Waits for a module that settles on another thread. */
    public RecordingPromise await() throws InterruptedException {
        if (!settled.await(10, TimeUnit.SECONDS)) throw new AssertionError("promise never settled");
        return this;
    }
}
