/*
 * Binds comments to list rows, showing the author's name, a relative time and text with expression
 * faces. When a comment replies to someone other than its author, the text gets a coloured reply
 * prefix. Voice comments (type 1) get a voice bar driven by one shared VoicePlayUtil, and playback
 * events repaint the bars of every created holder through the handler. Tapping a row passes the
 * comment's id and author to the registered Callback, if there is one.
 */
package com.brirenix.adapter;

import android.content.Context;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brirenix.comment.Comment;
import com.brirenix.comment.expression.ExpressionUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.util.VoicePlayUtil;
import com.brirenix.view.VoiceBarView;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;

import java.util.ArrayList;

public class DynamicDetailAdapter extends BaseAdapter {
	
	/**
	 * Kept by reference, not copied, so changes the caller makes show at the next
	 * notifyDataSetChanged.
	 */
	private ArrayList<Comment> commentList;
	private VoicePlayUtil playUtil;
	private Context context;
	private Handler handler;
	
	/**
	 * Every created holder, added once per inflated row; refreshVoiceBarsStatus walks it.
	 */
	private ArrayList<ViewHolder> viewHolderList;
	/**
	 * 评论回调。
	 */
	private Callback callback;
	
	public DynamicDetailAdapter(Context context,ArrayList<Comment> commentList){
		this.commentList = commentList;
		this.context = context;
		playUtil = new VoicePlayUtil();
		handler = new Handler();
		viewHolderList = new ArrayList<ViewHolder>();
	}
	
	@Override
	public int getCount() {
		return commentList.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Comment comment = commentList.get(position);

		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = View.inflate(context,
					R.layout.dynamic_detail_list_item, null);
			holder.commentContentTV = (TextView) convertView
					.findViewById(R.id.comment_content_tv);
			holder.commenterTV = (TextView) convertView
					.findViewById(R.id.commenter_tv);
			holder.commentTimeTV = (TextView) convertView
					.findViewById(R.id.comment_time_tv);
			holder.voiceBar = (VoiceBarView) convertView.findViewById(R.id.comment_voice_bar);

			convertView.setTag(holder);
			viewHolderList.add(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Rows are recycled, so the holder records its current comment for refreshVoiceBarsStatus.
		holder.comment = comment;

		// The reply prefix is used only when replyUser is positive, differs from the author and
		// resolves to a non-empty name. Faces are drawn at 1.2 times the text size: 20px text
		// gives 24px faces.
		if(comment.replyUser>0 && comment.replyUser!=comment.author){

			String replyer = RelationUtil.getName(context, comment.replyUser);
			if(StringUtil.isEmpty(replyer)){
				holder.commentContentTV.setText(ExpressionUtil.getFaceCharSequence(comment.content, (int)(holder.commentContentTV.getTextSize()*1.2)));
			}else{
				holder.commentContentTV.setText(getDoubleCommentStringBuilder(replyer, comment.content, (int)(holder.commentContentTV.getTextSize()*1.2)));
			}
		}else{
			holder.commentContentTV.setText(ExpressionUtil.getFaceCharSequence(comment.content, (int)(holder.commentContentTV.getTextSize()*1.2)));
		}
		
		// Hidden first, so a row recycled from a voice comment does not keep its bar.
		holder.voiceBar.setVisibility(View.GONE);
		if(comment.type == 1){
			holder.voiceBar.setVisibility(View.VISIBLE);
			holder.voiceBar.setDurationTV(comment.duration +"\"");
			
			if (StringUtil.equal(comment.voiceUrl,playUtil.getCurrentPlayingFile())) {
				if (playUtil.isPlaying()) {
					holder.voiceBar.setPlayingStatus();
				} else {
					holder.voiceBar.setDownloadingStatus();
				}
			} else {
				holder.voiceBar.setNormalStatus();
			}
			
			holder.voiceBar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					playUtil.playVoice(comment.voiceUrl, new VoicePlayUtil.PlayCallback() {
						@Override
						public void onPlayVoice() {
							refreshVoiceBarsStatus();
						}
						
						@Override
						public void onPlayCompleted() {
							refreshVoiceBarsStatus();
						}

						@Override
						public void onDownloadFinished() {
							refreshVoiceBarsStatus();
						}
					});
				}
			});
			
		}
		
		holder.commenterTV
				.setText(RelationUtil.getName(context, comment.author));
		holder.commentTimeTV
				.setText(StringUtil.getTimeRelatives(comment.createTime));
		
		// Set on every bind so the listener captures this comment; callback is read at click time,
		// so setCallback may run after rows are bound.
		convertView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(callback != null){
					callback.respondComment(comment.id,comment.author);
				}
			}
			
		});
		return convertView;
	}
	
	/**
	 * Posted to the handler for callbacks from any thread; holders of non-voice comments are
	 * skipped.
	 */
	public void refreshVoiceBarsStatus() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (ViewHolder holder : viewHolderList) {
					if (holder.comment.type == 1) {
						if (StringUtil.equal(holder.comment.voiceUrl,
								playUtil.getCurrentPlayingFile())) {
							if (playUtil.isPlaying()) {
								holder.voiceBar.setPlayingStatus();
							} else {
								holder.voiceBar.setDownloadingStatus();
							}
						} else {
							holder.voiceBar.setNormalStatus();
						}
					}
				}
			}
		});
	}

	/**
	 * Pauses the shared player and then repaints the bars from its new state.
	 */
	public void onPause() {
		playUtil.onPause();
		refreshVoiceBarsStatus();
	}
	
	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	// 如果是双重评论
	private static SpannableStringBuilder getDoubleCommentStringBuilder(String replier, String contentss,int faceSize){
		// 回复小明：怎么了
		String comment = "回复" + replier + "：" + contentss;
		// The cast needs ExpressionUtil to return a SpannableStringBuilder. The span starts at
		// index 2, after the two-character prefix, so a three-character name covers indexes 2 to
		// 5, counted in the text before face substitution.
		SpannableStringBuilder style = (SpannableStringBuilder) ExpressionUtil
				.getFaceCharSequence(comment, faceSize);

		// 小明
		style.setSpan(new ForegroundColorSpan(0xffff7f8c), 2,
				2 + replier.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return style;
	}
	
	/**
	 * @Description: 评论列表的回调接口
	 */
	public interface Callback{
		/**
		 * 用户回复他人动态.
		 * @param commentId 评论id
		 * @param commenter 要回复的评论人id
		 */
		void respondComment(Long commentId, Integer commenter);
	}
	
	/**
	 * Holds one row's views and the comment bound to it.
	 */
	class ViewHolder {
		TextView commenterTV;
		TextView commentContentTV;
		TextView commentTimeTV;
		VoiceBarView voiceBar;
		Comment comment;
	}
}
