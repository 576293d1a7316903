/*
 * Feeds camera preview frames into a VideoEncodePipeline. start() creates and starts the pipeline
 * before starting the worker thread, whose onStart registers the frame listener. stop() tears the
 * pipeline down first and then stops the worker, whose onStop unregisters the listener. pause and
 * resume only flip the ignore flag, so frames keep arriving but are dropped.
 */
package com.brirenix.media2.camera;

import android.hardware.Camera;

import com.brirenix.camera.IPreviewFrameSource;

import java.util.concurrent.atomic.AtomicBoolean;

public class PreviewRecorder extends MessageDriven{
	private static final String TAG = "PreviewRecorder";

	private IPreviewFrameSource mPreviewSource;
	private Object mLockObj = new Object();
	private VideoEncodePipeline mEncPipeline;
	
	/**
	 * Starts true, so frames that arrive before start() are dropped; it is checked on every
	 * callback.
	 */
	private AtomicBoolean mIgnorePreviewFrame = new AtomicBoolean(true);

	private IPreviewFrameSource.FrameListener mFrameListener = new IPreviewFrameSource.FrameListener() {
		@Override
		public void onFrameAvailable(final byte[] data, final Camera camera) {
			if(mIgnorePreviewFrame.get())
				return;
			final Camera.Parameters params = camera.getParameters();
			final Camera.Size previewSize = params.getPreviewSize(); 
			if(mEncPipeline!=null){
				// The pipeline is configured lazily from the first accepted frame's preview size,
				// with frames treated as NV21.
				if(!mEncPipeline.checkVideoConfigured()){
					mEncPipeline.configureVideo(previewSize.width, previewSize.height, 
						"yuv420sp/nv21");
				}
				mEncPipeline.putFrame(data);
			}
		}};

	public PreviewRecorder() {
		super();
	}

	public void setPreviewSource(IPreviewFrameSource previewSource){
		mPreviewSource = previewSource;
	}

	@Override
	public void start() {
		mIgnorePreviewFrame.set(false);
		if(mEncPipeline==null){
			mEncPipeline = new VideoEncodePipeline();
			mEncPipeline.start();
		}
		super.start();
	}
	
	public void pause(){
		mIgnorePreviewFrame.set(true);
	}
	
	public void resume(){
		mIgnorePreviewFrame.set(false);
	}

	@Override
	public void stop() {
		mIgnorePreviewFrame.set(true);
		if(mEncPipeline!=null){
			mEncPipeline.stop();
			mEncPipeline = null;
		}
		super.stop();
	}
	
	@Override
	protected void onStart() {
		mPreviewSource.registerListener(mFrameListener);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		mPreviewSource.unregisterListener(mFrameListener);
		super.onStop();
	}
}
