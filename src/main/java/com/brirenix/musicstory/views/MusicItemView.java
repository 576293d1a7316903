/*
 * Displays one editable caption row with a tappable image icon, built by inflating a layout into
 * this RelativeLayout. setStoryImage binds a StoryImage and its text, then fills the icon from the
 * loader's cache or starts an asynchronous load keyed by album photo id or local image path.
 * Tapping the icon hands this view to the registered Callback, which can later push a chosen
 * bitmap back through setImageBitmap.
 */
package com.brirenix.musicstory.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.musicstory.bean.StoryImage;
import com.ralmeza.brirenix.R;

public class MusicItemView extends RelativeLayout {
	public static final long ErrorId = -1;
	private EditText contentET;
	private ImageView addIcon;
	private Callback callback;
	/**
	 * Created along with the view, so it is bound to the constructing thread's looper; it is
	 * passed to the loader for delivering load results.
	 */
	private Handler handler = new Handler();
	/**
	 * Becomes true on the first setImageBitmap call; setStoryImage does not change it.
	 */
	public boolean hasImage = false;
	
	private StoryImage storyImage;
	
	public MusicItemView(Context context) {
		super(context);
		init();
	}
	
	public MusicItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public MusicItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public void setText(String text) {
		contentET.setText(text);
	}
	
	public String getKey() {
		return storyImage == null ? null : storyImage.getKey();
	}
	
	public StoryImage getStoryImage() {
		return storyImage;
	}
	
	public void setStoryImage(StoryImage image, String text, PhotoThumbLoader loader) {
		this.storyImage = image;
		contentET.setText(text);
		// Album images use the photo id as a string for both the icon tag and the load tag, so the
		// icon and its request share one key; system images do the same with the image path.
		if(storyImage.type == StoryImage.TYPE_ALBUM) {
			String tag = ""+storyImage.photoId;
			addIcon.setTag(tag);
			Bitmap bitmap = loader.getPhotoCache(storyImage.photoId);
			if(CommonBitmapUtil.isUsable(bitmap)) {
				addIcon.setImageBitmap(bitmap);
			} else {
				loader.loadPhoto(storyImage.photoId, addIcon, tag, false, handler);
			}
		} else if(storyImage.type == StoryImage.TYPE_SYSTEM) {
			String tag = ""+storyImage.imagePath;
			addIcon.setTag(tag);
			Bitmap bitmap = loader.getLocalCache(storyImage.imagePath);
			if(CommonBitmapUtil.isUsable(bitmap)) {
				addIcon.setImageBitmap(bitmap);
			} else {
				loader.loadLocalImage(tag, null, addIcon, tag, handler);
			}
		}
	}
	
	private void init() {
		View root = View.inflate(getContext(), R.layout.musicstory_create_music_item, null);
		addIcon = (ImageView) root.findViewById(R.id.add_icon);
		contentET = (EditText) root.findViewById(R.id.content_et);
		addIcon.setImageBitmap(BitmapGetter.getResourceBitmap(getContext(), R.drawable.musicstory_create_add_icon));
		addIcon.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps before setCallback is called do nothing.
				if(callback != null) {
					callback.setIcon(MusicItemView.this);
				}
			}
		});
		// The inflated root is added with match-parent width and wrap-content height, so the row
		// spans the parent's width.
		addView(root, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}
	
	public String getText() {
		return contentET.getText().toString();
	}
	
	public void setCallback(Callback c) {
		this.callback = c;
	}
	
	public void setImageBitmap(Bitmap bitmap) {
		addIcon.setImageBitmap(bitmap);
		if(!hasImage) {
			hasImage = true;
		}
	}
	
	@Override
	public String toString() {
		return "";
	}
	
	public interface Callback {
		public void setIcon(MusicItemView view);
	}
	
}
