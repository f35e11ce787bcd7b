/*
 * Bounded, lock-guarded circular queue that, when full, overwrites its oldest element instead of
 * rejecting new ones. items is a ring in which nextTakeIndex marks the head, nextPutIndex the next
 * free slot, and count the live elements. inc and dec wrap indices around the array, every public
 * operation holds the single ReentrantLock, and removeAt closes gaps so the live elements stay
 * contiguous.
 */
package com.cydalin.geo.common;

import java.io.Serializable;
import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.locks.ReentrantLock;

public class LimitQueue<E> extends AbstractQueue<E>
        implements Queue<E>, Serializable {
    private static final long serialVersionUID = 4361189502222039104L;

    final Object[] items;

    int nextPutIndex;

    int nextTakeIndex;

    int count;

    final ReentrantLock lock;

    /**
     * limit must be positive: with zero, offer indexes an empty array and throws.
     */
    public LimitQueue(int limit) {
        this.items = new Object[limit];
        this.lock = new ReentrantLock();
    }

    private static void checkNotNull(Object v) {
        if (v == null)
            throw new NullPointerException("LimitQueue item must not be null!");
    }


    /**
     * Wraps backwards, so dec(0) returns items.length - 1.
     */
    final int dec(int i) {
        return ((i == 0) ? items.length : i) - 1;
    }


    /**
     * Wraps forwards; with length 3, inc(2) returns 0.
     */
    final int inc(int i) {
        return (++i == items.length) ? 0 : i;
    }

    /**
     * Works from a snapshot of count taken at construction, remembering the next item in case poll
     * clears its slot before next is called.
     */
    private class QueueIterator implements Iterator<E> {

        /**
         * Index of element to be returned by subsequent call to next.
         */
        private int nextIndex;

        /**
         * Element to be returned by subsequent call to next.
         */
        private Object nextItem;

        /**
         * Index of element returned by most recent call to next.
         * Reset to -1 if this element is deleted by a call to remove.
         */
        private int lastRetIndex;

        /**
         * The item returned by most recent call to next.
         */
        private Object lastItem;

        /**
         * Number of elements yet to be returned.
         */
        private int remaining;

        /**
         * Construct an iterator starting at first element.
         */
        QueueIterator() {
            final ReentrantLock lock = LimitQueue.this.lock;
            lock.lock();
            try {
                this.lastRetIndex = -1;
                // A snapshot of zero leaves nextItem unset, and hasNext is false from the start.
                if ((this.remaining = LimitQueue.this.count) > 0)
                    this.nextItem = LimitQueue.this.items[nextIndex = LimitQueue.this.nextTakeIndex];
            } finally {
                lock.unlock();
            }
        }

        @Override
        public boolean hasNext() {
            return this.remaining > 0;
        }

        @Override
        public E next() {
            final ReentrantLock lock = LimitQueue.this.lock;
            lock.lock();
            try {
                if (this.remaining <= 0) throw new NoSuchElementException();
                this.lastRetIndex = this.nextIndex;
                E x = (E) LimitQueue.this.items[this.nextIndex];
                // A null slot means the item was polled after being cached, so the cached nextItem
                // is returned and lastItem is left null so that remove will not act on it.
                if (x == null) {
                    x = (E) this.nextItem;
                    this.lastItem = null;
                } else
                    this.lastItem = x;
                // Advances past slots cleared since the snapshot, stopping when the remaining
                // count reaches zero.
                while (--this.remaining > 0 &&
                        (this.nextItem = LimitQueue.this.items[this.nextIndex = LimitQueue.this.inc(this.nextIndex)]) == null)
                    continue;
                return x;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void remove() {
            final ReentrantLock lock = LimitQueue.this.lock;
            lock.lock();
            try {
                final int i = this.lastRetIndex;
                if (i == -1)
                    throw new IllegalStateException();
                this.lastRetIndex = -1;

                final Object x = this.lastItem;
                this.lastItem = null;
                // Removes only if the slot still holds the very item returned; otherwise the queue
                // has moved on and remove does nothing.
                if (x != null && x == LimitQueue.this.items[i]) {
                    boolean removingHead = (i == LimitQueue.this.nextTakeIndex);
                    LimitQueue.this.removeAt(i);
                    // Removing a non-head slot shifts later elements back one place, so the next
                    // element now sits one index earlier.
                    if (!removingHead) this.nextIndex = LimitQueue.this.dec(this.nextIndex);
                }
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public Iterator<E> iterator() {
        return new QueueIterator();
    }

    @Override
    public boolean offer(E e) {
        checkNotNull(e);
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            // when the queue is full, the oldest element is dropped
            if (this.items[this.nextPutIndex] != null) {
                this.nextTakeIndex = this.inc(this.nextTakeIndex);
            }
            this.items[this.nextPutIndex] = e;

            this.nextPutIndex = this.inc(this.nextPutIndex);
            // Count is capped at the capacity because an overwrite replaces an element rather than
            // adding one.
            count = (items.length <= count) ? items.length : count + 1;
        } finally {
            lock.unlock();
        }
        return true;
    }

    @Override
    public E peek() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return (count == 0) ? null : (E) this.items[this.nextTakeIndex];
        } finally {
            lock.unlock();
        }
    }

    @Override
    public E poll() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            if (count == 0)
                return null;

            E item = (E) this.items[this.nextTakeIndex];
            // Clearing the slot lets offer treat it as free, and lets iterators detect the
            // removal.
            this.items[this.nextTakeIndex] = null;
            this.nextTakeIndex = this.inc(this.nextTakeIndex);
            count--;
            return item;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Caller must hold the lock. The head is cleared in place; any other index is filled by
     * shifting each following element back one slot until the put index, whose predecessor is
     * cleared and becomes the new put index.
     */
    void removeAt(int i) {
        final Object[] items = this.items;

        boolean removingHead = (i == nextTakeIndex);
        if (removingHead) {

            items[nextTakeIndex] = null;
            nextTakeIndex = inc(nextTakeIndex);
        } else {

            for (; ; ) {
                int nexti = inc(i);
                if (nexti != nextPutIndex) {
                    items[i] = items[nexti];
                    i = nexti;
                } else {
                    items[i] = null;
                    nextPutIndex = i;
                    break;
                }
            }
        }
        --count;
    }

    @Override
    public int size() {
        final ReentrantLock lock = this.lock;
        lock.lock();
        try {
            return this.count;
        } finally {
            lock.unlock();
        }
    }
}
