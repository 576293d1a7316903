/*
 * Renders one diary template label as text, through normal TextView drawing for horizontal labels
 * and, for vertical labels, by drawing each character itself in top-to-bottom columns. setLabel
 * must run before setCurrentText and setLineSpacing: it decodes the packed align field, applies
 * color and typeface, and stores the label whose direction later decides whether the text gets
 * Chinese numerals and whether line spacing becomes the column gap. onSizeChanged records the size
 * that onDraw uses to fit characters into columns. setContent makes both calls in that order.
 */
package com.brirenix.diary.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;

import com.brirenix.cache.sdcache.Storages;
import com.brirenix.diary.DiaryConfig;
import com.brirenix.diary.DiaryLabel;
import com.brirenix.diary.DiaryParserResult;
import com.brirenix.util.StringUtil;

import java.io.File;
import java.util.ArrayList;

public class DiaryTextView extends StickyTextView {

	public String currentText = "";// 普通的标签，要显示的文字内容
	private int horizonMargin = 0;// 竖排时列与列之间的间距，0代表自动计算
	private int height;// 竖向文字排列的时候，控件的高
	private int width;// 竖向文字排列的时候，控件的宽

	private DiaryLabel label;// 当前的标签类型

	private int horizonalValue;// 对齐方式的字段，
	private int verticalValue;// 对齐方式的字段，
	private int indentValue;// 是否自动缩进

	public DiaryTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DiaryTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DiaryTextView(Context context) {
		super(context);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		height = h;
		width = w;
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
	}

	public DiaryLabel getLabel() {
		return label;
	}

	/**
	 * The label is checked here, so setLabel must already have run for the value to become the
	 * column gap; for vertical labels mult is ignored and add is cut to whole pixels.
	 */
	@Override
	public void setLineSpacing(float add, float mult) {
		if (label != null && label.direction == DiaryLabel.DirectionVertical) {
			horizonMargin = (int) add;// 自定义的，只有竖排才能用
		} else {
			super.setLineSpacing(add, mult);// 系统的两个参数，add代表固定的距离，mult代表倍数
		}
	}

	/**
	 * 设置新的标签信息
	 */
	public void setLabel(DiaryLabel label) {
		this.label = label;
		// OR-ing in 0xff << 24 sets full alpha, so a template color stored as 0x336699 is drawn as
		// opaque 0xff336699.
		setTextColor(label.color | 0xff << 24);
		// label.align packs three fields: bits 0-1 horizontal, bits 2-3 vertical, bit 4 indent;
		// for example 0x16 gives horizontal 2, vertical 1 and indent 1.
		horizonalValue = label.align & 0x03;
		verticalValue = (label.align >> 2) & 0x03;
		indentValue = (label.align >> 4) & 0x01;
		int horizonGravity = getHorizonGravity(label, horizonalValue);
		int verticalGravity = getVerticalGravity(label, verticalValue);
		setGravity(horizonGravity | verticalGravity);

		// Fonts that are not built in are loaded from a file under Storages.diaryPath; a missing
		// file or a null typeface leaves the current typeface in place.
		if (!DiaryConfig.isInnerFont(label.fontFamily)) {
			String typefacePath = Storages.diaryPath + File.separator
					+ DiaryParserResult.getFontName(label.fontFamily);
			File typefaceFile = new File(typefacePath);
			if (typefaceFile.exists()) {
				Typeface typeface = Typeface.createFromFile(typefacePath);
				if (typeface != null) {
					setTypeface(typeface);
				}
			}
		} else {
			Typeface typeface = DiaryConfig.getInnerTypeface(getContext(),
					label.fontFamily);
			if (typeface != null) {
				setTypeface(typeface);
			}
		}
		setEllipsize(TextUtils.TruncateAt.END);
	}

	@Override
	public void setTextSize(float size) {
		super.setTextSize(size);
	}

	@Override
	public void setTextSize(int unit, float size) {
		super.setTextSize(unit, size);
	}

	/**
	 * 设置显示内容
	 */
	public void setCurrentText(String text) {

		// Two ideographic spaces form the indent; in vertical mode they fill the first two slots
		// of the first column.
		if (indentValue > 0) {
			currentText = "\u3000\u3000" + text;
		} else {
			currentText = text;
		}

		if (label != null && label.direction == DiaryLabel.DirectionVertical) {
			currentText = transferNum(currentText);
		}

		setText(currentText);
	}

	/**
	 * 设置标签和显示内容
	 */
	public void setContent(DiaryLabel label, String text) {
		setLabel(label);
		setCurrentText(text);
	}

	/**
	 * 根据对齐字段计算水平方向的Gravity
	 */
	private int getHorizonGravity(DiaryLabel label, int horizonalValue) {
		int alginment = Gravity.LEFT;
		switch (horizonalValue) {
		case 1:
			alginment = Gravity.LEFT;
			break;
		case 2:
			alginment = Gravity.CENTER_HORIZONTAL;
			break;
		case 3:
			alginment = Gravity.RIGHT;
			break;
		default:
			// Alignment 0 means unset: labels of type content keep the left default, every other
			// type is centered.
			if (!StringUtil.equal(label.type, "content")) {
				alginment = Gravity.CENTER_HORIZONTAL;
			}
			break;
		}
		return alginment;
	}

	/**
	 * 根据对齐字段计算竖直方向的Gravity
	 */
	private int getVerticalGravity(DiaryLabel label, int verticalValue) {
		int alginment = Gravity.TOP;
		switch (verticalValue) {
		case 1:
			alginment = Gravity.TOP;
			break;
		case 2:
			alginment = Gravity.CENTER_VERTICAL;
			break;
		case 3:
			alginment = Gravity.BOTTOM;
			break;
		default:
			if (!StringUtil.equal(label.type, "content")) {
				alginment = Gravity.CENTER_VERTICAL;
			}
			break;
		}
		return alginment;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (label == null || label.direction != DiaryLabel.DirectionVertical) {
			super.onDraw(canvas);
			return;
		}

		String text = getText().toString();

		float fontSize = getTextSize();

		// With a 30 px font each character slot is 36 px tall, and a column is 36 px wide plus any
		// gap from setLineSpacing.
		int verticalMargin = (int) (6 * fontSize / 5f);// 每个字占的高度
		int columnWidth = verticalMargin;// 每列占的宽度

		if (horizonMargin > 0) {
			columnWidth += horizonMargin;
		}

		int rows = height / verticalMargin;// 代表视图的行（高）

		if (rows <= 0) {
			rows = 1;
		}

		// One gap is added to the width before dividing because the last column needs no trailing
		// gap: width 200, font 30 and no custom gap give (6 + 200) / 36 = 5 columns.
		int columns = (int) (((horizonMargin > 0 ? horizonMargin
				: fontSize / 5.0f) + width) / columnWidth);// 代表视图的列（宽）

		int textRows = getRows(text, rows);

		int loopRow = 0;
		int loopColumn = 0;

		Paint paint = getPaint();
		for (int i = 0; i < text.length() && loopRow < columns; i++) {
			String singleValue = "" + text.charAt(i);

			// A newline closes the current column; a newline at the start or right after another
			// newline stands for a blank line and uses up a whole empty column.
			if (StringUtil.equal("\n", singleValue)) {
				// A column that just filled has already advanced loopRow.
				if (loopColumn > 0 || i == 0 || text.charAt(i - 1) == '\n') {
					loopRow++;
				}
				loopColumn = 0;
				continue;
			}

			int textWidth = (int) paint.measureText(singleValue);

			int x;
			if (horizonalValue == 3) {
				// Right alignment mirrors the layout: column 0 sits at the right edge and each
				// glyph is centered in a font-size-wide slot ending at width - loopRow *
				// columnWidth.
				x = (int) (width - loopRow * columnWidth - (textWidth + fontSize) / 2.0f);
			} else {
				x = (int) (loopRow * columnWidth + (fontSize - textWidth) / 2.0f);
			}

			int y = (int) (loopColumn * verticalMargin + fontSize);

			// When the text needs more columns than fit, the last three slots of the last visible
			// column show bullets to mark the overflow; with three or fewer slots per column that
			// whole column is bullets.
			if (loopRow == columns - 1 && textRows > columns
					&& loopColumn >= rows - 3) {
				canvas.drawText("•", x, y, paint);
			} else {
				canvas.drawText(singleValue, x, y, paint);
			}

			loopColumn++;
			if (loopColumn >= rows) {
				loopRow++;
				loopColumn = 0;
			}
		}
	}

	/**
	 * 求竖排时候总的列数
	 */
	private int getRows(String text, int rows) {
		// Sums, for each newline-separated segment, the columns it fills, rounding up: with 5
		// slots per column, a 7-character segment and a 2-character one need 2 + 1 = 3.
		String[] temp = text.split("\n");
		int result = 0;
		for (int i = 0; i < temp.length; i++) {
			String rowTemp = temp[i];
			int r = rowTemp.length() / rows;
			result += r;
			if (rowTemp.length() % rows > 0) {
				result++;
			}
		}
		return result;
	}

	/**
	 * 将文字中的数字转变为中文，两位数字按十位读法转换
	 */
	private String transferNum(String text) {
		StringBuilder resultBuilder = new StringBuilder("");
		ArrayList<Integer> temp = new ArrayList<Integer>();
		for (int i = 0; i <= text.length(); i++) {
			char value = i < text.length() ? text.charAt(i) : 0;
			boolean isNum = false;
			int num = value;
			if (num >= 48 && num <= 57) {
				isNum = true;
			}

			if (!isNum) {// 不是数字了
				if (temp.size() > 0) {// 前边有内容

					// Runs of exactly two digits are read as a number: 25 gives 二十五, 10 gives 十,
					// 15 gives 十五, 05 gives 五; other runs are spelled digit by digit, so 123 gives
					// 一二三.
					if (temp.size() == 2) {// 两位数字
						int first = temp.get(0);
						if (first >= 49) {
							if (first > 49) {
								resultBuilder.append(getNumText(first));
							}
							resultBuilder.append("十");
						}
						int second = temp.get(1);
						if (second >= 49) {
							resultBuilder.append(getNumText(second));
						}
					} else {// 一位数字或者两位以上
						for (int j = 0; j < temp.size(); j++) {
							resultBuilder.append(getNumText(temp.get(j)));
						}
					}
				}

				if (i < text.length()) {
					resultBuilder.append(value);
				}
				temp.clear();
			} else {// 是数字
				temp.add(num);
			}
		}
		return resultBuilder.toString();
	}

	/**
	 * 将数字字符转换为中文
	 */
	private String getNumText(Integer charNum) {
		// Maps a character code from '0' (48) to '9' (57) onto its Chinese digit; null or any
		// other code gives an empty string.
		String value;
		if (charNum == null) {
			return "";
		}
		switch (charNum) {
		case 48:
			value = "零";
			break;
		case 49:
			value = "一";
			break;
		case 50:
			value = "二";
			break;
		case 51:
			value = "三";
			break;
		case 52:
			value = "四";
			break;
		case 53:
			value = "五";
			break;
		case 54:
			value = "六";
			break;
		case 55:
			value = "七";
			break;
		case 56:
			value = "八";
			break;
		case 57:
			value = "九";
			break;
		default:
			value = "";
			break;
		}
		return value;
	}

}
