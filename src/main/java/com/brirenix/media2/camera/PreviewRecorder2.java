/*
 * Process-wide singleton that records camera preview frames through a VideoEncodePipeline. open()
 * registers it as the preview listener and creates the pipeline. Frames are encoded only while
 * mInRecording is set, which resumeRecording does and pauseRecording undoes. close() detaches,
 * stops the pipeline and returns its output file path, while quit() detaches and quits the
 * pipeline without returning a path.
 */
package com.brirenix.media2.camera;

import android.hardware.Camera;
import android.util.Log;

import com.brirenix.camera.IPreviewFrameSource;

import java.util.concurrent.atomic.AtomicBoolean;

public class PreviewRecorder2 implements IPreviewFrameSource.FrameListener{
	private static final String TAG = "PreviewRecorder2";

	/**
	 * volatile makes the double-checked creation in getInstance publish a fully built instance to
	 * other threads.
	 */
	private static volatile PreviewRecorder2 me;

	private IPreviewFrameSource mPreviewSource;
	private VideoEncodePipeline mEncPipeline;
	private AtomicBoolean mInRecording = new AtomicBoolean(false);
	
	public static PreviewRecorder2 getInstance(){
		if(me==null){
			synchronized (PreviewRecorder2.class) {
				if(me==null)
					me = new PreviewRecorder2();
			}
		}
		return me;
	}

	@Override
	public void onFrameAvailable(byte[] data, Camera camera) {
		if(!mInRecording.get() || mEncPipeline == null)
			return;
		// Configured once, from the first recorded frame's preview size, as NV21.
		if(!mEncPipeline.checkVideoConfigured()){
			final Camera.Parameters params = camera.getParameters();
			final Camera.Size previewSize = params.getPreviewSize(); 
			Log.d("zxf", "Enc w:" + previewSize.width + ", h:" + previewSize.height);
			mEncPipeline.configureVideo(previewSize.width, previewSize.height, 
					"yuv420sp/nv21");
			
		}
		// Checked again because pauseRecording may clear the flag while the pipeline is being
		// configured.
		if(mInRecording.get())
			mEncPipeline.putFrame(data);
	}

	public void setPreviewSource(IPreviewFrameSource previewSource){
		mPreviewSource = previewSource;
	}

	public void open(){
		mPreviewSource.registerListener(this);
				
		if(mEncPipeline==null){
			mEncPipeline = new VideoEncodePipeline();
			mEncPipeline.start();
		}
	}
	
	public void setRotateDegree(int degree){
		if(mEncPipeline!=null)
			mEncPipeline.setRotateDegree(degree);
	}
	
	/**
	 * Requires open() first, since mEncPipeline is null before it and after close or quit.
	 */
	public void resumeRecording(){
		mInRecording.set(true);
		mEncPipeline.resumeRecording();
	}
	
	public void pauseRecording(){
		mInRecording.set(false);
		mEncPipeline.pauseRecording();
	}
	
	public String close(){
		mInRecording.set(false);
		if(mPreviewSource!=null){
			mPreviewSource.unregisterListener(this);
		}
		String outputVideo = null;
		if(mEncPipeline!=null){
			mEncPipeline.pauseRecording();
			mEncPipeline.stop();
			outputVideo = mEncPipeline.getDestFilePath();
			mEncPipeline = null;
		}
		return outputVideo;
	}
	
	public void quit(){
		mInRecording.set(false);
		mPreviewSource.unregisterListener(this);
		if(mEncPipeline!=null){
			mEncPipeline.pauseRecording();
			mEncPipeline.quit();
			mEncPipeline = null;
		}
	}
}
