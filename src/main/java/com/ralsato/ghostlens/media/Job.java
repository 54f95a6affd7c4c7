package com.ralsato.ghostlens.media;

/**
 * A unit of work run on a JobQueue's thread. runJob returns 0 when done and -2 to run again later;
 * any other result (FlushWaiter's -1) also ends it.
 */
public abstract class Job {
    /**
     * A job does its work only while the queue's time is before this (MuxerWriter's writes).
     * Nothing sets it, so a job is never past due.
     */
    long dueTime = Long.MAX_VALUE;

    /**
     * A job is dropped once it has waited this long in the queue, in µs (SeekJob). Nothing sets it,
     * so no job is dropped for waiting.
     */
    long deadlineUs = Long.MAX_VALUE;

    /**
     * Kept by the queue: the order the job was queued in, when (System.nanoTime), when it may run
     * again after asking for it, whether it has asked, and whether it was handed to an idle thread.
     */
    long sequence;
    long queuedAt;
    long readyAt;
    boolean repeating;
    boolean handed;

    public abstract int runJob(JobQueue queue);
}
