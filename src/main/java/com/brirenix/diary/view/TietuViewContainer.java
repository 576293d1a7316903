/*
 * Holds the diary's sticker views. addTietuItem loads a bitmap, wraps it with its item in a
 * full-size TietuView, and wires delete to remove that view and tap to open a text dialog feeding
 * setText. dismissTietuOperate and getCoolInfoList act on every child.
 */
package com.brirenix.diary.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.dialog.DiaryEditDialog;
import com.brirenix.diary.TietuItem;
import com.brirenix.media.cool.bean.CoolTietuInfo;

import java.util.ArrayList;

public class TietuViewContainer extends RelativeLayout {

	public TietuViewContainer(Context context) {
		super(context);
	}

	public TietuViewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TietuViewContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void addTietuItem(TietuItem data, String path) {
		Bitmap bitmap = BitmapGetter.getLocalBitmap(path);
		// 添加删除回调
		final TietuView tietuView = new TietuView(getContext(), data);
		// An unusable bitmap is ignored by setImgBitmap, but the view is still added.
		tietuView.setImgBitmap(bitmap);
		tietuView.setOnDeleteCallback(new TietuView.OnDeleteCallback() {
			@Override
			public void onDelete() {
				removeView(tietuView);
			}
		});
		tietuView.setOnTapListener(new TietuView.OnTapListener() {
			@Override
			public void onTap() {
				// The dialog is prefilled with the current text; setText ignores an empty result.
				DialogUtil.getDiaryEditDialog(getContext(), 0, tietuView.getText(), "请输入气泡文字", new DiaryEditDialog.Callback() {
					@Override
					public void callback(String diary) {
						tietuView.setText(diary);
					}
				}, false).show();
			}
		});
		addView(tietuView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public boolean dismissTietuOperate() {
		boolean success = false;
		// Every child is cast to TietuView, so only those may be added; the loop never stops
		// early, so every child is hidden.
		for (int i = 0; i < getChildCount(); i++) {
			TietuView childView = (TietuView) getChildAt(i);
			if (childView.hideOperate()) {
				success = true;
			}
		}
		return success;
	}

	public ArrayList<CoolTietuInfo> getCoolInfoList() {
		int count = getChildCount();
		// Returns null, not an empty list, when there are no stickers.
		if (count <= 0) {
			return null;
		}
		ArrayList<CoolTietuInfo> list = new ArrayList<CoolTietuInfo>();
		for (int i = 0; i < count; i++) {
			TietuView tie = (TietuView) getChildAt(i);
			list.add(tie.getCoolInfo());
		}
		return list;
	}
}
