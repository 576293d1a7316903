/*
 * Pages are built by the adapter on demand, each from ExpressionData.keys. A face tap passes its
 * key to the callback and the delete cell calls onFaceDelete; taps before setCommentFaceCallback
 * do nothing. A bound guide view follows page changes through the page listener.
 */
package com.brirenix.comment;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brirenix.comment.expression.ExpressionData;
import com.brirenix.interfaces.ICommentFaceCallback;
import com.ralmeza.brirenix.R;

/**
 * Face picker of the comment bar. Each page is a grid of 3 rows by 7 cells: 20 faces from
 * ExpressionData.keys in order, then a delete cell. The last page shows the remaining faces
 * with empty cells before its delete cell.
 */
public class CommentFaceViewPager extends ViewPager {

	private static final int ROWS = 3;
	private static final int COLUMNS = 7;
	/**
	 * The last cell of a 21-cell page is for delete, leaving 20 for faces.
	 */
	private static final int FACES_PER_PAGE = ROWS * COLUMNS - 1;

	private ICommentFaceCallback commentFaceCallback;
	private CommentFaceGuideView guideView;

	public CommentFaceViewPager(Context context) {
		super(context);
		init();
	}

	public CommentFaceViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setCommentFaceCallback(ICommentFaceCallback callback) {
		this.commentFaceCallback = callback;
	}

	/**
	 * The guide view gets one dot per page and follows the current page.
	 */
	public void bindGuideView(CommentFaceGuideView guideView) {
		this.guideView = guideView;
		guideView.setCount(getPageCount());
		guideView.setCurrent(getCurrentItem());
	}

	/** 90 faces give 5 pages. */
	private static int getPageCount() {
		// Ceiling division: (90 + 19) / 20 = 5 pages, the last holding faces 81 to 90.
		return (ExpressionData.keys.length + FACES_PER_PAGE - 1) / FACES_PER_PAGE;
	}

	private void init() {
		setAdapter(new FacePagerAdapter());
		// A guide view bound later still gets the current page from bindGuideView.
		addOnPageChangeListener(new SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				if (guideView != null) {
					guideView.setCurrent(position);
				}
			}
		});
	}

	private View createPage(int page) {
		Context context = getContext();
		// 6 dp padding in pixels, taken from the screen density.
		int padding = (int) (6 * context.getResources().getDisplayMetrics().density);
		LinearLayout pageLL = new LinearLayout(context);
		pageLL.setOrientation(LinearLayout.VERTICAL);
		for (int row = 0; row < ROWS; row++) {
			LinearLayout rowLL = new LinearLayout(context);
			rowLL.setOrientation(LinearLayout.HORIZONTAL);
			for (int column = 0; column < COLUMNS; column++) {
				ImageView cell = new ImageView(context);
				cell.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				cell.setPadding(padding, padding, padding, padding);
				// Cells count row by row: row 2, column 6 gives 20, the delete cell.
				int cellIndex = row * COLUMNS + column;
				if (cellIndex == FACES_PER_PAGE) {
					cell.setImageResource(R.drawable.expression_face_delete);
					cell.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if (commentFaceCallback != null) {
								commentFaceCallback.onFaceDelete();
							}
						}
					});
				} else {
					// Page 4, cell 10 gives index 90, past the 90 keys, so that cell stays an
					// empty image without a listener.
					int keyIndex = page * FACES_PER_PAGE + cellIndex;
					if (keyIndex < ExpressionData.keys.length) {
						// Copied to a final local so the click listener keeps the key of its own
						// cell.
						final String key = ExpressionData.keys[keyIndex];
						cell.setImageResource(ExpressionData.getExpressionId(key));
						cell.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								if (commentFaceCallback != null) {
									commentFaceCallback.onFaceChoose(key);
								}
							}
						});
					}
				}
				// Width 0 with weight 1 gives the 7 cells equal width.
				rowLL.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			}
			// Height 0 with weight 1 splits the page height evenly among the 3 rows.
			pageLL.addView(rowLL, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		}
		return pageLL;
	}

	private class FacePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return getPageCount();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view itself is the key object returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Pages are not cached; each instantiation builds new views, and destroyItem removes
			// them.
			View page = createPage(position);
			container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}
	}
}
