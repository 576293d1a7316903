/*
 * Tracks video view counts in memory. One map holds each photo's running total, while a list and a
 * second map collect the views added since the last send. addViewCount bumps both. sendViewCount
 * issues one request per pending id with its pending count and then empties the pending data.
 */
package com.brirenix.cache.memorycache;

import android.support.v4.util.LongSparseArray;

import com.brirenix.net.okhttp.eventbus.VideoViewSendEvent;

import java.util.ArrayList;

public class VideoViewCountCache {
    private static LongSparseArray<Integer> viewCountSparseArray = new LongSparseArray<>(100);
    private static ArrayList<Long> currentList = new ArrayList<>();
    private static LongSparseArray<Integer> currentArray = new LongSparseArray<>(100);

    public static void put(long photoId, int viewCount) {
        viewCountSparseArray.put(photoId, viewCount);
    }

    public static Integer get(long photoId) {
        return viewCountSparseArray.get(photoId);
    }

    public static Integer getCurrentCount(long photoId) {
        // Returns 0 rather than null when no views are pending for the id.
        return currentArray.get(photoId, 0);
    }

    public static void addViewCount(long photoId) {
        Integer count = viewCountSparseArray.get(photoId);
        viewCountSparseArray.put(photoId, count == null ? 1 : count + 1);

        // The list keeps each pending id once, in first-view order. For example, three views of id
        // 7 give one request with count 3.
        if(!currentList.contains(photoId)) {
            currentList.add(photoId);
        }
        Integer addedCount = currentArray.get(photoId);
        currentArray.put(photoId, addedCount == null ? 1 : addedCount + 1);
    }

    public static void sendViewCount() {
        if (currentList.size() > 0) {
            for (int i = 0, N = currentList.size(); i < N; i++) {
                long photoId = currentList.get(i);
                VideoViewSendEvent.request(photoId, currentArray.get(photoId));
            }

            currentList.clear();
            currentArray.clear();
        }
    }
}
