/*
 * Computes the MD5 digest of a file by streaming it through MessageDigest in fixed-size chunks and
 * returns it hex-encoded, or null on any failure.
 */
package com.brirenix.common;

import com.brirenix.util.CryptUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class FileMD5 {

	/**
	 * 文件内容的MD5，32位小写十六进制；分块读取，大文件(视频)不占内存。文件不存在或读取失败返回 null
	 */
	public static String getFileMD5String(String path) {
		InputStream in = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			in = new FileInputStream(path);
			// Only 8 KB is held at a time; the loop stops once read returns -1 at end of file.
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				digest.update(buffer, 0, len);
			}
			return CryptUtil.hex(digest.digest());
		} catch (Exception e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
