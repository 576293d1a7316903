/*
 * Copies one asset file to a filesystem path in 512-byte chunks, creating parent directories as
 * needed and returning false on any exception.
 */
package com.brirenix.util;

import android.content.res.AssetManager;
import android.util.Log;

import com.brirenix.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AssetFileUtil {

	/**
	 * 拷贝Asset里的某个文件，到某个地方
	 * @param filename 拷贝的asset文件名
	 * @param outfilename 拷贝到的路径
	 * @param isoverride 存在的时候是否覆盖
	 */
	public static boolean copyAssetFile(String filename, String outfilename, boolean isoverride) {
		boolean flag = true;
		InputStream in = null;
		OutputStream outs = null;
		try {
			AssetManager am = MyApplication.getInstance().getAssets();
			in = am.open(filename);
			File out = new File(outfilename);
			// The asset is opened before this check, so a missing asset returns false even when an
			// existing file would be kept.
			if (out.exists()) {
				if(isoverride){
					out.delete();
				}
				else{
					return flag;
				}
			}

			if (!out.getParentFile().exists()) {
				out.getParentFile().mkdirs();
			}

			// Checked again because delete may fail; the copy is then skipped and true is still
			// returned.
			if (!out.exists()) {
				outs = new FileOutputStream(out);
				int read = 0;
				byte[] buffer = new byte[512];
				while ((read = in.read(buffer)) != -1) {
					outs.write(buffer, 0, read);
				}
				in.close();
				outs.flush();
				outs.close();
			}
		} catch (Exception e) {
			Log.d("zxf", e.getMessage());
			flag = false;
		} finally {
			// Runs on every path, including the early return and any exception, so neither stream
			// is left open.
			FileUtil.closeQuietly(in);
			FileUtil.closeQuietly(outs);
		}
		return flag;
	}

}
