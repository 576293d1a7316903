/*
 * Builds the styled text of comment rows and hands out reusable views for them.
 * getCommentStringBuilder picks a one-name or reply layout, colours the names, then passes the
 * result to ExpressionUtil so face codes become images. Item views go through a static pool:
 * recycleCommentView moves a layout's children into it, and getCommentItemView takes the last one
 * back out, building a new CommentItemRL only when the pool is empty. Text sizes come from a
 * dimension resource read once into static fields, scaled by 1.5 when isOld is true for the
 * current baby.
 */
package com.brirenix.comment;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.comment.expression.ExpressionUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.view.CommentItemRL;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;

import java.util.ArrayList;

public class CommentUtil {
	
	private static int commentItemTextSize = 0;
	private static int commentItemTextVerticalPadding = 0;
	
	private static int mainContentBottomMargin = 0;
	
	
	/**
	 * An empty toName, as StringUtil.isEmpty judges it, gives "from：content"; otherwise the text
	 * is "from回复to：content". textSize sets the side in pixels of each face image, not the row's
	 * text size.
	 */
	public static SpannableStringBuilder getCommentStringBuilder(String fromName, String toName, String content, int status, int textSize) {
		String comment = fromName + "";
		if (StringUtil.isEmpty(toName)) {
			
			return  ExpressionUtil.getFaceCharSequence(getSingleCommentStringBuilder(comment, content, status), textSize);
		} else {
			return ExpressionUtil.getFaceCharSequence(getDoubleCommentStringBuilder(comment, toName, content, status), textSize);
		}
	}
	
	/**
	 * Status 1 gives the sending label and 2 the send-failed label; every other value, including
	 * 0, gives an empty string.
	 */
	public static String getCommentStateString(int status) {
		if (status == 1) {
			return "正在发送";
		} else if (status == 2) {
			return "发送失败";
		} else {
			return "";
		}
	}
	
	/**
	 * The colour span covers only the name, 0 to comment.length(), so the full-width colon and the
	 * content keep the view's own colour.
	 */
	private static SpannableStringBuilder getSingleCommentStringBuilder(String comment, String content, int status) {
		
		SpannableStringBuilder builder = new SpannableStringBuilder(comment + "：" + content);
		// ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色
		ForegroundColorSpan commentSpan = new ForegroundColorSpan(0xFF333333);
		builder.setSpan(commentSpan, 0, comment.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return builder;
	}

	private static SpannableStringBuilder getDoubleCommentStringBuilder(String fromName, String toName, String content, int status) {
		
		SpannableStringBuilder   builder   =   new   SpannableStringBuilder(fromName + "回复" + toName + "：" + content);
		// ForegroundColorSpan 为文字前景色，BackgroundColorSpan为文字背景色
		ForegroundColorSpan   fromSpan   =   new   ForegroundColorSpan(0xFF333333);
		builder.setSpan(fromSpan,   0,   fromName.length(),   Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ForegroundColorSpan   toSpan   =   new   ForegroundColorSpan(0xFF333333);
		// The reply marker is two characters, hence the +2. Example: fromName "Ann" and toName
		// "Bo" give "Ann回复Bo：…", with spans 0–3 and 5–7.
		builder.setSpan(toSpan,   fromName.length() + 2,   fromName.length() + toName.length() + 2,   Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return builder;
	}
	
	private static int getCommentItemTextSize(Context context) {
		// Zero means not loaded yet; the first call reads the dimension in pixels, and later calls
		// return the cached value whatever context they pass.
		if (commentItemTextSize <= 0) {
			commentItemTextSize = context.getResources().getDimensionPixelOffset(R.dimen.comment_item_text_size);
			
		}
		return commentItemTextSize;
	}
	
	public static int getMainContentBottomMargin(Context context) {
		if (mainContentBottomMargin <= 0) {
			mainContentBottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.main_content_margin_bottom);
			
		}
		return mainContentBottomMargin;
	}
	
	private static boolean isOld() {
		RelativeInfo info = RelationUtil.getRelativeInfo(MyApplication.getBabyId());
		// True only when a relative record exists for the current baby and its relationType is 2
		// to 5 inclusive; a missing record counts as false.
		return info == null ? false : info.relationType >= 2 && info.relationType <= 5;
	}
	
	private static ArrayList<TextView> viewList = new ArrayList<TextView>();
	
	/**
	 * A pooled TextView keeps the colour, line spacing and background it was built with, so only
	 * the text size is applied again.
	 */
	public static TextView getCommentView(Context context) {
		TextView view;
		if (viewList.size() > 0) {
			view = viewList.remove(viewList.size() - 1);
			float textSize = getCommentItemTextSize(context);
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, isOld() ? textSize * 1.5f : textSize);
		} else {
			view = new TextView(context);
			float textSize = getCommentItemTextSize(context);
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, isOld() ? textSize * 1.5f : textSize);
			view.setTextColor(0xFF999999);
			view.setLineSpacing(getCommentItemTextSize(context), 0.5f);
			view.setBackgroundResource(R.drawable.baby_comment_selector);
			
		}
		return view;
	}
	
	private static ArrayList<CommentItemRL> commentItemViewList = new ArrayList<CommentItemRL>();
	
	
	public static View getCommentItemView(Context context) {
		View view;
		// Pooled views belong to the context that created them, so views of another screen are dropped.
		if (commentItemViewList.size() > 0 && commentItemViewList.get(commentItemViewList.size() - 1).getContext() != context) {
			commentItemViewList.clear();
		}
		// The last pooled view is handed out first, and its size is set again because isOld may
		// have changed since it was recycled. Example: a 30 px size becomes 45 px for relationType
		// 3.
		if (commentItemViewList.size() > 0) {
			view = commentItemViewList.remove(commentItemViewList.size() - 1);
			float textSize = getCommentItemTextSize(context);
			((CommentItemRL)view).setTextSize(isOld() ? textSize * 1.5f : textSize);
		} else {
			view = new CommentItemRL(context);
			float textSize = getCommentItemTextSize(context);
			((CommentItemRL)view).setTextSize(isOld() ? textSize * 1.5f : textSize);
		}
		return view;
	}
	
	/**
	 * Every child is cast to CommentItemRL, so the layout must hold only such views.
	 * removeAllViews then detaches them, because a view still attached to a parent cannot be added
	 * to another one.
	 */
	public static void recycleCommentView(LinearLayout ll) {
		for (int i = 0; i < ll.getChildCount(); i++) {
			commentItemViewList.add((CommentItemRL)ll.getChildAt(i));
		}
		ll.removeAllViews();
	}
}
