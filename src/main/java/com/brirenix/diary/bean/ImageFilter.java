/*
 * Describes the photo filters offered in the diary: each ImageFilter holds a thumbnail resource, a
 * strength value, a type constant, a display label and the name it was built from. Static
 * factories turn name strings, or fixed presets, into these descriptors. getFilter(Context) then
 * turns the type into a new GPUImage filter instance. getFilterBitmap chains the two: it resolves
 * a name, builds the GPU filter, applies the stored degree through FilterUtil's adjuster, and
 * renders the result off-screen with GPUImage.
 */
package com.brirenix.diary.bean;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.brirenix.MyApplication;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.view.process.filter.FilterUtil;
import com.brirenix.view.process.filter.exFilters.FaceBeautifyFilter;
import com.brirenix.view.process.filter.exFilters.GPUImageDissolveBlendFilter;
import com.brirenix.view.process.filter.exFilters.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToonFilter;
import com.brirenix.view.process.filter.exFilters.GPUImageTwoInputFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageVignetteFilter;
import com.brirenix.view.process.filter.exFilters.IF1977Filter;
import com.brirenix.view.process.filter.exFilters.IFAmaroFilter;
import com.brirenix.view.process.filter.exFilters.IFBrannanFilter;
import com.brirenix.view.process.filter.exFilters.IFEarlybirdFilter;
import com.brirenix.view.process.filter.exFilters.IFHefeFilter;
import com.brirenix.view.process.filter.exFilters.IFNashvilleFilter;
import com.brirenix.view.process.filter.exFilters.IFSutroFilter;
import com.brirenix.view.process.filter.exFilters.IFValenciaFilter;
import com.brirenix.view.process.filter.exFilters.IFWaldenFilter;
import com.brirenix.view.process.filter.exFilters.IFXprollFilter;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;
import java.util.List;

public class ImageFilter {

    /**
     * TYPE_NULL has no branch in getFilter(Context), so it yields no GPU filter and
     * getFilterBitmap returns null for it.
     */
    public static final int TYPE_NULL = 0;
    public static final int TYPE_LIUNIAN = 1;
    public static final int TYPE_DANYA = 2;
    public static final int TYPE_YISHANG = 3;
    public static final int TYPE_YOUGE = 4;
    public static final int TYPE_CHUANGXIN = 5;
    public static final int TYPE_HEIBAI = 6;
    public static final int TYPE_SENXI = 7;
    public static final int TYPE_MODERN = 8;
    public static final int TYPE_YOUYA = 9;
    public static final int TYPE_RIXI = 10;
    public static final int TYPE_XINCHAO = 11;
    public static final int TYPE_MANHUA = 12;
    public static final int TYPE_FUDIAO = 13;
    public static final int TYPE_GUANGYING = 14;
    public static final int TYPE_PIAOXUE = 15;
    public static final int TYPE_WENNUAN = 16;
    public static final int TYPE_YEJING = 17;
    public static final int TYPE_HUABAN = 18;
    public static final int TYPE_CAIHONG = 19;

    /**
     * The five beauty types map to FaceBeautifyFilter levels 1 to 5, which is the type value minus
     * 19.
     */
    public static final int TYPE_MEIYAN_1 = 20;
    public static final int TYPE_MEIYAN_2 = 21;
    public static final int TYPE_MEIYAN_3 = 22;
    public static final int TYPE_MEIYAN_4 = 23;
    public static final int TYPE_MEIYAN_5 = 24;

    /**
     * Drawable used as the filter's preview thumbnail.
     */
    private int resId;
    /**
     * Strength handed to FilterUtil.FilterAdjuster.adjust in getFilterBitmap; every factory here
     * starts it at 50.
     */
    private int degree;
    /**
     * One of the TYPE_ constants; it selects the GPU filter in getFilter(Context).
     */
    private int filterType;
    /**
     * Label shown to the user, separate from filterName, which is the lookup key.
     */
    private String text;
    private String filterName;

    public String getFilterName() {
        return filterName;
    }

    public ImageFilter(int resId, int degree, int filterType, String text, String filterName) {
        super();
        this.resId = resId;
        this.degree = degree;
        this.filterType = filterType;
        this.text = text;
        this.filterName = filterName;
    }

    public int getResId() {
        return resId;
    }

    public int getDegree() {
        return degree;
    }

    public int getFilterType() {
        return filterType;
    }

    public String getText() {
        return text;
    }

    /**
     * Only the degree can change after construction; getFilterBitmap reads it from the descriptor
     * it builds fresh, so values set here affect only callers that use this instance.
     */
    public void setDegree(int degree) {
        this.degree = degree;
    }

    /**
     * Builds a new filter object on every call and never reuses or caches one; types with no
     * branch, TYPE_NULL included, return null.
     */
    public GPUImageFilter getFilter(Context context) {
        GPUImageFilter rtnFilter = null;
        if (filterType == TYPE_LIUNIAN) {
            rtnFilter = new IFAmaroFilter(context);
        } else if (filterType == TYPE_DANYA) {
            rtnFilter = new IFBrannanFilter(context);
        } else if (filterType == TYPE_YISHANG) {
            rtnFilter = new IFEarlybirdFilter(context);
        } else if (filterType == TYPE_YOUGE) {
            rtnFilter = new IFHefeFilter(context);
        } else if (filterType == TYPE_CHUANGXIN) {
            rtnFilter = new IF1977Filter(context);
        } else if (filterType == TYPE_HEIBAI) {
            rtnFilter = new GPUImageSaturationFilter();
        } else if (filterType == TYPE_SENXI) {
            rtnFilter = new IFNashvilleFilter(context);
        } else if (filterType == TYPE_MODERN) {
            rtnFilter = new IFSutroFilter(context);
        } else if (filterType == TYPE_YOUYA) {
            rtnFilter = new IFValenciaFilter(context);
        } else if (filterType == TYPE_RIXI) {
            rtnFilter = new IFWaldenFilter(context);
        } else if (filterType == TYPE_XINCHAO) {
            rtnFilter = new IFXprollFilter(context);
        } else if (filterType == TYPE_MANHUA) {
            rtnFilter = new GPUImageToonFilter();
        } else if (filterType == TYPE_FUDIAO) {
            rtnFilter = new GPUImageEmbossFilter();
        } else if (filterType == TYPE_GUANGYING) {
            // Vignette centred in the middle of the image, in black, starting at 0.3 and ending at
            // 0.75 in the library's normalised distance units.
            PointF centerPoint = new PointF();
            centerPoint.x = 0.5f;
            centerPoint.y = 0.5f;
            rtnFilter = new GPUImageVignetteFilter(centerPoint, new float[] {
                    0.0f, 0.0f, 0.0f
            }, 0.3f, 0.75f);
        } else if (filterType == TYPE_PIAOXUE) {
            // All five blend types use the same dissolve blend class; only the overlay drawable
            // differs. createBlendFilter can return null if building the filter fails.
            rtnFilter = createBlendFilter(context, GPUImageDissolveBlendFilter.class,
                    R.drawable.snow_map);
        } else if (filterType == TYPE_WENNUAN) {
            rtnFilter = createBlendFilter(context, GPUImageDissolveBlendFilter.class,
                    R.drawable.warm_map);
        } else if (filterType == TYPE_YEJING) {
            rtnFilter = createBlendFilter(context, GPUImageDissolveBlendFilter.class,
                    R.drawable.night_map);
        } else if (filterType == TYPE_HUABAN) {
            rtnFilter = createBlendFilter(context, GPUImageDissolveBlendFilter.class,
                    R.drawable.flower_map);
        } else if (filterType == TYPE_CAIHONG) {
            rtnFilter = createBlendFilter(context, GPUImageDissolveBlendFilter.class,
                    R.drawable.rainbow);
        } else if (filterType == TYPE_MEIYAN_1) {
            // The constructor argument is the beauty level, matching the number in the type name.
            rtnFilter = new FaceBeautifyFilter(1);
        } else if (filterType == TYPE_MEIYAN_2) {
            rtnFilter = new FaceBeautifyFilter(2);
        }else if (filterType == TYPE_MEIYAN_3) {
            rtnFilter = new FaceBeautifyFilter(3);
        }else if (filterType == TYPE_MEIYAN_4) {
            rtnFilter = new FaceBeautifyFilter(4);
        }else if (filterType == TYPE_MEIYAN_5) {
            rtnFilter = new FaceBeautifyFilter(5);
        }
        return rtnFilter;
    }

    /**
     * Maps a stored filter name to its descriptor; a name that matches none of the branches yields
     * null. Every match starts at degree 50 and keeps the given name as filterName.
     */
    public static ImageFilter getFilter(String filterName) {
        ImageFilter filter = null;
        if (StringUtil.equal(filterName, "origin")) {
            // "origin" maps to TYPE_NULL, so it can be listed and shown as a thumbnail but
            // produces no GPU filter.
            filter = new ImageFilter(R.drawable.filter_original, 50, ImageFilter.TYPE_NULL, "原图",
                    filterName);
        } else if (StringUtil.equal(filterName, "amaro")) {
            filter = new ImageFilter(R.drawable.filter_amaro, 50, ImageFilter.TYPE_LIUNIAN, "流年",
                    filterName);
        } else if (StringUtil.equal(filterName, "brannan")) {
            filter = new ImageFilter(R.drawable.filter_brannan, 50, ImageFilter.TYPE_DANYA, "淡雅", filterName);

        } else if (StringUtil.equal(filterName, "earlybird")) {
            // From here each branch returns at once instead of assigning to filter; the result is
            // the same.
            return new ImageFilter(R.drawable.filter_earlybird, 50, ImageFilter.TYPE_YISHANG, "怡尚",
                    filterName);
        } else if (StringUtil.equal(filterName, "hefe")) {
            return new ImageFilter(R.drawable.filter_hefe, 50, ImageFilter.TYPE_YOUGE, "优格",
                    filterName);
        } else if (StringUtil.equal(filterName, "f1977")) {
            return new ImageFilter(R.drawable.filter_1977, 50, ImageFilter.TYPE_CHUANGXIN, "创新",
                    filterName);
        } else if (StringUtil.equal(filterName, "inkwell")) {
            return new ImageFilter(R.drawable.filter_inkwell, 50, ImageFilter.TYPE_HEIBAI, "黑白",
                    filterName);
        } else if (StringUtil.equal(filterName, "nashville")) {
            return new ImageFilter(R.drawable.filter_nashville, 50, ImageFilter.TYPE_SENXI, "森系",
                    filterName);
        } else if (StringUtil.equal(filterName, "sutro")) {
            return new ImageFilter(R.drawable.filter_sutro, 50, ImageFilter.TYPE_MODERN, "摩登",
                    filterName);
        } else if (StringUtil.equal(filterName, "valencia")) {
            return new ImageFilter(R.drawable.filter_valencia, 50, ImageFilter.TYPE_YOUYA, "优雅",
                    filterName);
        } else if (StringUtil.equal(filterName, "walden")) {
            return new ImageFilter(R.drawable.filter_walden, 50, ImageFilter.TYPE_RIXI, "日系",
                    filterName);
        } else if (StringUtil.equal(filterName, "xproii")) {
            return new ImageFilter(R.drawable.filter_xproii, 50, ImageFilter.TYPE_XINCHAO, "新潮",
                    filterName);
        } else if (StringUtil.equal(filterName, "toon")) {
            return new ImageFilter(R.drawable.filter_toon, 50, ImageFilter.TYPE_MANHUA, "漫画",
                    filterName);
        } else if (StringUtil.equal(filterName, "emboss")) {
            return new ImageFilter(R.drawable.filter_emboss, 50, ImageFilter.TYPE_FUDIAO, "浮雕",
                    filterName);
        } else if (StringUtil.equal(filterName, "vignette")) {
            return new ImageFilter(R.drawable.filter_vignette, 50, ImageFilter.TYPE_GUANGYING,
                    "光影", filterName);
        } else if (StringUtil.equal(filterName, "b_snow")) {
            return new ImageFilter(R.drawable.filter_blend_snow, 50, ImageFilter.TYPE_PIAOXUE,
                    "飘雪", filterName);
        } else if (StringUtil.equal(filterName, "b_warm")) {
            return new ImageFilter(R.drawable.filter_blend_warm, 50, ImageFilter.TYPE_WENNUAN,
                    "温暖", filterName);
        } else if (StringUtil.equal(filterName, "b_night")) {
            return new ImageFilter(R.drawable.filter_blend_night, 50, ImageFilter.TYPE_YEJING,
                    "夜景", filterName);
        } else if (StringUtil.equal(filterName, "b_flower")) {
            return new ImageFilter(R.drawable.filter_blend_flower, 50, ImageFilter.TYPE_HUABAN,
                    "花瓣", filterName);
        } else if (StringUtil.equal(filterName, "b_rainbow")) {
            return new ImageFilter(R.drawable.filter_blend_rainbow, 50, ImageFilter.TYPE_CAIHONG,
                    "彩虹", filterName);
        } else if (StringUtil.equal(filterName, "meiyan_1")) {
            // All five beauty entries share one label and differ only in thumbnail and level.
            return new ImageFilter(R.drawable.filter_meiyan1, 50, ImageFilter.TYPE_MEIYAN_1,
                    "美颜", filterName);
        } else if (StringUtil.equal(filterName, "meiyan_2")) {
            return new ImageFilter(R.drawable.filter_meiyan2, 50, ImageFilter.TYPE_MEIYAN_2,
                    "美颜", filterName);
        } else if (StringUtil.equal(filterName, "meiyan_3")) {
            return new ImageFilter(R.drawable.filter_meiyan3, 50, ImageFilter.TYPE_MEIYAN_3,
                    "美颜", filterName);
        } else if (StringUtil.equal(filterName, "meiyan_4")) {
            return new ImageFilter(R.drawable.filter_meiyan4, 50, ImageFilter.TYPE_MEIYAN_4,
                    "美颜", filterName);
        } else if (StringUtil.equal(filterName, "meiyan_5")) {
            return new ImageFilter(R.drawable.filter_meiyan5, 50, ImageFilter.TYPE_MEIYAN_5,
                    "美颜", filterName);
        }
        return filter;
    }

    /**
     * Turns a list of stored names into descriptors in the same order; duplicate names produce
     * duplicate entries.
     */
    public static List<ImageFilter> getFilterList(List<String> filternames) {
        List<ImageFilter> filterList = new ArrayList<ImageFilter>();
        // A null list is treated as empty, so the result is an empty list and never null.
        int len = filternames == null ? 0 : filternames.size();
        ImageFilter filter = null;
        for (int i = 0; i < len; i++) {
            filter = getFilter(filternames.get(i));
            // Names that getFilter(String) does not recognise are dropped, so the result can be
            // shorter than the input.
            if (filter != null) {
                filterList.add(filter);
            }
        }
        return filterList;
    }

    /**
     * Fixed list of six beauty choices, starting with a TYPE_NULL "none" option. Their filterName
     * values are not among the keys getFilter(String) matches, so these descriptors are used
     * directly and are not rebuilt from their names.
     */
    public static List<ImageFilter> getMeiyanFliters() {
        List<ImageFilter> filterList = new ArrayList<ImageFilter>();
        filterList.add(new ImageFilter(R.drawable.filter_original, 50, ImageFilter.TYPE_NULL, "无", "美颜1"));
        filterList.add(new ImageFilter(R.drawable.filter_meiyan1, 50, ImageFilter.TYPE_MEIYAN_1, "一级",
                "美颜1"));
        filterList.add(new ImageFilter(R.drawable.filter_meiyan2, 50, ImageFilter.TYPE_MEIYAN_2, "二级",
                "美颜2"));
        filterList.add(new ImageFilter(R.drawable.filter_meiyan3, 50, ImageFilter.TYPE_MEIYAN_3, "三级",
                "美颜3"));
        filterList.add(new ImageFilter(R.drawable.filter_meiyan4, 50, ImageFilter.TYPE_MEIYAN_4, "四级",
                "美颜4"));
        filterList.add(new ImageFilter(R.drawable.filter_meiyan5, 50, ImageFilter.TYPE_MEIYAN_5, "五级",
                "美颜5"));

        return filterList;
    }

    /**
     * Fixed starter list whose entries all carry "----" as filterName; getFilter(String) does not
     * match that name.
     */
    public static List<ImageFilter> getDefault() {
        List<ImageFilter> filterList = new ArrayList<ImageFilter>();
        filterList.add(new ImageFilter(R.drawable.filter_original, 50, ImageFilter.TYPE_NULL, "原图",
                "----"));
        filterList.add(new ImageFilter(R.drawable.filter_amaro, 50, ImageFilter.TYPE_LIUNIAN, "流年",
                "----"));
        filterList.add(new ImageFilter(R.drawable.filter_brannan, 50, ImageFilter.TYPE_DANYA, "淡雅",
                "----"));
        filterList.add(new ImageFilter(R.drawable.filter_brannan, 50, ImageFilter.TYPE_DANYA, "淡雅",
                "----"));
        return filterList;
    }

    /**
     * Creates the blend class by reflection, so it needs a public no-argument constructor. The
     * decoded drawable becomes the second input that is blended over the photo.
     */
    private static GPUImageFilter createBlendFilter(Context context,
            Class<? extends GPUImageTwoInputFilter> filterClass, int resourceId) {
        GPUImageTwoInputFilter filter = null;
        try {
            filter = filterClass.newInstance();
            filter.setBitmap(BitmapFactory.decodeResource(context.getResources(), resourceId));
            // Some overlays get a fixed slider value; any other resource keeps the value the
            // filter starts with.
            if (resourceId == R.drawable.rainbow) {
                filter.setSliderValue(75);
            }

            if (resourceId == R.drawable.sunshine) {
                filter.setSliderValue(80);
            }

        } catch (Exception e) {
            e.printStackTrace();
            filter = null;
        }
        return filter;
    }

    /**
     * 给bitmap添加滤镜
     * @param filterName 滤镜名称
     * @param origin 要加滤镜的bitmap
     * @return 取加滤镜后的bitmap
     */
    public static Bitmap getFilterBitmap(String filterName, Bitmap origin){
        // Returns null in three cases: the bitmap is not usable, the name is unknown, or the type
        // has no GPU filter (for example "origin").
        if(CommonBitmapUtil.isUsable(origin)){
            ImageFilter filter = ImageFilter.getFilter(filterName);
            if(filter != null){
                // Uses the application context, so this static helper needs no caller-supplied
                // context.
                GPUImageFilter rtnFilter = filter.getFilter(MyApplication.getInstance());
                if(rtnFilter != null){
                    GPUImage mGPUImage = new GPUImage(MyApplication.getInstance());
                    // The adjuster is bound to this filter instance, so the degree has to be
                    // applied before the filter is handed to GPUImage.
                    FilterUtil.FilterAdjuster mAdjuster = new FilterUtil.FilterAdjuster(rtnFilter);
                    // The descriptor came fresh from getFilter(String), so the degree here is
                    // always the factory value of 50.
                    mAdjuster.adjust(filter.getDegree());
                    mGPUImage.setFilter(rtnFilter);
                    // Renders off-screen with a new GPUImage each call and returns a new bitmap.
                    return mGPUImage.getBitmapWithFilterApplied(origin);
                }
            }
        }
        return null;
    }
}
