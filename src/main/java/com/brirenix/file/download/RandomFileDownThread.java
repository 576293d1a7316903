/*
 * Downloads one URL into a file on its own thread, resuming from a "_temp" file and renaming it to
 * the target only after a complete, uncancelled read. The manager's OnFinishCallback runs when run
 * ends, whatever the outcome. The listener receives progress in percent, success, or an error
 * message. cancel and removeCallback are called from other threads; isContinue is volatile and is
 * checked before connecting, before writing and on every read.
 */
package com.brirenix.file.download;

import com.brirenix.file.download.listener.OnDownloadStausListener;
import com.brirenix.file.download.listener.OnFinishCallback;
import com.brirenix.log.LogUtil;
import com.brirenix.net.NetworkUtil;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class RandomFileDownThread extends Thread{

	private volatile boolean isContinue = true;
	private String netUrl;
	private String filePath;
	private long totalLength;
	private OnDownloadStausListener listener;
	private OnFinishCallback finishCallback;
	
	public RandomFileDownThread(String netUrl,String filePath,OnFinishCallback finishCallback){
		// Backslashes are stripped from the URL; a null or empty URL becomes "", which later
		// reports an error.
		this.netUrl = StringUtil.isEmpty(netUrl) ? "" : netUrl.replace("\\", "");
		this.filePath = filePath;
		this.finishCallback = finishCallback;
	}
	
	public void setListener(OnDownloadStausListener listener){
		this.listener = listener;
	}
	
	public void cancel(){
		// Clearing the listener as well silences later progress, success and error reports.
		isContinue = false;
		this.listener = null;
	}
	
	public void removeCallback(){
		this.listener = null;
	}
	
	@Override
	public void run() {
		super.run();
		try{
			downRandomFile();
			return;
		}catch(Exception e){
			return;
		}finally{
			// Runs after every outcome, including early returns and an already existing file, so
			// the manager gets its chance to drop the entry.
			if(finishCallback != null){
				finishCallback.onFinish(netUrl);
			}
		}
	}

	private void downRandomFile(){
		boolean isFinish = false;
		String tempPath = filePath + "_temp";
		if(isContinue){
			if(StringUtil.isEmpty(filePath)){
				if(listener!= null){
					listener.onError("下载路径为空");
				}
			}else if(StringUtil.isEmpty(netUrl)){
				if(listener!= null){
					listener.onError("下载路径为空");
				}
			}else if(new File(filePath).exists()){
				if(listener!= null){
					listener.onSuccess();
				}
			}else{
				int netType = NetworkUtil.getConnectType();
				// Connect types 0 and 1 fall through to the not-connected error below; any other
				// type proceeds.
				if(netType != 0 && netType != 1){
					int currentProgress = 0;
					long currentTime = 0;
		    		RandomAccessFile raf = null;
		    		InputStream input = null;
					try {
						File parent = new File(filePath).getParentFile();
					    if(!parent.exists()){
					    	parent.mkdirs();
					    }
						long position = 0;
						File temp = new File(tempPath);
						if(temp.exists()){
							// Resumes 128 bytes before the end of the partial file, fetching those
							// bytes again and overwriting them: a 1000-byte temp file requests
							// "bytes=872-".
							position = Math.max(0, temp.length()-128);
						}
						if(isContinue){
							if(listener!= null){
								listener.onProgress(0, 100);
							}
						}else{
							return;
						}
						HttpURLConnection urlConnection = (HttpURLConnection) new URL(netUrl).openConnection();
						urlConnection.setConnectTimeout(2000);
						urlConnection.setRequestProperty("Range", "bytes="+position+"-");
						input = urlConnection.getInputStream();
						// A 200 instead of 206 means the server sent the whole file, so writing
						// restarts at offset 0.
						if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK){
							position = 0;
						}
						// The total is the remaining length plus the offset: 872 + 4000 = 4872,
						// giving a starting progress of 872*100/4872 = 17.
						totalLength = urlConnection.getContentLength()+position;
						currentProgress = (int) (position*100/totalLength);
						currentTime = System.currentTimeMillis();
						if(isContinue){
							if(listener!= null){
								listener.onProgress(currentProgress, 100);
							}
						}else{
							return;
						}
						// "rwd" writes each chunk's content synchronously to storage, and the seek
						// places writing at the resume offset.
						raf = new RandomAccessFile(tempPath, "rwd");
						raf.seek(position);
						byte[] buffer = new byte[4096];
						int length;
						while(isContinue && (length = input.read(buffer)) != -1){
							raf.write(buffer, 0, length);
							position += length;
							if(listener!= null){
								long _currentTime = System.currentTimeMillis();
								// Progress is reported at most once per 50 ms, and only when the
								// whole percent changes.
								if(_currentTime-currentTime>50){
									int tempProgress = (int) (position*100/totalLength);
									if(tempProgress != currentProgress){
										currentProgress = tempProgress;
										listener.onProgress(currentProgress, 100);
										currentTime = _currentTime;
									}
								}
							}
						}
						// A cancel stops the loop early and leaves the temp file in place for a
						// later resume, with no success report.
						if(isContinue){
							isFinish = true;
						}
					} catch (Exception e) {
						if(listener!= null){
							// A failed connection or write keeps the temp file, so the next
							// attempt resumes from it.
							listener.onError("下载失败");
						}
						LogUtil.log("断点续传下载", "下载失败 url:"+netUrl+",cause:"+e.toString());
					}finally{
						try {
							if(raf!= null){
								raf.close();
							}
							if(input != null){
								input.close();
							}
						} catch (IOException e) { }
						// Only a full read reaches here; any existing target is deleted before the
						// temp file is renamed onto its path.
						if(isFinish){
							try {
								File _temp = new File(tempPath);
								File target = new File(filePath);
								if(target.exists()){
									target.delete();
								}
								_temp.renameTo(target);
								if(listener!= null){
									listener.onSuccess();
								}
							} catch (Exception e) { }
					    }
					}
				}else{
					if(listener!= null){
						listener.onError("网络未连接，下载失败！");
					}
				}
			}
		}
	}
	
}
