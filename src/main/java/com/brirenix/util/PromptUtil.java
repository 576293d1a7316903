/*
 * Builds a one-time invite-family dialog when a baby's photo and video count crosses a new
 * threshold from promtList. The highest threshold reached is stored per baby id in SharedPrefer,
 * so each threshold prompts at most once. The dialog's second button opens InviteFamilyActivity.
 */
package com.brirenix.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.brirenix.MyApplication;
import com.brirenix.activity.InviteFamilyActivity;
import com.brirenix.db.RelativesTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.dialog.WXDialog;

public class PromptUtil {
	/**
	 * Must stay ascending: getPromtNumber stops at the first entry above the count.
	 */
	static int[] promtList = { 80, 150, 500, 1000, 1500, 2000, 2500, 3000,
			4000, 5000 };

	public static WXDialog getPromptWxDialog(Activity context, int currentCount) {

		WXDialog wxDialog = null;
		final int promtNumber = getPromtNumber(currentCount);
		// The key is suffixed with the baby id, so each baby keeps its own last-prompted
		// threshold; the default 0 means none yet.
		int lastPromtNumber = SharedPrefer.getInt(
				"com.ralmeza.brirenix.guide.next_prompt_count"
				+ MyApplication.getBabyId(), 0);
		// A count below 80 maps to 0, which never exceeds the stored value, so no dialog is built.
		if (lastPromtNumber < promtNumber) {
			// 只提示亲属数小于3人的宝宝
			if (RelativesTable.getExistRelatives(MyApplication.getBabyId()).size() <= 2) {
				// The threshold is saved before the dialog is built, so the same threshold is not
				// offered again even if the dialog is never shown.
				SharedPrefer.setInt(
						"com.ralmeza.brirenix.guide.next_prompt_count"
								+ MyApplication.getBabyId(), promtNumber);
				String title = null;
				String msg = null;
				// The title and message rotate between a few fixed texts according to which
				// threshold was crossed.
				switch (promtNumber) {
				case 80:
					title = "太棒了，宝宝照片视频已达到" + promtNumber
							+ "张";
					msg = "是时候邀请爷爷奶奶来看宝宝啦，好多老人都用上啦。";
					break;
				case 150:
					title = "太棒了，已经分享了 " + promtNumber
							+ "张宝宝照片视频了！";
					msg = "邀请外公外婆也来看宝宝吧，口袋宝宝老人最爱哦。";
					break;
				case 500:
					title = "太棒了，宝宝照片视频已达到" + promtNumber
							+ "张";
					msg = "是时候邀请爷爷奶奶来看宝宝啦，好多老人都用上啦。";
					break;
				case 1000:
					title = "太棒了，已经分享了 " + promtNumber
							+ "张宝宝照片视频了！";
					msg = "邀请外公外婆也来看宝宝吧，口袋宝宝老人最爱哦。";
					break;
				case 1500:
					title = "太棒了，宝宝照片视频已达到" + promtNumber
							+ "张";
					msg = "是时候邀请爷爷奶奶来看宝宝啦，好多老人都用上啦。";
					break;
				case 2000:
					title = "太棒了，宝宝照片视频已达到" + promtNumber
							+ "张";
					msg = "为宝宝创建一个完整的成长相集吧，邀请家人上传他们手机里的宝宝照片视频。";
					break;
				case 2500:
					title = "太棒了，已经分享了 " + promtNumber
							+ "张宝宝照片视频了！";
					msg = "邀请外公外婆也来看宝宝吧，口袋宝宝老人最爱哦。";
					break;
				case 3000:
					title = "太棒了，宝宝照片视频已达到" + promtNumber
							+ "张";
					msg = "是时候邀请爷爷奶奶来看宝宝啦，好多老人都用上啦。";
					break;
				case 4000:
					title = "太棒了，宝宝照片视频已达到" + promtNumber
							+ "张";
					msg = "为宝宝创建一个完整的成长相集吧，邀请家人上传他们手机里的宝宝照片视频。";
					break;
				case 5000:
					title = "太棒了，已经分享了 " + promtNumber
							+ "张宝宝照片视频了！";
					msg = "邀请外公外婆也来看宝宝吧，口袋宝宝老人最爱哦。";
					break;
				default:
					break;
				}
				if (!StringUtil.isEmpty(title) && !StringUtil.isEmpty(title)) {
					wxDialog = DialogUtil
							.getWXStringDialog(
									context,
									title,
									msg,
									"下次提醒",
									"一键邀请全家",
									null,
									new DialogInterface.OnClickListener() {

										// Tapping the invite button starts InviteFamilyActivity
										// from the passed Activity.
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(context,
													InviteFamilyActivity.class);
											context.startActivity(intent);
										}
									}, false);
				}
			}
		}

		return wxDialog;

	}

	/**
	 * Returns the largest threshold not above currentNum, or 0. Examples: 1200 gives 1000, 79
	 * gives 0, and 9000 gives 5000.
	 */
	public static int getPromtNumber(int currentNum) {
		int promtNumber = 0;
		for (int i = 0; i < promtList.length; i++) {
			int num = promtList[i];
			if (currentNum >= num) {
				promtNumber = num;
			} else {
				break;
			}
		}
		return promtNumber;
	}

}
