/*
 * Small helpers: dp-to-pixel conversion using the application's display density, and choice of the
 * camera activity based on the device's stored media capability results.
 */
package com.brirenix.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.brirenix.MyApplication;
import com.brirenix.activity.BabyCameraActivity_preview;
import com.brirenix.activity.BabyCameraActivity_recorder;
import com.brirenix.activity.FaceuCameraActivity;

public class UtilTool {

	public static int dipTopx(int dp) {
		float density = MyApplication.getInstance().getResources().getDisplayMetrics().density;
		// Adding 0.5 before the cast rounds positive values to the nearest pixel, e.g. 3dp at
		// density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dp * density + 0.5f);
	}

	/**
	 * 选择适合本机的拍摄页面：
	 * <ul>
	 * <li>本机的OpenGL转码已试过且失败(DeviceMediaCapsInfo 的 GLES 标记)：FaceuCameraActivity，
	 * SurfaceView 预览 + MediaRecorder，不用OpenGL；</li>
	 * <li>否则，API 16 及以上(有 MediaCodec)且编码器的 YUV420SP 顺序已检测为 NV12 或 NV21：
	 * BabyCameraActivity_preview，预览帧经 MediaCodec 编码；</li>
	 * <li>其余(低于 API 16，或顺序未检测完、不支持)：BabyCameraActivity_recorder，GL 预览 + MediaRecorder。</li>
	 * </ul>
	 */
	public static Intent getProperCameraActivityIntent(Context context) {
		Class<?> cls;
		// Only a recorded attempt that failed picks the non-GL page; when GL was never tried, or
		// worked, the choice falls through to the encoder checks.
		if (DeviceMediaCapsInfo.getGlesTriedFlag() && !DeviceMediaCapsInfo.getGlesTriedStatus()) {
			cls = FaceuCameraActivity.class;
		} else {
			int uvOrder = DeviceMediaCapsInfo.getYUV420SPUVOrder();
			// MediaCodec needs API 16, and the preview path is chosen only when the encoder's
			// chroma order is one of the two known layouts.
			if (Build.VERSION.SDK_INT >= 16 && (uvOrder == DeviceMediaCapsInfo.YUV420SP_UV_NV12
					|| uvOrder == DeviceMediaCapsInfo.YUV420SP_UV_NV21)) {
				cls = BabyCameraActivity_preview.class;
			} else {
				cls = BabyCameraActivity_recorder.class;
			}
		}
		return new Intent(context, cls);
	}
}
