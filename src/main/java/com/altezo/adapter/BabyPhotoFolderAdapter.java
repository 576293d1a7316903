/*
 * Backs a list of photo albums. For each row it shows the album's first item as a cover thumbnail,
 * a display name and the item count. Rows are recycled through a ViewHolder kept in the view's
 * tag. Each cover comes from the thumb loader's local cache when usable; otherwise a placeholder
 * bitmap is shown and an image or video load is started with a handler created on the adapter's
 * thread.
 */
package com.altezo.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;
import com.altezo.bean.AlbumInfo;
import com.altezo.bean.PhotoInfo;

import java.util.List;

public class BabyPhotoFolderAdapter extends BaseAdapter {

	/**
	 * Placeholder scaled from a drawable once in the constructor and reused by every row while its
	 * thumbnail is missing or the album is empty.
	 */
	private Bitmap loadingBitmap;
	private PhotoThumbLoader thumbLoader;

	private Context context;
	private List<AlbumInfo> list;

	private Handler handler;

	public BabyPhotoFolderAdapter(Context context, List<AlbumInfo> list) {
		this.context = context;
		this.list = list;
		handler = new Handler();

		thumbLoader = new PhotoThumbLoader();
		loadingBitmap = CommonBitmapUtil.getScaleBitmap(context,
				R.drawable.loading_icon_1, 200);
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A recycled row keeps the previous album's cover and tag, so both are reset before this
	 * position's data is applied.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context, R.layout.item_photofolder, null);
			holder.image = (ImageView) convertView
					.findViewById(R.id.imageView);
			holder.text = (TextView) convertView.findViewById(R.id.info);
			holder.num = (TextView) convertView.findViewById(R.id.num);
			holder.image.setTag("");
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}


		final AlbumInfo albumInfo = list.get(position);

		final PhotoInfo photo;
		// The cover is the album's first item; an album whose list is null or empty has no cover
		// and keeps the placeholder.
		if (albumInfo.getList() != null && albumInfo.getList().size() > 0) {
			photo = albumInfo.getList().get(0);
		} else {
			photo = null;
		}

		holder.image.setImageBitmap(loadingBitmap);
		holder.image.setTag("");

		if(photo!=null){

		// Sets the image tag to the cover's absolute path; rows without a cover keep the empty tag
		// set above.
		holder.image.setTag(photo.getPath_absolute());

		Bitmap b = thumbLoader.getLocalCache(photo.path_absolute);
		if (CommonBitmapUtil.isUsable(b)) {
			holder.image.setImageBitmap(b);
		} else {
			holder.image.setImageBitmap(loadingBitmap);
			// On a cache miss, isVideo picks the loader, and the path serves both as source and as
			// key.
			if(photo.isVideo){
				thumbLoader.loadLocalVideo(photo.path_absolute, null, holder.image,
						"" + photo.path_absolute, handler);
			}else{
				thumbLoader.loadLocalImage(photo.path_absolute, null, holder.image,
						"" + photo.path_absolute, handler);
			}
		}
		}

		// Compared in lower case, so a folder named "Screenshots" becomes "screenshots" and gets
		// the fixed label; other names are shown as stored, case kept.
		String name = albumInfo.getName_album().toLowerCase();
		if (StringUtil.equal(name, "weixin")) {
			holder.text.setText("微信");
		}else if(StringUtil.equal(name, "screenshots")){
			holder.text.setText("屏幕截图");
		} else {
			holder.text.setText(albumInfo.getName_album());
		}
		
		// The count is the size of the album's own list, so an album of 12 items shows "(12张)";
		// with no cover the list is empty or null and the label is fixed to zero.
		if (photo != null) {
			holder.num.setText("(" + list.get(position).getList().size()
					+ "张)");
		}else{
			holder.num.setText("(0张)");
		}
		
		return convertView;
	}

	class ViewHolder {
		public ImageView image;
		public TextView text;
		public TextView num;
	}

}
