/*
 * A fixed ring of four pre-created objects passed between a producer and a consumer. The front is
 * the next slot to fill and the back is the oldest filled slot, while count holds the number of
 * filled slots. removeFront publishes the slot at head and removeBack frees the one at tail, and
 * each wraps at capacity.
 */
package com.selvirex.RayControl;

public final class ObjectPool {

    private final Object[] items;
    private final int capacity;
    private final PoolFactory factory;

    private int head;
    private int tail;
    private int count;


    public ObjectPool (PoolFactory factory) {

        this.factory = factory;
        this.items = new Object[4];
        for (int i = 0; i < 4; i++) {
            items[i] = factory.create();
        }

        this.capacity = 4;
        this.head = 0;
        this.tail = 0;
        this.count = 0;
    }

    /**
     * Recycles every slot through the factory and sets it to null, leaving head, tail and count as
     * they are. Later peeks return those null slots.
     */
    public final void releaseAll () {

        for (int i = 0; i < capacity; i++) {
            if (items[i] != null) {
                factory.recycle(items[i]);
                items[i] = null;
            }
        }
    }

    public final synchronized int size () {
        return count;
    }

    public final synchronized Object peekFront () {

        // Returns null once all four slots are filled, until removeBack frees one. For example,
        // from empty, removeFront moves head to 1 and count to 1, after which peekBack returns
        // items[0].
        return (count < capacity ? items[head] : null);
    }

    public final synchronized void removeFront () {

        if (count < capacity) {

            if (++head == capacity)
                head = 0;

            count++;
        }
    }

    public final synchronized Object peekBack () {
        return (count > 0 ? items[tail] : null);
    }

    public final synchronized void removeBack () {

        if (count > 0) {

            if (++tail == capacity)
                tail = 0;

            count--;
        }
    }
}
