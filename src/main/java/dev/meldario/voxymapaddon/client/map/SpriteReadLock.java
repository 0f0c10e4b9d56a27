package dev.meldario.voxymapaddon.client.map;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/** Shared read/write lock guarding sprite reads. */
public final class SpriteReadLock {
    /**
     * The read side may be held by many threads at once; the write side excludes every reader.
     */
    public static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock();

    private SpriteReadLock() {}
}
