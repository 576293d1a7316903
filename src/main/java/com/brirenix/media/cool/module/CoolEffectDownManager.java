/*
 * Downloads one CoolEffect archive at a time through RandomFileDownManager and acts as its status
 * listener. When a download finishes, it unpacks the archive and reports to an
 * ICoolEffectDownListener. currentEffect is the shared state: downEffect switches it, and the
 * success and error callbacks read it and then clear it.
 */
package com.brirenix.media.cool.module;

import com.brirenix.file.download.RandomFileDownManager;
import com.brirenix.file.download.listener.OnDownloadStausListener;
import com.brirenix.media.cool.bean.CoolEffect;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;

import java.io.File;

public class CoolEffectDownManager implements OnDownloadStausListener {

    private CoolEffect currentEffect;
    private ICoolEffectDownListener callback;

    public interface ICoolEffectDownListener{
        public void onProgressMessage(String msg);
        public void onSuccess(CoolEffect effect);
        public void onError();
    }

    public void setCallback(ICoolEffectDownListener callback){
        this.callback = callback;
    }

    /**
     * 下载或者停止下一个效果
     */
    public void downEffect(CoolEffect effect){
        // Compares by reference, so asking for the same object again does nothing. A different
        // effect first stops the previous download, which is found by its URL.
        if(currentEffect != effect){
            stopDown();
            currentEffect = effect;
            startDown();
        }
    }

    /**
     * 停止当前正在下载的效果
     */
    public void stopDown(){
        if(currentEffect != null) {
            RandomFileDownManager.stopTask(currentEffect.resUrl);
        }
    }

    /**
     * 开启下载currentEffect
     */
    private void startDown() {
        // An effect with no resUrl is not downloaded, and no callback follows.
        if(currentEffect!=null && !StringUtil.isEmpty(currentEffect.resUrl)){
            RandomFileDownManager.downFile(currentEffect.resUrl, currentEffect.getFilePath(), this);
        }
    }

    @Override
    public void onError(String msg) {
        if(callback!=null){
            callback.onError();
        }
        currentEffect = null;
    }

    @Override
    public void onSuccess() {
        // Stays false unless the unzip and the success callback both finish. A missing file or any
        // exception then leads to exactly one onError.
        boolean unzipped = false;
        try {
            String filePath = currentEffect.getFilePath();
            File pendantFile = new File(filePath);
            if (pendantFile.exists()) {
                if(callback!=null){
                    callback.onProgressMessage("正在解压文件");
                }
                //解压文件
                FileUtil.unZip(filePath, currentEffect.getFileDir());
                if(callback!=null){
                    callback.onSuccess(currentEffect);
                }
                unzipped = true;
            }
        } catch (Exception e) {
        } finally {
            // Cleared even on failure, so a later downEffect with the same effect starts a new
            // download.
            currentEffect = null;
        }
        if(!unzipped && callback!=null){
            callback.onError();
        }
    }

    @Override
    public void onProgress(long now, long sum) {
        if(callback!=null){
            // Integer percent: now 512 of sum 2048 gives 25%. sum must be non-zero.
            callback.onProgressMessage("下载进度:"+(100*now/sum)+"%");
        }
    }
}
