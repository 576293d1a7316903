/*
 * Turns face codes in text into inline images and tells an editor how many characters one
 * backspace should remove. Both getFaceCharSequence overloads match ExpressionData.facePattern and
 * load the bitmap for each non-empty match. Each match is covered with a square ImageSpan of side
 * textSize pixels, and the characters themselves are left unchanged.
 */
package com.brirenix.comment.expression;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.brirenix.MyApplication;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.util.StringUtil;

import java.util.regex.Matcher;

public class ExpressionUtil {
	
	public static CharSequence getFaceCharSequence(String content, int textSize) {
		SpannableStringBuilder builder = new SpannableStringBuilder(
				content);
		Matcher matcher = ExpressionData.facePattern.matcher(content);

		while (matcher.find()) {
			String faceStr = matcher.group();
			if (!StringUtil.isEmpty(faceStr)) {

				Drawable drawable = new BitmapDrawable(
						BitmapGetter.getResourceBitmap(
								MyApplication.getInstance(),
								ExpressionData.getExpressionId(faceStr)));
				drawable.setBounds(0, 0, textSize, textSize);
				ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM);
				
				builder.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return builder;
	}
	
	/**
	 * Adds spans to the builder passed in and returns that same instance, aligned to the baseline.
	 * The String overload instead builds a new builder and aligns to the bottom.
	 */
	public static SpannableStringBuilder getFaceCharSequence(
			SpannableStringBuilder builder, int textSize) {
		String input = builder.toString();
		Matcher matcher = ExpressionData.facePattern.matcher(input);
		
		while (matcher.find()) {
			String faceStr = matcher.group();
			if (!StringUtil.isEmpty(faceStr)) {
				Drawable drawable = new BitmapDrawable(
						BitmapGetter.getResourceBitmap(
								MyApplication.getInstance(),
								ExpressionData.getExpressionId(faceStr)));

				drawable.setBounds(0, 0, textSize, textSize);
				ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
				builder.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				
			}
		}

		return builder;
	}
	
	/**
	 * Returns the length of the first key in ExpressionData.keys that str ends with, so a trailing
	 * face code is deleted whole. Otherwise it returns 1, or 0 for empty input. Key order decides
	 * the result when one key ends with another.
	 */
	public static int getDeleteLength(String str) {
		if (!StringUtil.isEmpty(str)) {
			int len = ExpressionData.keys.length;
			for (int i = 0; i < len; i++) {
				if (str.endsWith(ExpressionData.keys[i])) {
					return ExpressionData.keys[i].length();
				}
			}
			return 1;
		}
		return 0;
	}
}
