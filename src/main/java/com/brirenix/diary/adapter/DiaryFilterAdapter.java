/*
 * Shows image filters as a horizontal set of selectable thumbnails with captions and tracks a
 * single current filter, which starts as the first in the list. Each holder keeps the filter it
 * last bound. A tap on a holder whose filter differs from the current one makes that filter
 * current and reports it through the callback. It then repaints the selection state of every
 * holder the adapter has created.
 */
package com.brirenix.diary.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.diary.bean.ImageFilter;
import com.brirenix.diary.view.SelectImageView;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;
import java.util.List;

public class DiaryFilterAdapter extends RecyclerView.Adapter<DiaryFilterAdapter.MyHolder>{

	private Context context;
	private List<ImageFilter> filterList;
	private PhotoThumbLoader thumbLoader;
	private OnFilterSelectCallback callback;
	private ImageFilter currentFilter;
	/**
	 * Every holder from onCreateViewHolder is kept here, so a selection change can repaint all of
	 * them and not just the one tapped.
	 */
	private ArrayList<MyHolder> holderList = new ArrayList<DiaryFilterAdapter.MyHolder>();
	public DiaryFilterAdapter(Context context,List<ImageFilter> filterList){
		this.context = context;
		this.filterList = filterList;
		// The list must be non-null and non-empty, or get(0) throws.
		currentFilter = filterList.get(0);
		thumbLoader = new PhotoThumbLoader();
	}
	public void setCallback(OnFilterSelectCallback callback){
		this.callback = callback;
	}
	
	
	
	public interface OnFilterSelectCallback{
		void onFilterSelect(ImageFilter filter);
	}
	@Override
	public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = View.inflate(context, R.layout.layout_item_diary_filter, null);
		MyHolder holder = new MyHolder(view);
		holderList.add(holder);
		return holder;
	}

	@Override
	public void onBindViewHolder(MyHolder holder, int position) {
		ImageFilter modle = filterList.get(position);
		holder.setFilter(modle);
	}

	@Override
	public int getItemCount() {
		return filterList == null ? 0 : filterList.size();
	}
	
	class MyHolder extends RecyclerView.ViewHolder{
		public SelectImageView selectView;
		public ImageFilter filter;
		public MyHolder(View itemView) {
			super(itemView);
			selectView = (SelectImageView) itemView.findViewById(R.id.selectview);
			selectView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Taps are ignored until setCallback is called. Re-tapping the current filter
					// is ignored too, so the callback fires once per change; filters are compared
					// by reference.
					if(callback != null){
						if(currentFilter != filter){
							currentFilter = filter;
							callback.onFilterSelect(filter);
							int count = holderList.size();
							for(int i=0;i<count;i++){
								MyHolder holder = holderList.get(i);
								holder.selectView.setSelect(currentFilter == holder.filter);
							}
						}
					}
					
				}
			});
		}
		
		public void setFilter(ImageFilter filter){
			this.filter = filter;
			selectView.setBitmap(BitmapGetter.getResourceBitmap(context, filter.getResId()));
			selectView.setText(filter.getText());
			// Recycled holders may still show an earlier selection, so the state is reapplied on
			// each bind.
			selectView.setSelect(currentFilter == filter);
			
		}
	}
}
