/*
 * Thread factory that wraps each Runnable in b_2 before handing it to the default factory, then
 * names the thread from the given prefix and a counter kept per factory.
 */
package com.google.android.gms.common.util.g;

import com.google.android.gms.common.internal.p;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class a implements ThreadFactory {
    private final String a;
    private final ThreadFactory c;
    private final AtomicInteger b;

    public a(final String name) {
        this.b = new AtomicInteger();
        this.c = Executors.defaultThreadFactory();
        p.h(name, "Name must not be null");
        this.a = name;
    }

    @Override
    public final Thread newThread(final Runnable runnable) {
        final Thread thread = this.c.newThread(new b_2(runnable, 0));
        final String namePrefix = this.a;
        // The counter starts at 0 and is atomic, so concurrent calls get distinct numbers: the
        // prefix "worker" yields "worker[0]", then "worker[1]".
        final int andIncrement = this.b.getAndIncrement();
        thread.setName(new StringBuilder(namePrefix.length() + 13).append(namePrefix).append("[").append(andIncrement).append("]").toString());
        return thread;
    }
}
