/*
 * Downloads a URL to a local path on an OkHttp background thread and reports the result as an
 * OkHttpDwonloadEvent on the default EventBus. A synchronized static list tracks URLs in flight,
 * so a second request for the same URL is ignored until the first one finishes. Data goes to a
 * randomly named temporary file in the target directory and is renamed to the final path only
 * after the whole stream is copied.
 */
package com.brirenix.net.okhttp.download;

import com.brirenix.net.okhttp.download.eventbus.OkHttpDwonloadEvent;
import com.brirenix.util.StringUtil;
import com.brirenix.util.FileUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * 使用OkHttp下载文件
 */
public class OkHttpDownloadManager {
	
	/**
	 * Each URL is added before its call is enqueued and removed in every callback path, on success
	 * or failure.
	 */
	private static final List<String> netUrlList = new LinkedList<String>();
	
	/**
	 * 开启后台任务下载指定文件
	 * @param netUrl
	 * @param localUrl
	 */
	public static void downFile(final String netUrl, final String localUrl) {
		// Empty arguments return silently, and no event is posted.
		if (StringUtil.isEmpty(netUrl) || StringUtil.isEmpty(localUrl)) {
			return;
		}
		
		// A duplicate request returns with no event of its own; only the pending download posts a
		// result.
		if (contains(netUrl)) {
			// 文件已经存在在下载队列中
			return;
		}
		
		addToList(netUrl);
		OkHttpClient mOkHttpClient = new OkHttpClient();
		Request request = new Request.Builder().url(netUrl).build();
		Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {
			
			@Override
			public void onFailure(Request request, IOException e) {
				// The URL is removed before the event is posted, so a listener that reacts to the
				// failure can request the same URL again.
				removeFromList(netUrl);
				postFailure(netUrl, localUrl);
			}
			
			@Override
			public void onResponse(Response response) throws IOException {
				InputStream in = null;
				FileOutputStream fos = null;
				String tempPath = null;
				boolean success = false;
				try {
					in = response.body().byteStream();
					// A non-success status is turned into an IOException, so the finally block
					// handles it like any failed read.
					if (!response.isSuccessful()) {
						throw new IOException("Unexpected code " + response.code());
					}
					File file = new File(localUrl);
					File dir = file.getParentFile();
					if (!dir.exists()) {
						dir.mkdirs();
					}
					
					// Writing under a temporary name keeps a partial download from appearing at
					// localUrl.
					tempPath = dir.getAbsolutePath() + File.separator + UUID.randomUUID().toString();
					fos = new FileOutputStream(tempPath);
					byte[] buffer = new byte[1024];
					int len = 0;
					while ((len = in.read(buffer)) != -1) {
						fos.write(buffer, 0, len);
					}
					in.close();
					fos.flush();
					fos.close();
					new File(tempPath).renameTo(file);
					// Set only after the copy and the rename step, so any IOException before this
					// point leaves success false.
					success = true;
					// 发送event
					OkHttpDwonloadEvent event = new OkHttpDwonloadEvent();
					event.netUrl = netUrl;
					event.localUrl = localUrl;
					// Progress is set only to 100 here; no intermediate progress events are
					// posted.
					event.progress = 100;
					event.success = true;
					EventBus.getDefault().post(event);
				} catch (IOException e) {
				} finally {
					FileUtil.closeQuietly(fos);
					FileUtil.closeQuietly(in);
					// Deletes the partial temporary file on failure; tempPath is still null if the
					// failure came before the file was named.
					if (!success && tempPath != null) {
						new File(tempPath).delete();
					}
					removeFromList(netUrl);
					// The failure event is posted after the URL has left the list, the same order
					// as in onFailure.
					if (!success) {
						postFailure(netUrl, localUrl);
					}
				}
			}
		});
	}
	
	/*
	 * 私有方法
	 */
	private static synchronized void addToList(final String netUrl) {
		netUrlList.add(netUrl);
	}
	
	private static synchronized void removeFromList(final String netUrl) {
		netUrlList.remove(netUrl);
	}
	
	private static synchronized boolean contains(final String netUrl) {
		return netUrlList.contains(netUrl);
	}
	
	private static void postFailure(final String netUrl, final String localUrl) {
		OkHttpDwonloadEvent event = new OkHttpDwonloadEvent();
		event.netUrl = netUrl;
		event.localUrl = localUrl;
		event.success = false;
		EventBus.getDefault().post(event);
	}
}
