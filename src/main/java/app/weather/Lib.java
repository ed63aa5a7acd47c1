package app.weather;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shared infrastructure: executor pool and main-thread Handler. */
final class Lib {
    private Lib() {}

    /**
     * Three background threads are shared by every caller.
     */
    static final ExecutorService BG = Executors.newFixedThreadPool(3);
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Test clock; 0 = real time. */
    static volatile long fixedNow = 0;

    /**
     * A positive fixedNow replaces the system clock; zero or a negative value means real time.
     */
    static long now() { return fixedNow > 0 ? fixedNow : System.currentTimeMillis(); }
}
