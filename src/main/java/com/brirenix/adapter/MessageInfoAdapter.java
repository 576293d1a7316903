/*
 * Shows a list of message rows (likes, replies and visit notices), each with the sender's name, a
 * time, optional text with face images and an optional thumbnail. The adapter keeps the caller's
 * list and draws from a snapshot of it, so changes to the caller's list appear only after
 * notifyDataChange takes a new snapshot. Each notifyDataChange also tells the registered listener
 * whether any rows remain. getView reuses row views through ViewHolder and fills every field on
 * each bind. Thumbnails come from the loader's cache or are loaded asynchronously using the shared
 * handler.
 */
package com.brirenix.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brirenix.bean.MessageInfo;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.comment.expression.ExpressionUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;

import java.util.ArrayList;

public class MessageInfoAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<MessageInfo> msgList;
    /**
     * Caller's live list. msgList is the copy that getCount, getItem and getView read.
     */
    private ArrayList<MessageInfo> _msgList;
    /**
     * Created on the thread that builds the adapter and passed to the thumbnail loader for its
     * asynchronous image loads.
     */
    private Handler handler;
    private PhotoThumbLoader thumbLoader;

    public MessageInfoAdapter(Context context, ArrayList<MessageInfo> list) {
        this.context = context;
        this.handler = new Handler();
        this._msgList = list;
        // ArrayList.clone is shallow: the list structure is separate, but the MessageInfo objects
        // are shared with the caller.
        this.msgList = (ArrayList<MessageInfo>) list.clone();
        this.thumbLoader = new PhotoThumbLoader();
    }

    @Override
    public int getCount() {
        return this.msgList.size();
    }

    @Override
    public Object getItem(int position) {
        return this.msgList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rootView = convertView;
        ViewHolder viewHolder;
        if (null == rootView) {
            rootView = View.inflate(this.context, R.layout.message_info_item, null);
            viewHolder = new ViewHolder();
            viewHolder.relationTV = (TextView) rootView
                    .findViewById(R.id.relation_remark);
            viewHolder.commentTV = (TextView) rootView.findViewById(R.id.comment_text);
            viewHolder.createtimeTV = (TextView) rootView.findViewById(R.id.createtime_tv);;
            viewHolder.likeIv = (ImageView) rootView.findViewById(R.id.like_iv);

            viewHolder.thumbIv = (ImageView) rootView.findViewById(R.id.thumb_iv);
            viewHolder.videoIv = (ImageView) rootView.findViewById(R.id.video_iv);
            // The tag holds the image URL the row currently wants, and it starts empty until a
            // thumbnail is bound.
            viewHolder.thumbIv.setTag("");

            rootView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) rootView.getTag();
        }
        final MessageInfo msg = msgList.get(position);
        // The listener is replaced on every bind because a recycled row may now show a different
        // message; it captures that bind's msg.
        rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Only messages with a positive timelineId open the detail screen; clicks on other
                // rows do nothing.
                if ( msg.timelineId >0 ) {
                    Intent intent = new Intent();
                    intent.putExtra("timeLineId", msg.timelineId);
                    intent.setClassName("com.ralmeza.brirenix",
                          "com.brirenix.activity.DynamicDetailActivity");
                    context.startActivity(intent);
                }
            }
        });
        viewHolder.relationTV.setText(RelationUtil.getName(context, msg.userId));
        viewHolder.createtimeTV.setText(StringUtil.getCreatetimeString(msg.createTime));
        // type 2 is a visit notice and shows no thumbnail
        if (msg.type != 2 && !StringUtil.isEmpty(msg.imgUrl)) {
            viewHolder.thumbIv.setVisibility(View.VISIBLE);
            viewHolder.thumbIv.setTag(msg.imgUrl);
            // A cache hit keyed by the local path is shown at once; on a miss, loadLocalImage gets
            // both the local path and the URL, with the URL also as the key.
            Bitmap bitmap = thumbLoader.getLocalCache(msg.getLocalPath());
            if (CommonBitmapUtil.isUsable(bitmap)) {
                viewHolder.thumbIv.setImageBitmap(bitmap);
            } else {
                thumbLoader.loadLocalImage(msg.getLocalPath(), msg.imgUrl, viewHolder.thumbIv, msg.imgUrl, handler);
            }
            // photoType 1 shows the video marker over the thumbnail.
            if (msg.photoType == 1) {
                viewHolder.videoIv.setVisibility(View.VISIBLE);
            } else {
                viewHolder.videoIv.setVisibility(View.INVISIBLE);
            }
        } else {
            // Clearing the tag and hiding both images stops a recycled row from keeping the
            // previous message's thumbnail.
            viewHolder.thumbIv.setTag("");
            viewHolder.thumbIv.setVisibility(View.INVISIBLE);
            viewHolder.videoIv.setVisibility(View.INVISIBLE);
        }
        // Types other than 0, 1 and 2 leave commentTV and likeIv as the recycled row last had
        // them.
        switch (msg.type) {
            case 0:
                viewHolder.likeIv.setVisibility(View.VISIBLE);
                viewHolder.commentTV.setText("喜欢");
                break;
            case 1:
                viewHolder.likeIv.setVisibility(View.GONE);
                if (msg.replyUser != 0) {
                    SpannableStringBuilder spannableString;
                    // Face images are sized at 1.2 times the text size; for example, a 30px text
                    // size gives 36px faces.
                    spannableString = (SpannableStringBuilder)ExpressionUtil.getFaceCharSequence(
                            "回复" + RelationUtil.getName(context, msg.replyUser) + ": " + msg.text, (int)(viewHolder.commentTV.getTextSize() * 1.2));
                    // The span starts at index 2, just after the two-character reply prefix, and
                    // covers only the name; a 3-character name colours indices 2 to 5.
                    spannableString.setSpan(new ForegroundColorSpan(0xffff5d6c),
                            2, 2 + RelationUtil.getName(context, msg.replyUser).length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.commentTV.setText(spannableString);
                } else {
                    viewHolder.commentTV.setText(ExpressionUtil.getFaceCharSequence(
                            msg.text, (int) (viewHolder.commentTV.getTextSize() * 1.2)));
                }
                break;
            case 2:
                viewHolder.likeIv.setVisibility(View.GONE);
                // The visit text is the relative time of createTime followed by a fixed suffix.
                String vtip = StringUtil.getTimeRelatives(msg.createTime);
                vtip += "来看我啦~";
                viewHolder.commentTV.setText(vtip);
                break;
            default:
                break;
        }
        return rootView;
    }

    public static interface DataChangeListener {
        public void onDataChange(boolean hasMess);
    }

    private DataChangeListener dataChangeListener;

    /**
     * Only the first listener is kept; later calls are ignored while one is set.
     */
    public void setDataChangeListener(DataChangeListener listener) {
        if (this.dataChangeListener == null) {
            this.dataChangeListener = listener;
        }
    }

    public void notifyDataChange() {
        // If the caller's list is null, the old snapshot stays in use, and the view is still
        // refreshed.
        if (this._msgList != null) {
            this.msgList = (ArrayList<MessageInfo>) _msgList.clone();
        }
        this.notifyDataSetChanged();
        if (dataChangeListener != null) {
            // Passes true when the new snapshot has at least one message.
            dataChangeListener.onDataChange(getCount() > 0);
        }
    }

    class ViewHolder {
        public TextView relationTV;
        public TextView commentTV;
        public TextView createtimeTV;
        public ImageView thumbIv;
        public ImageView likeIv;
        public ImageView videoIv;
    }

}
