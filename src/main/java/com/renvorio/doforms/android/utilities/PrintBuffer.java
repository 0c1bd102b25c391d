package com.renvorio.doforms.android.utilities;

import java.util.LinkedList;

/**
 * The queue of print jobs, oldest first, holding at most capacity jobs. The job at the head is
 * the one printing: next() shows it, pop() takes it off when it is done.
 */
public class PrintBuffer<T> {

    /**
     * Every method holds this object's lock, but a next() and a later pop() are separate steps and
     * may see different heads.
     */
    private final LinkedList<T> mItems = new LinkedList<T>();
    private final int mCapacity;

    public PrintBuffer(int capacity) {
        mCapacity = capacity;
    }

    /** Adds the job at the tail; false (and not added) when the buffer is full. */
    public synchronized boolean push(T item) {
        // A capacity of 0 or less accepts nothing.
        if (mItems.size() >= mCapacity) {
            return false;
        }
        mItems.addLast(item);
        return true;
    }

    /** The oldest job, left in the buffer; null when empty. */
    public synchronized T next() {
        // A null job, which LinkedList accepts, also comes back as null, the same as an empty
        // buffer.
        return mItems.peekFirst();
    }

    /** Takes the oldest job off; null when empty. */
    public synchronized T pop() {
        return mItems.pollFirst();
    }

    public synchronized boolean isEmpty() {
        return mItems.isEmpty();
    }

    public synchronized boolean isFull() {
        return mItems.size() >= mCapacity;
    }

    public synchronized void clear() {
        mItems.clear();
    }
}
