/*
 * Shows a list of PendantItem thumbnails in a RecyclerView and reports a tapped row's item to an
 * optional listener. Each holder binds one item. It shows the loader's cached bitmap when that
 * bitmap is usable; otherwise it shows a translucent placeholder while the loader fetches the
 * thumbnail from the local path or thumbUrl, using the adapter's Handler.
 */
package com.brirenix.media.cool.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.media.cool.bean.PendantItem;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.util.List;

public class CoolPendantAdapter extends RecyclerView.Adapter<CoolPendantAdapter.MyHolder> {

	public interface OnCoolPendantSelectListener{
		public void onSelectCoolPendant(PendantItem pi);
	}
	
	private Context context;
	private List<PendantItem> pendantList;
	
	private PhotoThumbLoader thumbLoader;
	
	private OnCoolPendantSelectListener callback;
	
	private Handler handler;
	

	public CoolPendantAdapter(Context context, List<PendantItem> pendantList) {
		super();
		this.context = context;
		this.pendantList = pendantList;
		
		thumbLoader = new PhotoThumbLoader();
		
		// new Handler() binds to the constructing thread's Looper, so the adapter must be built on
		// a thread that has one, usually the main thread.
		handler = new Handler();
		
	}
	
	public void setCallback(OnCoolPendantSelectListener callback) {
		this.callback = callback;
	}
	
	/**
	 * Linear search for the first item whose id equals type. Returns null when nothing matches or
	 * when the list is null, since getItemCount then reports zero.
	 */
	public PendantItem getPendantItem(String type){
		int count = getItemCount();
		PendantItem pi;
		for(int i = 0; i < count; i++){
			pi = pendantList.get(i);
			if (StringUtil.equal(pi.id,type)) {
				return pi;
			}
		}
		return null;
	}

	@Override
	public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = View.inflate(context, R.layout.cool_pendant_item, null);
        MyHolder myHolder = new MyHolder(view);

        return myHolder;
	}

	@Override
	public void onBindViewHolder(MyHolder holder, int position) {
		PendantItem pi = pendantList.get(position);
		holder.setPendant(pi);
	}

	@Override
	public int getItemCount() {
		return pendantList == null?0:pendantList.size();
	}

	
	class MyHolder extends RecyclerView.ViewHolder {
		
		ImageView image;
		
		PendantItem pendant;

		public MyHolder(View itemView) {
			super(itemView);

			image = (ImageView) itemView.findViewById(R.id.image);
			
			// The listener reads the pendant field at click time, so after a rebind it reports the
			// item now shown, not the one shown when the holder was created.
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (callback != null) {
						callback.onSelectCoolPendant(pendant);
					}
				}
			});
		}
		
		public void setPendant(PendantItem item) {
			this.pendant = item;
			
			String tag = pendant.id + "";
			// The tag records which item this view now shows, and the same value is passed on to
			// the loader.
			image.setTag(tag);
			
			String localThumbPath = pendant.getLocalThumbPath();
			Bitmap bitmap = thumbLoader.getLocalCache(localThumbPath);
			if (CommonBitmapUtil.isUsable(bitmap)){
				image.setImageBitmap(bitmap);
			} else {
				// The placeholder is white at alpha (int)(255*0.20) = 51, about 20% opacity.
				image.setImageDrawable(new ColorDrawable(Color.argb((int)(255 * 0.20f), 0xFF, 0xFF, 0xFF)));
				
				thumbLoader.loadLocalImage(localThumbPath, item.thumbUrl, image, tag, handler);
			}
			
		}
	}

}
