/*
 * Counts main-screen opens and keeps the time of the first open in SharedPrefer, then shows a
 * rating prompt once at least ten opens and at least seven days have built up. The prompt is shown
 * at most twice in all. addMainOpenCount feeds the counters that showMainPraiseDialog reads and
 * resets. Accepting the prompt calls goMarket, which opens this package's market details page.
 */
package com.brirenix.dialog.specials;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.util.DateUtil;

public class PraiseInMarket {

	private static final String First_Open_Time = "main_first_open_time";

	private static final String OpenMainCount = "main_open_main_count";

	private static final String OpenPraiseCount = "main_open_praise_count";

	public static final String LockKey = "praise_lock_key";

	public static void showPraiseDilog(final Context context,
			DialogInterface.OnDismissListener onDismiss) {
		Dialog dlg = null;
		dlg = DialogUtil
				.getWXStringDialog(
						context,
						"好评",
						"如果你喜欢使用口袋宝宝，你介意花一点时间给它评分吗？不会超过一分钟。感谢您的支持！",
						"不，谢谢", "去好评",
						null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0,
									int arg1) {
								goMarket(context);
							}
						}, false);
		dlg.setOnDismissListener(onDismiss);
		dlg.show();
	}

	public static void goMarket(Context context) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri
					.parse("market://details?id=" + context.getPackageName()));
			context.startActivity(intent);

		} catch (Exception e) {
			DialogUtil.getWXStringDialog(context, "错误",
					"没有找到应用市场，好评无法完成", "确定", null, null, null, true)
					.show();
		}
	}

	public static void showMainPraiseDialog(final Context context) {
		// Only counts 0 and 1 pass this check, so once two prompts have been shown this method
		// does nothing.
		final int praiseCount = SharedPrefer.getInt(OpenPraiseCount, 0);
		if (praiseCount < 2) {
			int openCount = SharedPrefer.getInt(OpenMainCount, 0);
			if (openCount >= 10) {
				long firstOpentime = SharedPrefer.getLong(First_Open_Time, 0);
				if (DateUtil.getDateByTime(System.currentTimeMillis())
						- DateUtil.getDateByTime(firstOpentime) >= 7) {
					// Resetting both counters starts a new cycle, so a second prompt needs ten
					// more opens and seven more days counted from the next recorded open.
					SharedPrefer.setLong(First_Open_Time, 0l);
					SharedPrefer.setInt(OpenMainCount, 0);
					SharedPrefer.setInt(OpenPraiseCount, praiseCount + 1);
					showPraiseDilog(context, null);
				}
			}
		}
	}

	public static void addMainOpenCount() {
		SharedPrefer.setInt(OpenMainCount,
				SharedPrefer.getInt(OpenMainCount, 0) + 1);
		long firstOpentime = SharedPrefer.getLong(First_Open_Time, 0);
		// This is 0 before the first open and after each prompt, so it marks the first open of the
		// current cycle.
		if (firstOpentime <= 0) {
			SharedPrefer.setLong(First_Open_Time, System.currentTimeMillis());
		}
	}
}
