/*
 * Creates threads named with a base name plus an atomic counter suffix, so concurrent calls get
 * distinct names such as name-0 and name-1.
 */
package com.melrolia.gallery.util;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class PriorityThreadFactory implements ThreadFactory {
    private final int mPriority;
    private final AtomicInteger mNumber = new AtomicInteger();
    private final String mName;

    public PriorityThreadFactory(String name, int priority) {
        mName = name;
        mPriority = priority;
    }

    public Thread newThread(Runnable r) {
        return new Thread(r, mName + '-' + mNumber.getAndIncrement()) {
            @Override
            public void run() {
                // Set inside run(), so the priority applies to the new thread and not to the
                // thread that calls newThread.
                Process.setThreadPriority(mPriority);
                super.run();
            }
        };
    }
}
