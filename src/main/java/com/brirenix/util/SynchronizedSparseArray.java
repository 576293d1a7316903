/*
 * Overrides SparseArray operations so each runs synchronized on the instance, so single calls from
 * different threads do not interleave. Sequences such as size followed by keyAt still need the
 * caller to synchronize on the same array. Methods not overridden here, such as valueAt and
 * indexOfKey, keep SparseArray's unsynchronized behavior.
 */
package com.brirenix.util;

import android.util.SparseArray;

public class SynchronizedSparseArray<E> extends SparseArray<E> {
    @Override
    public synchronized E get(int key) {
        return super.get(key);
    }

    @Override
    public synchronized void put(int key, E value) {
        super.put(key, value);
    }

    @Override
    public synchronized void clear() {
        super.clear();
    }

    @Override
    public synchronized void remove(int key) {
        super.remove(key);
    }

    @Override
    public synchronized int size() {
        return super.size();
    }

    @Override
    public synchronized void removeAt(int index) {
        super.removeAt(index);
    }

    @Override
    public synchronized void delete(int key) {
        super.delete(key);
    }

    @Override
    public synchronized E get(int key, E valueIfKeyNotFound) {
        return super.get(key, valueIfKeyNotFound);
    }

    @Override
    public synchronized int keyAt(int index) {
        return super.keyAt(index);
    }

    @Override
    public synchronized void append(int key, E value) {
        super.append(key, value);
    }

    @Override
    public synchronized void removeAtRange(int index, int size) {
        super.removeAtRange(index, size);
    }

    @Override
    public synchronized void setValueAt(int index, E value) {
        super.setValueAt(index, value);
    }
}
