/*
 * Shows the total size of the cache files that MemoryUtil collects, and lets the user delete all
 * of them or keep about half. initData fills infoList on a worker thread, sorts it with
 * MemoryUtil.fileInfoComparator, sums the sizes into currentCache and posts the formatted total to
 * cacheTV. clearHalf and clearAll each run on their own thread, delete files and shrink infoList,
 * then post the new total. All three threads lock infoList, so a clear waits for a load in
 * progress, and the reverse.
 */
package com.brirenix.activity;

import android.os.Bundle;
import android.text.format.Formatter;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.memory.FileInfo;
import com.brirenix.memory.MemoryUtil;
import com.brirenix.util.FileUtil;
import com.ralmeza.brirenix.R;

import java.util.Collections;
import java.util.LinkedList;

public class ClearCacheActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout backLL; // 返回
    private TextView cacheTV; // 缓存量
    private Button clearHalfBtn; // 清理一半
    private Button clearAllBtn; // 清理所有
    /**
     * Shared by the loader and both clearing threads; each one touches it only while holding this
     * list's monitor.
     */
    private LinkedList<FileInfo> infoList = new LinkedList<FileInfo>();
    /**
     * Byte total of the files in infoList. It is written on worker threads and read on the UI
     * thread inside posted runnables.
     */
    private long currentCache;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.baby_activity_clear_cache);
        getViews();
        setViews();
        initData();
    }

    @Override
    protected void getViews() {
        backLL = (LinearLayout) findViewById(R.id.back_ll);
        cacheTV = (TextView) findViewById(R.id.cache_tv);
        clearHalfBtn = (Button) findViewById(R.id.clear_half_btn);
        clearAllBtn = (Button) findViewById(R.id.clear_all_btn);
    }

    @Override
    protected void setViews() {
        backLL.setOnClickListener(this);
        clearHalfBtn.setOnClickListener(this);
        clearAllBtn.setOnClickListener(this);
    }

    private void initData() {
        new Thread() {
            public void run() {
                // The lock covers the whole reload, so a clear started now sees either the old
                // list or the complete new one.
                synchronized (infoList) {
                try {
                    // Reset before reloading, so a reload started after a failed clear does not
                    // add to the old total.
                    currentCache = 0;
                    infoList.clear();
                    MemoryUtil.getRalmeZaFileList(ClearCacheActivity.this, infoList);
                    // The sort order decides which files clearHalf keeps, because it keeps a
                    // leading run of this list.
                    Collections.sort(infoList, MemoryUtil.fileInfoComparator);
                    for (int i = 0; i < infoList.size(); i++) {
                        currentCache += infoList.get(i).fileSize;
                    }
                } catch (Exception e) {
                }
                }
                // This is posted after the lock is released, and it runs even if loading threw, so
                // the text shows whatever total was summed (possibly 0).
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cacheTV.setText(Formatter.formatFileSize(ClearCacheActivity.this, currentCache));
                    }
                });
            };
        }.start();
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id to back, clear-half or clear-all.
        switch (v.getId()) {
        case R.id.back_ll:
            finish();
            break;
        case R.id.clear_half_btn:
            clearHalf();
            break;
        case R.id.clear_all_btn:
            clearAll();
            break;
        }
    }

    /**
     * Keeps the leading files whose running total stays strictly below half of currentCache and
     * deletes the rest. Example with sizes 10, 20, 30, 40 (total 100, half 50): 10 and 20 are kept
     * (running total 30), 30 would make 60, so it and 40 are deleted, and currentCache becomes 30.
     */
    private void clearHalf() {
        showProgressDial("正在清除缓存");
        clearHalfBtn.setClickable(false);
        clearAllBtn.setClickable(false);
        new Thread() {
            public void run() {
                synchronized (infoList) {
                try {
                    long cache = 0;
                    // Once set, isDelete never clears, so every file after the first one that does
                    // not fit is deleted, even a small one.
                    boolean isDelete = false;
                    for (int i = 0; i < infoList.size(); i++) {
                        FileInfo info = infoList.get(i);
                        if (!isDelete
                                && info.fileSize + cache < currentCache / 2) {
                            cache += info.fileSize;
                        } else {
                            isDelete = true;
                        }
                        if (isDelete) {
                            FileUtil.deleteFile(info.path);
                            // After remove(i) the next file shifts into index i, so i is
                            // decremented to avoid skipping it.
                            infoList.remove(i);
                            i--;
                        }
                    }
                    // cache now holds exactly the sizes of the files still in infoList.
                    currentCache = cache;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cacheTV.setText(Formatter.formatFileSize(
                                    ClearCacheActivity.this, currentCache));
                            dismissProgressDial();
                            clearHalfBtn.setClickable(true);
                            clearAllBtn.setClickable(true);
                        }
                    });
                } catch (Exception e) {
                    // On failure the controls are restored and the list is reloaded from disk. The
                    // new loader thread blocks on infoList until this thread leaves its
                    // synchronized block.
                    restoreControls();
                    initData();
                }
                }
            }
        }.start();
    }

    private void clearAll() {
        showProgressDial("正在清除缓存");
        clearHalfBtn.setClickable(false);
        clearAllBtn.setClickable(false);
        new Thread() {
            public void run() {
                synchronized (infoList) {
                try {
                    // The condition tests only the size. Because i is decremented after every
                    // removal, each pass reads index 0, so the head is deleted until the list is
                    // empty.
                    for (int i = 0; infoList.size() > 0; i++) {
                        FileInfo info = infoList.get(i);
                        FileUtil.deleteFile(info.path);
                        infoList.remove(i);
                        i--;
                    }
                    currentCache = 0;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cacheTV.setText(Formatter.formatFileSize(
                                    ClearCacheActivity.this, currentCache));
                            dismissProgressDial();
                        }
                    });
                } catch (Exception e) {
                    // Reloading rebuilds infoList and currentCache from whatever files survived
                    // the partial delete.
                    restoreControls();
                    initData();
                }
                }
            }
        }.start();
    }

    /**
     * Posted to the UI thread because it is called from worker threads, and views may only be
     * changed on the UI thread.
     */
    private void restoreControls() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissProgressDial();
                clearHalfBtn.setClickable(true);
                clearAllBtn.setClickable(true);
            }
        });
    }

}
