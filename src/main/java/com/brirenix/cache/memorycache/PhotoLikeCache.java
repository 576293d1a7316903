/*
 * Keeps a process-wide in-memory map from photo id to a list of integers, shared by all callers
 * through static put and get.
 */
package com.brirenix.cache.memorycache;

import android.support.v4.util.LongSparseArray;

import java.util.ArrayList;

public class PhotoLikeCache {
    private static LongSparseArray<ArrayList<Integer>> niceSparseArray = new LongSparseArray<>(100);

    public static void put(long photoId, ArrayList<Integer> likeList){
        niceSparseArray.put(photoId, likeList);
    }

    public static ArrayList<Integer> get(long photoId){
        return niceSparseArray.get(photoId);
    }
}
