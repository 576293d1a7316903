/*
 * Parses the server's login reply into a Login held in a RequestResult, and clears local session
 * state on logout. Both logout paths reset the request header and in-memory caches through
 * clearLoginCache. unLogin is the full path: it stops uploads, wipes tables and preferences, and
 * keeps only the verification-code lock time. unLoginForCreateBaby removes a fixed set of account
 * and baby preference keys and leaves everything else in place.
 */
package com.brirenix.login;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.brirenix.MyApplication;
import com.brirenix.bean.Baby;
import com.brirenix.bean.Photo;
import com.brirenix.bean.RequestResult;
import com.brirenix.common.RescodeType;
import com.brirenix.db.BabyGrowthTable;
import com.brirenix.db.BabyTable;
import com.brirenix.db.BrireNixOpenHelper;
import com.brirenix.db.ChoicePhotoTable;
import com.brirenix.db.DataBase;
import com.brirenix.db.DiaryTable;
import com.brirenix.db.InviteCodeTable;
import com.brirenix.db.MessagesTable;
import com.brirenix.db.PhotoExtTable;
import com.brirenix.db.PhotoTable;
import com.brirenix.db.RelativesTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.net.okhttp.HttpHeader;
import com.brirenix.util.DateUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.relation.RelationUtil;
import com.solderio.service.UploadService;
import com.solderio.upload.UploadingDynamic;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Carries the outcome of a successful login. Because it is Serializable, it can be passed through
 * Java serialization.
 */
public class Login implements Serializable {
	public int uid;
	public String token;
	public boolean newUser;
	public int newJoinBabyId;

	public Login() {
	}

	public Login(int uid, String token, boolean newUser, int newJoinBabyId) {
		this.uid = uid;
		this.token = token;
		this.newUser = newUser;
		this.newJoinBabyId = newJoinBabyId;
	}

	/**
	 * Null, empty or unparseable input, or a success reply missing uid or token, yields rescode -3
	 * with obj left null.
	 */
	public static RequestResult parseString(String result) {
		RequestResult requestResult = new RequestResult();
		if (StringUtil.isEmpty(result)) {
			requestResult.rescode = RescodeType.ERROR_REQ;
		} else {
			try {
				JSONObject jo = new JSONObject(result);
				// A reply without rescode makes getInt throw, so it ends up as ERROR_REQ in the
				// catch below.
				requestResult.rescode = jo.getInt("rescode");
				// obj holds a Login only when rescode is 0. A missing newUser reads as false and a
				// missing newJoinBabyId as 0.
				if (requestResult.rescode == RescodeType.SUCCESS) {
					int uid = jo.getInt("uid");
					String token = jo.getString("token");
					boolean newUser = jo.optBoolean("newUser");
					int newJoinBabyId = jo.optInt("newJoinBabyId");
					Login login = new Login(uid, token, newUser, newJoinBabyId);

					requestResult.obj = login;
				}
			} catch (Exception e) {
				requestResult.rescode = RescodeType.ERROR_REQ;
			}
		}
		return requestResult;
	}

	/**
	 * 邀请码输错3次后的锁定时间，属于设备而不属于账号，退出登录后依然有效
	 */
	private static final String LOCK_VERIFY_CODE_TIME = "com.ralmeza.verifycode.lock_verify_code_time";

	/**
	 * 退出登录：中断上传，清空当前用户的数据库表、偏好设置(邀请码锁定时间除外)、请求头和内存缓存，
	 * 之后的登录读不到上一个用户的任何数据。在工作线程调用；调用者随后发送 destroy_all 广播并打开登录页。
	 */
	public static void unLogin() {
		// 中断正在进行的上传，清空上传队列(内存和各宝宝的队列文件)，下次登录需要重新选择上传
		Intent stopUpload = new Intent(MyApplication.getInstance(), UploadService.class);
		stopUpload.putExtra("upload_type", "com.ralmeza.brirenix.upload.action_stop_upload");
		MyApplication.getInstance().startService(stopUpload);
		// The baby list must be read before BabyTable.clearAll below. Otherwise the loop would
		// find no ids and the old queue files would survive.
		ArrayList<Baby> babies = BabyTable.getAllBabies();
		// The in-memory queue is emptied first, so each per-baby save writes an empty queue over
		// that baby's file.
		UploadingDynamic.clear();
		for (Baby baby : babies) {
			UploadingDynamic.saveUploadingDynamicToFile(baby.id);
		}

		// 用户的数据库表
		BabyTable.clearAll();
		PhotoTable.clearAll();
		RelativesTable.clearAll();
		InviteCodeTable.clearAll();
		MessagesTable.clearAll();
		DiaryTable.clearAll();
		BabyGrowthTable.clearAll();
		PhotoExtTable.clearAll();
		// Chosen-photo rows are deleted directly under the shared database lock. This keeps the
		// delete from interleaving with other code guarded by the same lock. The null where-clause
		// removes every row.
		synchronized (DataBase.lockObj) {
			SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
			db.delete(ChoicePhotoTable.TABLE_NAME, null, null);
			db.close();
		}

		// 偏好设置：uid、token、宝宝信息以及各宝宝的同步标记全部清除
		long lockTime = SharedPrefer.getLong(LOCK_VERIFY_CODE_TIME, 0);
		SharedPrefer.clear();
		if (lockTime != 0) {
			SharedPrefer.setLong(LOCK_VERIFY_CODE_TIME, lockTime);
		}

		clearLoginCache();
		Photo.clearCache();
		DateUtil.clearCache();
	}

	/**
	 * 创建宝宝页面(还没有宝宝)退出登录：只清除账号和宝宝的登录信息、请求头和内存缓存。
	 * 本地表、引导标记和邀请码锁定时间保留，重新登录后创建宝宝依然可用。
	 */
	public static void unLoginForCreateBaby() {
		// Only these keys are removed. Any other preference, such as guide flags or the lock time,
		// stays untouched.
		String[] keys = { SharedPrefer.UID, SharedPrefer.TOKEN, SharedPrefer.ACCESS_TOKEN,
				SharedPrefer.OPEN_ID, SharedPrefer.PLATFORM, SharedPrefer.BABY_ID,
				SharedPrefer.BABY_NAME, SharedPrefer.BABY_BIRTH, SharedPrefer.BABY_GENDER,
				SharedPrefer.BABY_NO, SharedPrefer.BABY_RELATIVES, SharedPrefer.Birth_Millis,
				SharedPrefer.Album_Cover, SharedPrefer.Album_Cover_Key };
		for (String key : keys) {
			SharedPrefer.remove(key);
		}
		clearLoginCache();
	}

	/**
	 * Shared by both logout paths and run after the preferences are changed. Resetting uid and
	 * token here means the next request cannot reuse the old account's header values.
	 */
	private static void clearLoginCache() {
		// 置空后请求头重新从偏好设置读取
		HttpHeader.setUid(null);
		HttpHeader.setToken(null);
		MyApplication.clearData();
		RelationUtil.clearData();
	}
}
