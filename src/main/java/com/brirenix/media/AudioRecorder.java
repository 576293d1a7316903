/*
 * Records microphone audio as AMR-NB segments and merges them into one file. beginRecord starts a
 * segment, pause stops and keeps it, and finishRecord pauses and then concatenates the segments.
 * Segment paths and the output path are derived from one base path, fixed when the first segment
 * starts. All state changes are synchronized on this object, while the recording flag is volatile
 * so isRecording can read it without the lock.
 */
package com.brirenix.media;

import android.media.MediaRecorder;

import com.brirenix.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * 语音日记和语音评论的录音：MediaRecorder 录 AMR_NB。暂停即结束当前一段，继续时录新的一段；
 * finishRecord 把各段接成 getTempAudioPath 一个文件(后面各段去掉重复的 "#!AMR\n" 文件头)。
 * 各方法可在不同线程调用(录音状态线程会调用 finishRecord)，因此都加了同步
 */
public class AudioRecorder {

	/**
	 * Length of the AMR file header, which every segment file starts with.
	 */
	private static final int AMR_HEADER_LENGTH = 6; // "#!AMR\n"

	private MediaRecorder mediaRecorder;
	private volatile boolean recording = false;
	/**
	 * Paths of the finished or current segments of one recording, in recording order.
	 */
	private ArrayList<String> segments = new ArrayList<String>();
	private String tempAudioPath;

	public AudioRecorder() {
	}

	/**
	 * 开始新录音，或在暂停后继续；失败(如没有录音权限)返回 false
	 */
	public synchronized boolean beginRecord() {
		// A second begin while recording is a no-op that reports success.
		if (recording) {
			return true;
		}
		// A fresh base path is taken only for a new recording; resumed segments keep the same base
		// path.
		if (segments.size() == 0) {
			tempAudioPath = FileUtil.getOutputVoicePath();
		}
		// Segments are numbered by count, e.g. base + "_0", then base + "_1" after a pause.
		String segmentPath = tempAudioPath + "_" + segments.size();
		try {
			mediaRecorder = createRecorder(segmentPath);
			mediaRecorder.start();
		} catch (Exception e) {
			// Any failure in setup or start releases the recorder and removes the partial file,
			// leaving segments unchanged.
			releaseRecorder();
			new File(segmentPath).delete();
			return false;
		}
		// Added only after start succeeded, so the last entry always belongs to the live recorder
		// that pause stops.
		segments.add(segmentPath);
		recording = true;
		return true;
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * 结束当前一段，之后 beginRecord 接着录
	 */
	public synchronized void pause() {
		if (!recording) {
			return;
		}
		// Cleared before stop so the flag is false even if stop throws.
		recording = false;
		try {
			mediaRecorder.stop();
		} catch (Exception e) {
			// 太短的一段没有数据，stop 会抛异常，丢弃这一段
			new File(segments.remove(segments.size() - 1)).delete();
		}
		releaseRecorder();
	}

	/**
	 * 结束录音，把各段合成 getTempAudioPath 的文件；下一次 beginRecord 开始新录音。
	 * 合成失败返回 false，各段文件保留不删
	 */
	public synchronized boolean finishRecord() {
		// Pausing first closes the live segment so its file is complete before merging.
		pause();
		// With no segments, nothing is written and tempAudioPath keeps its earlier value.
		if (segments.size() == 0) {
			return true;
		}
		OutputStream out = null;
		try {
			// The merged file uses the base path itself, overwriting any earlier file there.
			out = new FileOutputStream(tempAudioPath);
			byte[] buffer = new byte[4096];
			for (int i = 0; i < segments.size(); i++) {
				InputStream in = new FileInputStream(segments.get(i));
				try {
					if (i > 0) {
						// Later segments drop their header so the output has exactly one at the
						// start.
						in.skip(AMR_HEADER_LENGTH);
					}
					int len;
					while ((len = in.read(buffer)) > 0) {
						out.write(buffer, 0, len);
					}
				} finally {
					in.close();
				}
			}
			// Closing here lets a flush or close error reach the catch and count as failure; the
			// close in finally is then a repeat.
			out.close();
		} catch (Exception e) {
			// Clearing the list makes the next beginRecord start a new recording with a new base
			// path.
			segments.clear();
			return false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
		// Segment files are removed only after a successful merge.
		for (String segment : segments) {
			new File(segment).delete();
		}
		segments.clear();
		return true;
	}

	public String getTempAudioPath() {
		return tempAudioPath;
	}

	/**
	 * Frees the recorder without stopping it or touching the segment list.
	 */
	public synchronized void releaseAudioRecorder() {
		recording = false;
		releaseRecorder();
	}

	/**
	 * 打开并马上关闭一次麦克风，让系统在真正录音之前弹出录音权限的询问；录音中不做
	 */
	public synchronized void askAudioRecordPermission() {
		if (recording) {
			return;
		}
		// A throwaway path; the file is deleted in finally whether or not start succeeded.
		String path = FileUtil.getOutputVoicePath();
		MediaRecorder recorder = null;
		try {
			recorder = createRecorder(path);
			recorder.start();
			recorder.stop();
		} catch (Exception e) {
		} finally {
			if (recorder != null) {
				recorder.release();
			}
			new File(path).delete();
		}
	}

	/**
	 * MediaRecorder requires this order: source, output format, encoder, output file, then
	 * prepare; start is left to the caller.
	 */
	private static MediaRecorder createRecorder(String path) throws Exception {
		MediaRecorder recorder = new MediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setOutputFile(path);
		recorder.prepare();
		return recorder;
	}

	private void releaseRecorder() {
		if (mediaRecorder != null) {
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}
}
