/*
 * Filter picker panel with a horizontal list of filters, a strength slider and a back label.
 * Picking a filter through the adapter callback installs its GPU filter on a shared GPUImage that
 * holds originalBitmap, then moves the slider to the filter's degree and renders. Releasing the
 * slider stores a new degree and renders again. Each render hands the resulting bitmap and the
 * filter name to ImageFilterCallback. setOriginalBitmap and setFilterList must be called before a
 * selection can produce output.
 */
package com.brirenix.diary.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.diary.adapter.DiaryFilterAdapter;
import com.brirenix.diary.bean.ImageFilter;
import com.brirenix.view.process.filter.FilterUtil;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import com.ralmeza.brirenix.R;

import java.util.List;

public class DiaryImageFilterView extends LinearLayout implements
        DiaryFilterAdapter.OnFilterSelectCallback, SeekBar.OnSeekBarChangeListener {

    private RecyclerView recyclerView;
    private TextView backTV;
    private SeekBar seekBar;

    private ImageFilterCallback filterCallback;

    private DiaryFilterAdapter adapter;
    /**
     * Source image loaded into gpuImage; each render starts from it rather than from an earlier
     * output.
     */
    private Bitmap originalBitmap;

    private ImageFilter currentFilter;
    private GPUImageFilter gpuFilter;

    private GPUImage gpuImage;

    public DiaryImageFilterView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public DiaryImageFilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DiaryImageFilterView(Context context) {
        super(context);
        init();
    }

    public void setOriginalBitmap(Bitmap bitmap) {
        originalBitmap = bitmap;
        // An unusable bitmap is stored but not loaded, and onFilterChange then emits nothing.
        if (CommonBitmapUtil.isUsable(originalBitmap)) {
            gpuImage.setImage(originalBitmap);
        }
    }

    private void init() {

        View view = View.inflate(getContext(), R.layout.layout_diary_filter,
                null);

        recyclerView = (RecyclerView) view.findViewById(R.id.filter_recyclerview);
        backTV = (TextView) view.findViewById(R.id.filter_tv);
        seekBar = (SeekBar) view.findViewById(R.id.filter_seekbar);

        RecyclerView.LayoutManager layout = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layout);
        seekBar.setOnSeekBarChangeListener(this);
        backTV.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (filterCallback != null) {
                    filterCallback.onFilterBack();
                }
            }
        });

        // The inflated layout is added as a full-size child of this LinearLayout.
        addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));

        gpuImage = new GPUImage(getContext());
    }

    public void setFilterList(List<ImageFilter> filterList) {
        adapter = new DiaryFilterAdapter(getContext(), filterList);
        adapter.setCallback(this);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onFilterSelect(ImageFilter filter) {

        currentFilter = filter;
        // When getFilter returns null, the old GPU filter stays on gpuImage, but onFilterChange
        // then passes back the untouched source with no name.
        gpuFilter = filter.getFilter(getContext());
        if (gpuFilter != null) {
            gpuImage.setFilter(gpuFilter);
        }
        seekBar.setProgress(filter.getDegree());
        onFilterChange();
    }

    public void setFilterCallback(ImageFilterCallback filterCallback) {
        this.filterCallback = filterCallback;
    }

    private void onFilterChange() {

        // Nothing is emitted unless a filter is selected, a callback is set and the source bitmap
        // is usable.
        if (currentFilter != null && filterCallback != null
                && CommonBitmapUtil.isUsable(originalBitmap)) {
            Bitmap source = originalBitmap;

            if (gpuFilter == null) {
                filterCallback.onImageFilter(source, null);
            } else {
                FilterUtil.FilterAdjuster mAdjuster = new FilterUtil.FilterAdjuster(gpuFilter);
                // The adjuster pushes the stored degree into the GPU filter before the bitmap is
                // rendered with it.
                mAdjuster.adjust(currentFilter.getDegree());

                filterCallback.onImageFilter(gpuImage.getBitmapWithFilterApplied(), currentFilter != null ? currentFilter.getFilterName() : null);
            }
        }
    }

    public interface ImageFilterCallback {

        void onImageFilter(Bitmap bitmap, String filterName);

        void onFilterBack();

    }

    /**
     * Intermediate slider positions are ignored; rendering happens once, when the touch ends.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        int max = seekBar.getMax();

        if (currentFilter != null) {
            // Converts the slider position to a 0–100 degree, so progress 37 of max 50 gives 74.
            // If the degree is unchanged, the render is skipped.
            int _p = progress * 100 / max;

            if (currentFilter.getDegree() == _p) {
                return;
            }

            currentFilter.setDegree(_p);
            onFilterChange();
        }
    }

}
