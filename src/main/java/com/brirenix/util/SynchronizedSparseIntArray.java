/*
 * Wraps SparseIntArray so each overridden call holds the instance lock. keyAt, indexOfKey and the
 * two-argument get are not overridden and do not take the lock. Iteration needs external
 * synchronization on the array.
 */
package com.brirenix.util;

import android.util.SparseIntArray;

public class SynchronizedSparseIntArray extends SparseIntArray {
    @Override
    public synchronized int get(int key) {
        return super.get(key);
    }

    @Override
    public synchronized void put(int key, int value) {
        super.put(key, value);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    public synchronized void delete(int key) {
        super.delete(key);
    }

    @Override
    public synchronized void removeAt(int index) {
        super.removeAt(index);
    }

    @Override
    public synchronized int valueAt(int index) {
        return super.valueAt(index);
    }

    @Override
    public synchronized int size() {
        return super.size();
    }

    @Override
    public synchronized void append(int key, int value) {
        super.append(key, value);
    }
}
