/*
 * Lists music tracks, each row with a play icon, a progress bar and a selected mark, plus animated
 * level meters on the playing track. Row taps go to onItemClick and play-icon taps to onIconClick;
 * the adapter never changes a MusicInfo itself. Every holder created is kept in holderList and
 * remembers the MusicInfo it last bound. After the caller changes those MusicInfo objects, the
 * refresh methods can redraw progress, play state or selection of live rows in place, without a
 * rebind. The list passed in is used directly, not copied.
 */
package com.brirenix.musicstory.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenix.active.WebProgressView;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.musicstory.bean.MusicInfo;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.util.LinkedList;
import java.util.List;

public class MusicChooseAdapter extends RecyclerView.Adapter<MusicChooseAdapter.MyHolder>{
    
    private Context            context;
    private List<MusicInfo>    musicList;
    /**
     * Holders are only added, one per onCreateViewHolder, and the refresh methods walk all of
     * them.
     */
    private List<MyHolder>     holderList = new LinkedList<MusicChooseAdapter.MyHolder>();
    private OnItemClick        onItemClickListener;

    public MusicChooseAdapter(Context context, List<MusicInfo> musicInfos) {
        this.context = context;
        this.musicList = musicInfos;
    }
    
    public void setOnItemClickListener(OnItemClick listener) {
        this.onItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return musicList == null ? 0 : musicList.size();
    }
    
    public interface OnItemClick {
        void onItemClick(MusicInfo musicInfo);
        void onIconClick(MusicInfo musicInfo);
    }

    @Override
    public void onBindViewHolder(MyHolder holder, int position) {
        final MusicInfo musicInfo = musicList.get(position);
        holder.playIV.setImageBitmap(
                BitmapGetter.getResourceBitmap(context, musicInfo.getStateIconId()));
        // INVISIBLE keeps the mark's layout space, whereas the meters below use GONE and give
        // theirs up.
        holder.selectIV.setVisibility(musicInfo.select ? View.VISIBLE : View.INVISIBLE);
        // Selected rows use the first colour and a bold face; others use the second colour and a
        // normal face. refreshSelect repeats this rule, so the two must be kept in step.
        holder.textTV.setTextColor(musicInfo.select ? 0xFFFF5D6C : 0xFF3E3335); 
        holder.textTV.setTypeface(Typeface.defaultFromStyle(musicInfo.select?Typeface.BOLD:Typeface.NORMAL));
        // Only a track whose state is State_Playing shows the meters and starts their frame
        // animations. The casts rely on the animation drawables set in onCreateViewHolder.
        if (musicInfo.state == MusicInfo.State_Playing) {
            holder.peakOne.setVisibility(View.VISIBLE);
            holder.peakTwo.setVisibility(View.VISIBLE);
            holder.peakThree.setVisibility(View.VISIBLE);
            final AnimationDrawable mPeakOneAnimation = (AnimationDrawable)holder.peakOne.getDrawable();
            final AnimationDrawable mPeakTwoAnimation = (AnimationDrawable)holder.peakTwo.getDrawable();
            final AnimationDrawable mPeakThreeAnimation = (AnimationDrawable)holder.peakThree.getDrawable();
            mPeakOneAnimation.start();
            mPeakTwoAnimation.start();
            mPeakThreeAnimation.start();
        } else {
            holder.peakOne.setVisibility(View.GONE);
            holder.peakTwo.setVisibility(View.GONE);
            holder.peakThree.setVisibility(View.GONE);
        }
        // When StringUtil.isEmpty reports the name empty, a blank string is shown.
        holder.textTV.setText(StringUtil.isEmpty(musicInfo.name) ? "" : musicInfo.name);
        // Recorded for the refresh methods, which read this field instead of the list.
        holder.musicInfo = musicInfo;
        holder.progressView.setProgress(100, musicInfo.getShowProgress());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(musicInfo);
                }
            }
        });
        // The play icon has its own listener, so tapping it reports onIconClick rather than
        // onItemClick.
        holder.playIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onIconClick(musicInfo);
                }
            }
        });
    }

    @Override
    public MyHolder onCreateViewHolder(ViewGroup arg0, int arg1) {
        View view = View.inflate(context, R.layout.musicstory_music_choose_item, null);
        MyHolder holder = new MyHolder(view);
        // Drawables that never change per row are set once here rather than on each bind.
        holder.selectIV.setImageBitmap(
                BitmapGetter.getResourceBitmap(context, R.drawable.musicstory_music_select));
        holder.peakOne.setImageResource(R.drawable.peak_meter_1);
        holder.peakTwo.setImageResource(R.drawable.peak_meter_2);
        holder.peakThree.setImageResource(R.drawable.peak_meter_3);
        holderList.add(holder);
        return holder;
    }
    
    /**
     * 刷新所有item 的进度
     */
    public void refreshProgress() {
        // Reads holder.musicInfo, which is set only in onBindViewHolder, so each holder must have
        // been bound before this or the other refresh methods run.
        for (int i = 0; i < holderList.size(); i++) {
            MyHolder holder = holderList.get(i);
            holder.progressView.setProgress(100, holder.musicInfo.getShowProgress());
        }
    }
    
    /**
     * 更新所有音乐状态
     */
    public void refreshPlayData() {
        // Repeats the play-state part of onBindViewHolder for every live row, so a change in which
        // track plays shows up without rebinding.
        for (int i = 0; i < holderList.size(); i++) {
            MyHolder holder = holderList.get(i);
            holder.playIV.setImageBitmap(
                    BitmapGetter.getResourceBitmap(context, 
                            holder.musicInfo.getStateIconId()));
            if (holder.musicInfo.state == MusicInfo.State_Playing) {
                holder.peakOne.setVisibility(View.VISIBLE);
                holder.peakTwo.setVisibility(View.VISIBLE);
                holder.peakThree.setVisibility(View.VISIBLE);
                final AnimationDrawable mPeakOneAnimation = (AnimationDrawable)holder.peakOne.getDrawable();
                final AnimationDrawable mPeakTwoAnimation = (AnimationDrawable)holder.peakTwo.getDrawable();
                final AnimationDrawable mPeakThreeAnimation = (AnimationDrawable)holder.peakThree.getDrawable();
                mPeakOneAnimation.start();
                mPeakTwoAnimation.start();
                mPeakThreeAnimation.start();
            } else {
                holder.peakOne.setVisibility(View.GONE);
                holder.peakTwo.setVisibility(View.GONE);
                holder.peakThree.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * 更新所有音乐选择状态
     */
    public void refreshSelect() {
        // Redraws only the mark, text colour and face, leaving the play icon, meters and progress
        // unchanged.
        for (int i = 0; i < holderList.size(); i++) {
            MyHolder holder = holderList.get(i);
            holder.selectIV.setVisibility(holder.musicInfo.select ? View.VISIBLE : View.INVISIBLE);
            holder.textTV.setTextColor(holder.musicInfo.select ? 0xFFFF5D6C : 0xFF3E3335); 
            holder.textTV.setTypeface(Typeface.defaultFromStyle(holder.musicInfo.select?Typeface.BOLD:Typeface.NORMAL));
        }
    }
    
    class MyHolder extends RecyclerView.ViewHolder {
        
        public ImageView        selectIV;
        public ImageView        playIV;
        public TextView         textTV;
        /**
         * Shadows the itemView field of RecyclerView.ViewHolder; once the constructor runs, both
         * refer to the same row view.
         */
        public View             itemView;
        public WebProgressView  progressView;
        /**
         * Last MusicInfo bound to this row; null until the first bind.
         */
        public MusicInfo        musicInfo;
        
        public ImageView        peakOne;
        public ImageView        peakTwo;
        public ImageView        peakThree;
        
        public MyHolder(View itemView) {
            super(itemView);
            
            this.itemView = itemView;
            this.selectIV = (ImageView) itemView.findViewById(R.id.music_select_icon);
            this.playIV   = (ImageView) itemView.findViewById(R.id.play_icon);
            this.textTV   = (TextView) itemView.findViewById(R.id.text_tv);
            this.progressView = (WebProgressView) itemView.findViewById(R.id.progressview);
            this.peakOne = (ImageView) itemView.findViewById(R.id.peak_one);
            this.peakTwo = (ImageView) itemView.findViewById(R.id.peak_two);
            this.peakThree = (ImageView) itemView.findViewById(R.id.peak_three);
        }
    }
}
