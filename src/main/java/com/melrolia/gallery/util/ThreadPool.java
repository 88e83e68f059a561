/*
 * Runs submitted jobs on a ThreadPoolExecutor whose threads come from a PriorityThreadFactory at
 * background priority. Each job is wrapped in a Worker, which is the Runnable, the Future returned
 * to the caller and the JobContext passed to the job. Before its job runs, a Worker takes a slot
 * of the CPU counter, and the job may move to the network counter through setMode. Each counter is
 * shared by every Worker of one pool and starts with two slots, so a third job asking for the same
 * mode blocks until a slot is released. cancel wakes a Worker blocked on a counter, which then
 * gives up without the slot; get and waitDone block on the Worker's own monitor until run has
 * stored the result.
 */
package com.melrolia.gallery.util;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs Jobs on background threads. A job may call JobContext.setMode to take a slot of a mode
 * whose concurrency is limited (network use), and gives it back when it changes mode or ends.
 */
public class ThreadPool {
    public static final int MODE_NONE = 0;
    public static final int MODE_CPU = 1;
    public static final int MODE_NETWORK = 2;

    private static final int CORE_POOL_SIZE = 4;
    private static final int MAX_POOL_SIZE = 8;
    private static final int KEEP_ALIVE_TIME = 10; // seconds

    public interface Job<T> {
        public T run(JobContext jc);
    }

    public interface JobContext {
        boolean isCancelled();
        // Returns false if the job was cancelled while waiting for a slot of the mode.
        boolean setMode(int mode);
    }

    /**
     * A slot count guarded by its own monitor: acquireResource waits on it while value is zero or
     * less, and releaseResource increments it and wakes every waiter.
     */
    private static class ResourceCounter {
        int value;
        ResourceCounter(int v) {
            value = v;
        }
    }

    private final Executor mExecutor;
    /**
     * Two slots per mode per pool: with the default four core threads, at most two jobs run in CPU
     * mode at once and the others wait in acquireResource.
     */
    private final ResourceCounter mCpuCounter = new ResourceCounter(2);
    private final ResourceCounter mNetworkCounter = new ResourceCounter(2);

    public ThreadPool() {
        this(CORE_POOL_SIZE, MAX_POOL_SIZE);
    }

    public ThreadPool(int initPoolSize, int maxPoolSize) {
        mExecutor = new ThreadPoolExecutor(initPoolSize, maxPoolSize, KEEP_ALIVE_TIME,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new PriorityThreadFactory("thread-pool",
                        android.os.Process.THREAD_PRIORITY_BACKGROUND));
    }

    /**
     * The Worker is queued at once and is itself the returned Future; listener, when not null, is
     * called on the pool thread after the result is stored.
     */
    public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
        Worker<T> w = new Worker<T>(job, listener);
        mExecutor.execute(w);
        return w;
    }

    public <T> Future<T> submit(Job<T> job) {
        return submit(job, null);
    }

    private class Worker<T> implements Runnable, Future<T>, JobContext {
        private final Job<T> mJob;
        private final FutureListener<T> mListener;
        /**
         * volatile because acquireResource's wait loop holds only the counter's lock, yet must see
         * a cancel made under the Worker's lock.
         */
        private volatile boolean mIsCancelled;
        private boolean mIsDone;
        private T mResult;
        private int mMode = MODE_NONE;
        /**
         * The counter this Worker is blocked on, so that cancel knows which monitor to notify;
         * null while it is not waiting.
         */
        private ResourceCounter mWaitOnResource;

        Worker(Job<T> job, FutureListener<T> listener) {
            mJob = job;
            mListener = listener;
        }

        @Override
        public void run() {
            T result = null;
            // A job cancelled before it gets a CPU slot never runs, and its result stays null.
            if (setMode(MODE_CPU)) {
                try {
                    result = mJob.run(this);
                } catch (Throwable ex) {
                    android.util.Log.w("Worker", "Exception in running a job", ex);
                }
            }
            synchronized (this) {
                // Gives back whichever slot the job still holds, whether CPU or one it switched
                // to, before waiters are woken.
                setMode(MODE_NONE);
                mResult = result;
                mIsDone = true;
                notifyAll();
            }
            // Runs after mIsDone is set and the lock is released, so a get called from the
            // listener returns at once.
            if (mListener != null) mListener.onFutureDone(this);
        }

        @Override
        public synchronized void cancel() {
            if (mIsCancelled) return;
            mIsCancelled = true;
            if (mWaitOnResource != null) {
                // The counter's lock is needed to notify it; the woken Worker rechecks
                // mIsCancelled in its loop and returns false.
                synchronized (mWaitOnResource) {
                    mWaitOnResource.notifyAll();
                }
            }
        }

        @Override
        public boolean isCancelled() {
            return mIsCancelled;
        }

        @Override
        public synchronized boolean isDone() {
            return mIsDone;
        }

        @Override
        public synchronized T get() {
            while (!mIsDone) {
                try {
                    // Interrupts are swallowed, so only the end of run ends this wait.
                    wait();
                } catch (InterruptedException ex) {
                    // keep waiting
                }
            }
            return mResult;
        }

        @Override
        public void waitDone() {
            get();
        }

        @Override
        public synchronized T get(int timeoutInMicroseconds) {
            // The deadline is in nanoseconds: a timeout of 2500 gives 2,500,000 ns. Each wait gets
            // the remainder split into milliseconds and nanoseconds, e.g. 2,500,000 ns becomes
            // wait(2, 500000).
            long end = System.nanoTime() + timeoutInMicroseconds * 1000L;
            while (!mIsDone) {
                long left = end - System.nanoTime();
                if (left <= 0) break;
                try {
                    wait(left / 1000000L, (int) (left % 1000000L));
                } catch (InterruptedException ex) {
                    // keep waiting
                }
            }
            // On timeout this returns whatever mResult holds, which is null if run has not
            // finished.
            return mResult;
        }

        @Override
        public void waitDone(int timeoutInMicroseconds) {
            get(timeoutInMicroseconds);
        }

        @Override
        public boolean setMode(int mode) {
            // Release the slot of the old mode, then take one of the new.
            ResourceCounter rc = modeToCounter(mMode);
            if (rc != null) releaseResource(rc);
            // The mode is reset before acquiring, so a failed acquire leaves no slot recorded and
            // run's final setMode(MODE_NONE) does not release a slot twice.
            mMode = MODE_NONE;

            rc = modeToCounter(mode);
            if (rc != null) {
                if (!acquireResource(rc)) {
                    return false;
                }
                mMode = mode;
            }
            return true;
        }

        /**
         * MODE_NONE and any unknown value map to no counter, so they take no slot.
         */
        private ResourceCounter modeToCounter(int mode) {
            if (mode == MODE_CPU) {
                return mCpuCounter;
            } else if (mode == MODE_NETWORK) {
                return mNetworkCounter;
            } else {
                return null;
            }
        }

        private boolean acquireResource(ResourceCounter counter) {
            // The cancel check and the recording of the counter happen under the Worker's lock,
            // which cancel also holds. Either the cancel comes first and is seen here, or cancel
            // finds mWaitOnResource set and notifies the counter.
            synchronized (this) {
                if (mIsCancelled) {
                    return false;
                }
                mWaitOnResource = counter;
            }
            synchronized (counter) {
                // This loops because notifyAll wakes every waiter while a release frees one slot;
                // a waiter that finds no slot left waits again.
                while (counter.value <= 0) {
                    if (mIsCancelled) {
                        mWaitOnResource = null;
                        return false;
                    }
                    try {
                        counter.wait();
                    } catch (InterruptedException ex) {
                        // keep waiting
                    }
                }
                // The slot is taken here and is given back through releaseResource when the mode
                // changes.
                counter.value--;
            }
            synchronized (this) {
                mWaitOnResource = null;
            }
            return true;
        }

        private void releaseResource(ResourceCounter counter) {
            synchronized (counter) {
                counter.value++;
                counter.notifyAll();
            }
        }
    }
}
