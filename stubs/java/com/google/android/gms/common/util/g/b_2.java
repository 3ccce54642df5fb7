// Stand-in for the Play-services Runnable wrapper used by the vendored util.g.a thread factory.
package com.google.android.gms.common.util.g;

import android.os.Process;

final class b_2 implements Runnable {
    private final Runnable runnable;
    private final int priority;

    b_2(Runnable runnable, int priority) {
        this.runnable = runnable;
        this.priority = priority;
    }

    /** Sets the thread priority, then runs the wrapped Runnable. */
    @Override
    public void run() {
        Process.setThreadPriority(priority);
        runnable.run();
    }
}
