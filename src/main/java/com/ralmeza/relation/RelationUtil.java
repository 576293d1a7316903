/*
 * Keeps static, synchronized caches of relationship data from the relatives and baby tables. They
 * hold each baby's relatives, the current baby's type, the logged-in user's relation per baby, and
 * display calls per user id, and each is filled lazily on first lookup. clearData empties them
 * when the underlying data changes. reinformMember builds an invite popup whose buttons share an
 * invite text by one of three channels or dismiss it.
 */
package com.ralmeza.relation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.View;

import com.brirenix.MyApplication;
import com.brirenix.bean.Baby;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.common.RelationType;
import com.brirenix.db.BabyTable;
import com.brirenix.db.RelativesTable;
import com.brirenix.popupwind.InvitePopupWindow_new;
import com.brirenix.share.SocialShareUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.util.SynchronizedSparseArray;
import com.brirenix.util.SynchronizedSparseIntArray;

import java.util.ArrayList;
import java.util.List;

public class RelationUtil {

	/**
	 * Only non-empty lists are stored, so a baby with no relatives is queried from the table again
	 * on every call.
	 */
	private static SparseArray<ArrayList<RelativeInfo>> babyRelativeMap = new SynchronizedSparseArray<ArrayList<RelativeInfo>>();
	/**
	 * Holds only the types 1 and 2; a result of 0 is never stored, so it is recomputed on the next
	 * call.
	 */
	private static SparseIntArray babyTypeMap = new SynchronizedSparseIntArray();
	private static SparseArray<RelativeInfo> babiesRelationMap = new SynchronizedSparseArray<RelativeInfo>();
	/** 将宝贝userId和call存储在这里 **/
	private static SparseArray<String> callMap = new SynchronizedSparseArray<String>();

	/**
	 * Never returns null: a table miss yields a new empty list that is not cached.
	 */
	public static ArrayList<RelativeInfo> getRelativeList(final int babyId) {

		ArrayList<RelativeInfo> relativeList = babyRelativeMap.get(babyId);
		if (relativeList == null || relativeList.size() <= 0) {
			relativeList = RelativesTable.getRelatives(babyId);
			if (relativeList != null && relativeList.size() > 0) {
				babyRelativeMap.put(babyId, relativeList);
			} else {
				relativeList = new ArrayList<RelativeInfo>();
			}
		}
		return relativeList;
	}

	/**
	 * 0未知，1内测版本，2普通宝贝
	 */
	public static int getCurrentBabyType() {
		int babyId = MyApplication.getBabyId();
		Integer typeInteger = babyTypeMap.get(babyId);
		int type = 0;
		if (typeInteger == null) {
			type = 0;
		} else {
			type = typeInteger.intValue();
		}
		// Computed when uncached. For example, a relationType of 7 for a user who did not create
		// the baby gives 2, and a creator or a type below 6 gives 1. If either record is missing,
		// 0 is returned and nothing is stored.
		if (type == 0) {
			// 正常宝贝还是内测版本
			int userId = MyApplication.getLoginUserId();
			RelativeInfo relativeInfo = RelativesTable.getRelativeInfo(userId,
					babyId);
			Baby baby = BabyTable.getBaby(babyId);
			if (relativeInfo != null && baby != null) {
				if (relativeInfo.relationType >= 6
						&& baby.creator != MyApplication.getLoginUserId()) {
					type = 2;
				} else {
					type = 1;
				}
				babyTypeMap.put(babyId, type);
			}
		}
		return type;
	}

	/**
	 * Returns null when the table has no relation for the logged-in user; a null is not cached, so
	 * later calls query again.
	 */
	public static RelativeInfo getRelativeInfo(int babyId) {
		RelativeInfo info = babiesRelationMap.get(babyId);
		if (info == null) {
			int userId = MyApplication.getLoginUserId();
			info = RelativesTable.getRelativeInfo(userId, babyId);
			if (info != null) {
				babiesRelationMap.put(babyId, info);
			}
		}
		return info;
	}

	public static void clearData() {
		babyRelativeMap.clear();
		babyTypeMap.clear();
		babiesRelationMap.clear();
		callMap.clear();
	}

	/**
	 * callMap is keyed by user id, not baby id, so no single baby's entries can be picked out and
	 * the whole map is cleared.
	 */
	public static void clearData(int babyId) {
		babyRelativeMap.remove(babyId);
		babyTypeMap.delete(babyId);
		callMap.clear();
	}

	/**
	 * 获取当前宝宝相对于userId的call
	 * 
	 * @param context
	 * @param userId
	 * @return 备注或关系名称
	 */
	public static String getName(Context context, int userId) {
		// Values are computed against the baby current at lookup time, so callMap must be cleared
		// when that baby or its relatives change.
		String mark = callMap.get(userId);
		if (StringUtil.isEmpty(mark)) {
			List<RelativeInfo> relativeList = RelationUtil
					.getRelativeList(MyApplication.getBabyId());
			if (relativeList != null) {
				for (int i = 0; i < relativeList.size(); i++) {
					RelativeInfo info = relativeList.get(i);
					if (userId == info.userId) {
						String remark = info.remark;
						int relationType = info.relationType;
						// A non-empty remark takes precedence over the name derived from the
						// relation type.
						if (!StringUtil.isEmpty(remark)) {
							mark = remark;
						} else {
							mark = RelationType.getRelation(relationType);
						}
						break;
					}
				}
			}
			// On a miss a refresh of the current baby is requested and a placeholder is returned
			// without caching, so a later call can find the refreshed entry.
			if (StringUtil.isEmpty(mark)) {
				// 如果没有找到，就刷新数据
				Baby.refreshBaby(context, MyApplication.getBabyId());
				mark = "（未知亲友）";
			} else {
				callMap.put(userId, mark);
			}
		}
		return mark;
	}

	/**
	 * 提醒
	 **/
	public static void reinformMember(final Activity context,
			RelativeInfo relation) {
		// The anonymous listeners below need a final reference, and the parameter itself is not
		// final.
		final RelativeInfo relation2 = relation;
		String babyName;
		babyName = MyApplication.getBabyName();
		final InvitePopupWindow_new popWind = new InvitePopupWindow_new(
				context, babyName + relation.remark, relation.remark,
				relation.userInfo.mobile);
		// Derived once from the relation type and shared by the qqInvate and weixinInvate
		// listeners; the SMS text uses the short link instead.
		final String downloadUrl = SocialShareUtil
				.getInviteDownloadUrl(relation.relationType);

		View.OnClickListener qqInvite = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SocialShareUtil.getInstance().qqInvate(
						context,
						downloadUrl,
						String.format(SocialShareUtil.getInviteContent(
								relation2.relationType, relation2.remark),
								downloadUrl));
			}
		};

		View.OnClickListener wxInvite = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SocialShareUtil.getInstance().weixinInvate(
						context,
						downloadUrl,
						String.format(SocialShareUtil.getInviteContent(
								relation2.relationType, relation2.remark),
								downloadUrl), null);
			}
		};

		View.OnClickListener smsInvite = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the messaging app addressed to the relative's mobile number, with the
				// invite text already in the body; it does not send anything itself.
				Uri smsToUri = Uri.parse("smsto:" + relation2.userInfo.mobile);
				Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
				intent.putExtra("sms_body", String.format(SocialShareUtil
						.getInviteContent(relation2.relationType,
								relation2.remark), SocialShareUtil
						.getShortLink()));
				context.startActivity(intent);
			}
		};

		View.OnClickListener back = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popWind.dismiss();
			}
		};

		// The order of the four listeners matches the popup's parameters, with the last one
		// closing the popup.
		popWind.setOnClickListener(qqInvite, wxInvite, smsInvite, back);
		// Shown over the activity's whole window, anchored to the bottom center.
		popWind.showAtLocation(context.getWindow().getDecorView(),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

}
