/*
 * Runs a subclass's doInBackground2 on a shared fixed thread pool and delivers its result to
 * onPostExecute on the main looper. execute moves a task from PENDING to RUNNING and submits a
 * FutureTask wrapping the worker callable. The worker posts its result through a lazily created
 * main-thread handler, which calls onPostExecute unless the task was cancelled and then marks it
 * FINISHED. The FutureTask's done hook posts a result itself only when the worker never started,
 * so a task posts at most one message. The serial executor chains submitted runnables so each
 * starts only after the previous one finishes.
 */
package com.appbrain.cache;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper that allows for doing work in the background and receiving a callback on the main thread when it's done.
 */
public abstract class BackgroundTask {

    public static final class Status {
        public static final int PENDING = 1;
        public static final int RUNNING = 2;

        public static final int FINISHED = 3;

        protected Status() {
        }
    }

    /**
     * Written by execute on the caller's thread and by the main handler, and volatile so each side
     * sees the other's write.
     */
    private volatile int status;
    private final AtomicBoolean cancelled;
    /**
     * Set as soon as the worker starts, telling done() whether the worker will post the result
     * itself.
     */
    private final AtomicBoolean taskInvoked;

    private static volatile ExecutorService executor;
    private final WorkerCallable worker;
    private final FutureTask future;

    /**
     * Worker adapter for handling background work.
     * 
     */
    private static abstract class WorkerCallable implements Callable {
        Object[] params;

        private WorkerCallable() {
        }
    }

    /**
     * Handler for facilitating callbacks on the main thread.
     * 
     */
    private static final class MainHandler extends Handler {
        public MainHandler() {
            super(Looper.getMainLooper());
        }

        public final void handleMessage(Message msg) {
            TaskMessage data = (TaskMessage) msg.obj;
            // Only what == 1 is ever sent, by postResult, and args[0] is the background result.
            if (msg.what == 1) {
                if (!data.task.cancelled.get()) {
                    data.task.onPostExecute(data.args[0]);
                }
                data.task.status = Status.FINISHED;
            }
        }
    }

    /**
     * Simple wrapper to deliver messages to the main thread.
     * 
     */
    private static final class TaskMessage {
        final BackgroundTask task;
        final Object[] args;

        TaskMessage(BackgroundTask task2, Object... args2) {
            this.task = task2;
            this.args = args2;
        }
    }

    /**
     * Executor that runs the submitted work one item at a time on the thread pool.
     * 
     */
    private static final class SerialExecutor implements Executor {
        final LinkedList tasks;
        Runnable active;

        private SerialExecutor() {
            this.tasks = new LinkedList();
        }

        protected final synchronized void scheduleNext() {
            // Taking the next task and storing it in active under the lock means execute sees a
            // non-null active while a chain is in progress and does not start a second one.
            if ((this.active = (Runnable) this.tasks.poll()) != null) {
                BackgroundTask.executor.execute(this.active);
            }
        }

        public final synchronized void execute(final Runnable r) {
            this.tasks.offer(new Runnable() {
                public final void run() {
                    try {
                        r.run();
                    } finally {
                        // Scheduling from finally keeps the chain moving even when a task throws.
                        scheduleNext();
                    }
                }
            });
            if (this.active == null) {
                scheduleNext();
            }
        }
    }

    public static final Executor serialExecutor = new SerialExecutor();
    private static MainHandler handler;

    /**
     * Declared before threadPool because static fields initialize in order and the pool factory
     * reads this field.
     */
    private static final ThreadFactory threadFactory = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public final Thread newThread(Runnable runnable) {
            return new Thread(runnable, "_AsyncTask #" + this.counter.getAndIncrement());
        }
    };

    public static final ExecutorService threadPool = getFixedSizeThreadPool();

    static {
        executor = threadPool;
    }

    protected abstract Object doInBackground2();

    public BackgroundTask() {
        status = Status.PENDING;
        this.cancelled = new AtomicBoolean();
        this.taskInvoked = new AtomicBoolean();
        this.worker = new WorkerCallable() {
            public final Object call() {
                taskInvoked.set(true);
                // Priority 10 is the platform's background thread priority.
                Process.setThreadPriority(10);
                return postResult(doInBackground2());
            }
        };
        this.future = new FutureTask(this.worker) {
            protected final void done() {
                try {
                    Object result = get();
                    // When the worker ran it has already posted, so this check avoids a second
                    // message.
                    if (!taskInvoked.get()) {
                        postResult(result);
                    }
                } catch (InterruptedException e) {
                } catch (ExecutionException e2) {
                    // A failure inside doInBackground2 surfaces here as an unchecked exception on
                    // the thread that completed the future.
                    throw new RuntimeException("An error occurred while executing doInBackground()", e2.getCause());
                } catch (CancellationException e3) {
                    if (!taskInvoked.get()) {
                        postResult(null);
                    }
                }
            }
        };
    }

    public static final void execute2(Runnable r) {
        executor.execute(r);
    }

    private static ExecutorService getFixedSizeThreadPool() {
        // Two threads per processor, kept between 4 and 16: 1 core gives 4, 4 cores give 8, 12
        // cores give 16.
        return Executors.newFixedThreadPool(Math.min(16, Math.max(4, 2 * DeviceInfo.getInstance().getProcessorCount())),
                threadFactory);
    }

    private Object postResult(Object result) {
        getHandler().obtainMessage(1, new TaskMessage(this, result)).sendToTarget();
        return result;
    }

    private static Handler getHandler() {
        Handler handler2;
        synchronized (BackgroundTask.class) {
            if (handler == null) {
                handler = new MainHandler();
            }
            handler2 = handler;
        }
        return handler2;
    }

    protected void onPostExecute(Object obj) {
    }

    public final BackgroundTask execute(Object... args) {
        Executor exec = executor;
        // A task runs once; a second execute throws whether the task is still running or already
        // finished.
        if (status != Status.PENDING) {
            switch (status) {
                case Status.RUNNING:
                    throw new IllegalStateException("Cannot execute task: the task is already running.");
                case Status.FINISHED:
                    throw new IllegalStateException(
                            "Cannot execute task: the task has already been executed (a task can be executed only once)");
            }
        }
        status = Status.RUNNING;
        worker.params = args;
        exec.execute(future);
        return this;
    }
}
