package com.ralsato.ghostlens.media;

import com.ralsato.ghostlens.util.Logger;
import com.google.firebase.crash.FirebaseCrash;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * A worker thread that runs Jobs one at a time in the order they were queued. A job that returns
 * -2 goes back to the end of the queue and runs again once 10 ms have passed, so a job that waits
 * for something (a play loop, MuxerWriter's FlushWaiter) waits 10 ms a turn. A job that throws is
 * logged and reported, and the thread goes on.
 */
public class JobQueue {
    private static final long RETRY_NS = 10000000L;

    /**
     * Pushed by PlaybackController.seek: it drops the seeks queued before it that have not run, so
     * the SeekJob added next supersedes them. Every other job queued before it still runs, in order.
     */
    public static final class ClearJob extends Job {
        @Override
        public final int runJob(JobQueue queue) {
            queue.dropBefore(this.sequence);
            return 0;
        }
    }

    private final String name;
    private final LinkedList<Job> jobs = new LinkedList<Job>();
    private long nextSequence = 0;
    private boolean started = false;
    private boolean requeueCurrent = true;
    private boolean idle = false;

    /**
     * 0: the thread waits for more jobs; 1 (stop()): the thread ends once the queue is empty.
     */
    private int state = 0;

    /**
     * Whether the queue's thread is alive.
     */
    volatile boolean running = false;

    /**
     * When the running job started, and how long it had waited in the queue, in µs.
     */
    public volatile long time;
    public volatile long elapsed;

    public JobQueue(String name) {
        this.name = name;
    }

    /**
     * Starts the thread; jobs added before run from then on.
     */
    public synchronized void start() {
        this.started = true;
        if (!this.running) {
            startThread();
        }
    }

    public final synchronized void add(Job job) {
        queue(job, false);
    }

    /**
     * Puts the job at the head of the queue, so it runs next (after a job the idle thread was
     * already handed).
     */
    public final synchronized void push(Job job) {
        queue(job, true);
    }

    /**
     * Like add, but a queue that was never started takes nothing and returns false.
     */
    public final synchronized boolean enqueue(Job job) {
        if (!this.started) {
            return false;
        }
        queue(job, false);
        return true;
    }

    public final synchronized int size() {
        return this.jobs.size();
    }

    /**
     * Ends the loops: the jobs that asked to run again are dropped, and so is the running job if it
     * asks. Every other job, queued before or after, still runs on the same thread.
     */
    public final synchronized void quit() {
        for (Iterator<Job> it = this.jobs.iterator(); it.hasNext(); ) {
            if (it.next().repeating) {
                it.remove();
            }
        }
        this.requeueCurrent = false;
    }

    /**
     * The thread ends once the queue is empty. A job queued after that starts a new one, so a job
     * queued after stop() (MuxerWriter's flush) still runs.
     */
    public final void stop() {
        setState(1);
    }

    public final synchronized void setState(int state) {
        this.state = state;
        notifyAll();
    }

    private void queue(Job job, boolean head) {
        job.sequence = this.nextSequence++;
        job.queuedAt = System.nanoTime();
        job.readyAt = 0;
        job.repeating = false;
        job.handed = !head && this.idle && this.jobs.isEmpty();
        if (head) {
            this.jobs.add(this.jobs.isEmpty() || !this.jobs.getFirst().handed ? 0 : 1, job);
        } else {
            this.jobs.addLast(job);
        }
        if (this.started && !this.running) {
            startThread();
        }
        notifyAll();
    }

    private synchronized void dropBefore(long sequence) {
        for (Iterator<Job> it = this.jobs.iterator(); it.hasNext(); ) {
            Job job = it.next();
            if (job.sequence < sequence && job instanceof PlaybackController.SeekJob) {
                it.remove();
            }
        }
    }

    private void startThread() {
        this.running = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, this.name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns the next job once it may run, or null when the thread is to end.
     */
    private synchronized Job next() {
        while (true) {
            long now = System.nanoTime();
            if (this.jobs.isEmpty()) {
                if (1 == this.state) {
                    this.running = false;
                    return null;
                }
            } else if (this.jobs.getFirst().readyAt <= now) {
                this.requeueCurrent = true;
                this.idle = false;
                return this.jobs.removeFirst();
            }
            this.idle = this.jobs.isEmpty();
            try {
                if (this.jobs.isEmpty()) {
                    wait();
                } else {
                    wait((this.jobs.getFirst().readyAt - now) / 1000000L + 1);
                }
            } catch (InterruptedException e) {
                // Look again.
            }
        }
    }

    private void loop() {
        Job job;
        while (null != (job = next())) {
            this.time = System.nanoTime() / 1000;
            this.elapsed = this.time - job.queuedAt / 1000;
            int result = 0;
            try {
                result = job.runJob(this);
            } catch (Exception e) {
                Logger.error(this.name, "Job failed! " + e);
                FirebaseCrash.report(e);
            }
            if (-2 == result) {
                synchronized (this) {
                    if (this.requeueCurrent) {
                        job.repeating = true;
                        job.queuedAt = System.nanoTime();
                        job.readyAt = job.queuedAt + RETRY_NS;
                        this.jobs.addLast(job);
                    }
                }
            }
        }
    }
}
