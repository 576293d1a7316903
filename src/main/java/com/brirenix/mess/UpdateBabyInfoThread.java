/*
 * Refreshes one baby's details from the server on a background thread. It snapshots the local
 * relatives first, requests the detail, and on success compares that snapshot with the relatives
 * table read afterwards to broadcast newly deleted relatives, then stores the refresh time. When
 * the baby is the app's current one, it also updates app state and preferences and posts two
 * change broadcasts through the Handler.
 */
package com.brirenix.mess;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.brirenix.MyApplication;
import com.brirenix.bean.Baby;
import com.brirenix.bean.BabyDetail;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.common.RescodeType;
import com.brirenix.db.BabyTable;
import com.brirenix.db.RelativesTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.net.RequestUtil;
import com.ralmeza.relation.RelationUtil;

import java.util.ArrayList;

/**
 * 更新宝宝信息的线程
 * 
 **/
public class UpdateBabyInfoThread extends Thread {

	private Handler handler;
	private RequestUtil requestUtil;
	private Context context;
	private int babyId;
	public volatile boolean isAlive = false;

	public UpdateBabyInfoThread(Context context, Handler handler, int babyId) {
		this.context = context;
		this.handler = handler;
		requestUtil = new RequestUtil();
		this.babyId = babyId;
		// isAlive reads true from construction, before start is called.
		this.isAlive = true;
	}

	public void interrupt() {
		super.interrupt();
		isAlive = false;
	}

	public void run() {
		super.run();
		isAlive = true;
		// The snapshot is taken before the request so that checkDeletedRelative has a prior state
		// to compare against.
		ArrayList<RelativeInfo> oldRelativeList = RelativesTable.getRelatives(babyId);
		BabyDetail babyDetail = requestUtil.getBabyDetail(babyId);
		// On a failed result code the method stops without touching preferences or sending
		// broadcasts.
		if (babyDetail.rescode != RescodeType.SUCCESS) {
			// 获取宝宝信息失败
			isAlive = false;
			return;
		}
		checkDeletedRelative(oldRelativeList);
		// 请求成功
		SharedPrefer.setLong("com.ralmeza.brirenix.babies.last_refresh_time" + babyId, System.currentTimeMillis());
		Baby baby = babyDetail.baby;
		if (MyApplication.getBabyId() == babyId) {
			// 只有当宝宝信息id为当前宝宝的时候，才需要对app进行相应的更新操作
			if (baby != null) {
				MyApplication.setBabyInfo(baby);
				SharedPrefer.setInt("babyNo", baby.babyno);
				SharedPrefer.setInt("babyGender", baby.gender);
				SharedPrefer.setString("albumCover", baby.albumCover);
				SharedPrefer.setString("albumCoverKey", baby.albumCoverKey);
				RelationUtil.clearData();
			}
		}
		if (MyApplication.getBabyId() == babyId && baby != null) {
			// 播出宝宝管理的广播
			handler.post(new Runnable() {
				@Override
				public void run() {
					context.sendBroadcast(new Intent("com.ralmeza.brirenix.babies.action_baby_info_change"));
					context.sendBroadcast(new Intent("com.ralmeza.brirenix.baby_action"));
				}
			});
		}
		isAlive = false;
	}

	/**
	 * 检测是否有亲友被删除
	 * 
	 * @param oldRelativeList
	 *            旧的亲友
	 */
	private void checkDeletedRelative(ArrayList<RelativeInfo> oldRelativeList) {
		RelativeInfo userRela = RelativesTable.getRelativeInfo(MyApplication.getLoginUserId(), babyId);
		Baby baby = BabyTable.getBaby(babyId);
		if (userRela == null || baby == null) {
			return;
		}
		// Only a user whose relationType is at most 1, or who created the baby, looks for
		// deletions.
		if (userRela.relationType <= 1 || baby.creator == userRela.userId) {
			// 家庭成员或者创建者，从服务器中对比出被删除的亲友
			ArrayList<RelativeInfo> relativeList = RelativesTable.getRelatives(babyId);
			for (RelativeInfo relaInfo : relativeList) {
				if (relaInfo.status != RelativeInfo.Status_Delete) {
					continue;
				}
				for (RelativeInfo oldRelaInfo : oldRelativeList) {
					// A relative now marked deleted whose snapshot entry was not deleted counts as
					// newly deleted; the inner loop stops at the first such match, and the
					// broadcast is sent directly from this worker thread.
					if (oldRelaInfo.userId == relaInfo.userId && oldRelaInfo.status != RelativeInfo.Status_Delete) {
						// 查到被删除的亲友(无论哪个身份，都可以发送删除被删除对象的广播)
						if(relaInfo.userId != userRela.userId){//不发送自己的删除方
							Intent intent = new Intent("com.ralmeza.brirenix.babies.action_relative_deleted");
							intent.putExtra("babyId", babyId);
							intent.putExtra("userId", relaInfo.userId);
							intent.putExtra("deletor", relaInfo.deletor);
							context.sendBroadcast(intent);
						}
						break;
					}
				}
			}
		}
	}

}
