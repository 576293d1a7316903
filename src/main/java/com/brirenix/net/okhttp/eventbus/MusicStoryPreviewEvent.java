package com.brirenix.net.okhttp.eventbus;

import com.brirenix.MyApplication;
import com.brirenix.cache.sdcache.Storages;
import com.brirenix.musicstory.bean.MusicStoryData;
import com.brirenix.musicstory.bean.MusicStoryDataItem;
import com.brirenix.musicstory.bean.MusicTemplate;
import com.brirenix.net.RequestUtil;
import com.brirenix.net.okhttp.OkHttpBuilderFactory;
import com.brirenix.util.StringUtil;
import com.brirenix.util.FileUtil;
import com.squareup.okhttp.Call;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import de.greenrobot.event.EventBus;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class MusicStoryPreviewEvent {
	/**
	 * Id of the template this result belongs to; set on both success and failure.
	 */
	public String tplId;
	public String localPath;
	public String errorMsg;
	
	public static void request(final MusicTemplate musicTemplate, final MusicStoryData storyData) {
		// The ts value is the current time in milliseconds, so the URL changes from one call to
		// the next.
		String httpUrl = RequestUtil.SERVER_URL + "/api/diary/m_preview?" +
				"babyId=" + MyApplication.getBabyId() + 
				"&tplId=" + musicTemplate.templateId +
				"&ts=" + System.currentTimeMillis();
		OkHttpClient mOkHttpClient = new OkHttpClient();
		FormEncodingBuilder builder = new FormEncodingBuilder();
		builder.add("storyData", storyData.getPreviewStoryData());
		Request request = OkHttpBuilderFactory.made().url(httpUrl).post(builder.build()).build();
		final Call call = mOkHttpClient.newCall(request);
		call.enqueue(new Callback() {

			@Override
			public void onFailure(Request request, IOException e) {
				MusicStoryPreviewEvent event = new MusicStoryPreviewEvent();
				event.tplId = musicTemplate.templateId;
				event.errorMsg = "请求失败";
				EventBus.getDefault().post(event);
			}

			@Override
			public void onResponse(Response response) throws IOException {
				MusicStoryPreviewEvent event = new MusicStoryPreviewEvent();
				event.tplId = musicTemplate.templateId;
				// This runs on OkHttp's callback thread, so the file write happens off the
				// caller's thread. An empty or null result means a non-successful response or an
				// exception while saving.
				String localPath = getSavedLocalPath(response, storyData, musicTemplate);
				if (StringUtil.isEmpty(localPath)) {
					event.errorMsg = "请求失败";
					EventBus.getDefault().post(event);
				} else {
					event.localPath = "file://" + localPath;
					EventBus.getDefault().post(event);
				}
			}
			
		});
	}
	
	private static String getSavedLocalPath(Response response, MusicStoryData storyData, MusicTemplate template) {
		String saveFP = null;
		if (response == null) {
			return null;
		}
		BufferedReader reader = null;
		BufferedWriter writer = null;
		try {
			if (!response.isSuccessful()) {
				return null;
			}
			// The file is named local_<millis>.html, so a new file is written for each response.
			saveFP = Storages.MusicTempPath + File.separator + "local_" + System.currentTimeMillis() + ".html";
			File dirFile = new File(Storages.MusicTempPath);
			if (!dirFile.exists()) {
				dirFile.mkdirs();
			}
			InputStream inputStream = response.body().byteStream();
			reader = new BufferedReader(new InputStreamReader(inputStream));
			writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(saveFP), "UTF-8"));
			String line = null;
			// Lines are decoded with the platform default charset and re-encoded as UTF-8.
			// readLine drops line endings, so newLine writes a separator after every line,
			// including the last one.
			while ((line = reader.readLine()) != null) {
				line = getReplacedContent(line, storyData, template);
				writer.write(line);
				writer.newLine();
			}
			reader.close();
			writer.close();
		} catch (Exception e) {
			// Any exception makes the result null; a partly written file is left on disk.
			saveFP = null;
		} finally {
			FileUtil.closeQuietly(writer);
			FileUtil.closeQuietly(reader);
			// The finally block also runs after the non-successful early return inside the try, so
			// the body is closed in that case too.
			FileUtil.closeQuietly(response.body());
		}
		return saveFP;
	}
	
	private static String getReplacedContent(String line, MusicStoryData storyData, MusicTemplate musicTemplate) {
		// Lines without "{{" are returned unchanged, which skips all placeholder work.
		if (StringUtil.isEmpty(line) || storyData == null || !line.contains("{{")) {
			return line;
		}
		
		String retLine = line;
		
		int imgNum = 0;
		if (storyData != null && storyData.data != null) {
			imgNum = storyData.data.size();
		}
		// With no items, nothing is replaced, not even {{music_link}}. With two items, {{img_0}}
		// and {{img_1}} become file paths for the template's filters 0 and 1, with a null filter
		// when the template has fewer filters. {{img_2}} stays as it is.
		if (imgNum > 0) {
			MusicStoryDataItem item;
			for (int i = 0; i < imgNum; ++i) {
				item = storyData.data.get(i);
				if (line.contains("{{img_" + i + "}}")) {
					String lutCode = null;
					if (musicTemplate.filters != null && musicTemplate.filters.size() > i) {
						lutCode = musicTemplate.filters.get(i);
					}
					retLine = retLine.replace("{{img_" + i + "}}", item.getFilePath(lutCode));
				}
				if (retLine.contains("{{img_" + i + "_gauss}}")) {
					retLine = retLine.replace("{{img_" + i + "_gauss}}", item.getGaussString());
				}
			}
			if (storyData.musicInfo != null) {
				String localMusicPath = storyData.musicInfo.getLocalPath();
				if (!StringUtil.isEmpty(localMusicPath) && new File(localMusicPath).exists()) {
					// If the music has a local path whose file exists, the link becomes the URL's
					// last path segment one directory up, e.g. a URL ending in /song.mp3 gives
					// ../song.mp3. Otherwise the remote URL is used.
					retLine = retLine.replace("{{music_link}}", "../" + storyData.musicInfo.url.substring(storyData.musicInfo.url.lastIndexOf("/") + 1));
				} else {
					retLine = retLine.replace("{{music_link}}", storyData.musicInfo.url);
				}
			}
		}
		return retLine;
	}
	
}
