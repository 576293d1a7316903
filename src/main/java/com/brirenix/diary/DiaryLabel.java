/*
 * Describes one element of a diary template: its kind (name, author, address, content, photo, date
 * or age), placement box, text styling, format strings, optional child labels, rotation and line
 * limits. Besides plain data fields, it maps position flag values to indices and checks whether a
 * label's font file exists on disk. For that check it uses DiaryConfig to recognise built-in fonts
 * and DiaryParserResult to get the font file path.
 */
package com.brirenix.diary;

import com.brirenix.util.StringUtil;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

public class DiaryLabel implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * 横向
     */
    public static final int DirectionHorizon = 0;
    /**
     * 纵向
     */
    public static final int DirectionVertical = 1;
    
    /**
     * The position values are separate bits (1, 2, 16, 32), but transferSonPosition matches single
     * values only, so a combined value such as 17 maps to -1.
     */
    public static final int Position_Left = 1;
    public static final int Position_Right = 2;
    public static final int Position_Top = 16;
    public static final int Position_Bottom = 32;
    /**
     * 孩子姓名
     */
    public static final String TypeName = "name";
    /**
     * 日记作者，与服务端相对应
     */
    public static final String TypeAuthor = "author";
    /**
     * 地点
     */
    public static final String TypeAddr = "addr";
    /**
     * 日记内容
     */
    public static final String TypeContent = "content";
    /**
     * 照片，与服务端相对应
     */
    public static final String TypePhoto = "photo";
    /**
     * 日记日期，与服务端相对应
     */
    public static final String TypeDate = "date";
    /**
     * 宝宝年龄, 与服务端相对应
     */
    public static final String TypeAge = "age";
    
    /**
     * 标签类型 参考TypeXXX
     */
    public String type;
    /**
     * 左边距
     */
    public int x;
    /**
     * 上边距
     */
    public int y;
    /**
     * 最大宽度
     */
    public int width;
    /**
     * 最大高度
     */
    public int height;
    
    /**
     * 字体 ,字库名
     */
    public String fontFamily;
    
    /**
     * 字号
     */
    public int fontSize;
    
    /**
     * 字体颜色
     */
    public int color;
    
    /**
     * type为photo时，显示的placeHolder图片
     */
    public String phImage;
    
    public static final String LanguageUSA = "en_US";
    public static final String LanguageChina = "zh_CN";
    /**
     * Defaults to LanguageChina; the full constructor leaves it unchanged.
     */
    public String locale = LanguageChina;
    
    /**
     * Marker tokens of the form #type#, one for each text label type except addr.
     */
    public static final String FormatName = "#name#";
    public static final String FormatAuthor = "#author#";
    public static final String FormatAge = "#age#";
    public static final String FormatDate = "#date#";
    public static final String FormatContent = "#content#";
    
    /**
     * 透明度设置，范围：0~1
     */
    public float alpha;
    
    public String dateFormat;
    
    public String format;
    
    public int align;
    
    /**
     * 排列方向
     * 默认为0，横向，水平布局
     * 1 纵向
     */
    public int direction = DirectionHorizon;
    
    /**
     * 子标签列表，及是否为容器
     */
    public ArrayList<DiaryLabel> sonList;
    /**
     * Set on its own and not derived from sonList; a label with children stays non-container
     * unless this is set.
     */
    public boolean isContainer = false;
    
    /**
     *  sort num
     */
    public int sort = 0;
    
    /**
     * text stroke right size
     */
    public int sdRight = 0;
    
    /**
     * text stroke down size
     */
    public int sdDown = 0;
    
    /**
     * text stroke color
     */
    public int sdColor = 0;
    
    /**
     * angle set, 
     * 默认为0，无旋转
     */
    public float angle = 0;
    
    /**
     * if lines>0 then ,fixed it, maxline invalid
     */
    public int lines = 0;
    
    /**
     * if maxline <=0 , invalid
     */
    public int maxlines = 0;
    
    /**
     * 左右边距
     */
    public int leftmargin,rightMargin;
    
    /**
     * 行间距
     */
    public int lineSpace;
    
    /**
     * 上下边距
     */
    public int topMargin,bottomMargin;
    
    /**
     * 字体是否为加粗
     */
    public boolean bold = false;
    
    /**
     * Define the sonPosition means.
     * @param sonPosition Position_Left, Position_Right, Position_Top, Position_Bottom
     * @return 0 left, 1 right, 2 top, 3 bottom, otherwise -1
     */
    public static int transferSonPosition(int sonPosition) {
        // For example transferSonPosition(16) returns 2, and 0 falls through every case and
        // returns -1.
        int position = -1;
        switch (sonPosition) {
            case Position_Left:
                position = 0;
                break;
            case Position_Right:
                position = 1;
                break;
            case Position_Top:
                position = 2;
                break;
            case Position_Bottom:
                position = 3;
                break;
        }
        return position;
    }
    
    public DiaryLabel() {}
    
    /**
     * Sets thirteen fields; sonList, sort, stroke, angle, line, margin and bold fields keep their
     * declared defaults.
     */
    public DiaryLabel(String type, int x, int y, int width, int height, String fontFamily,
            int fontSize, int color, float alpha, String dateFormat, String format, int direction,
            int align) {
        super();
        this.type = type;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.fontFamily = fontFamily;
        this.fontSize = fontSize;
        this.color = color;
        this.alpha = alpha;
        this.dateFormat = dateFormat;
        this.format = format;
        this.direction = direction;
        this.align = align;
    }
    /**
       * 检测文字样式字库是否下载成功
       */
      public boolean fontLoadSuccess() {
    		// fontFamily未使用系统自带字库时，检查字库文件是否存在
    		if(!StringUtil.isEmpty(fontFamily) && !DiaryConfig.isInnerFont(fontFamily)) {
    			// Reached only for a non-empty, non-built-in font; if getFontPath returns an empty
    			// path the label still counts as loaded. A fontFamily of "system" returns true
    			// with no file check.
    			String fontFilePath = DiaryParserResult.getFontPath(fontFamily);
    			if(!StringUtil.isEmpty(fontFilePath)) {
    				File f = new File(fontFilePath);
    				if(!f.exists()) {
    					return false;
    				}
    			}
    		}
    		return true;
      }
}
