/*
 * Shows a newest-first list of messages, merged from three sources: messages fetched from the
 * server, visit entries passed in the launching Intent, and pages of stored history read back from
 * MessagesTable. On create, initListData either fetches on a worker thread and hands the results
 * to the UI thread, or, when opened from invite family, skips the fetch and loads the first
 * history page directly. The footer's read-more tap calls handleReadMore, which merges visit
 * history once and then the next database page, offset by readMsgCount. Every insertion goes
 * through addByTime, so the order holds whichever source an item came from.
 */
package com.brirenix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.adapter.MessageInfoAdapter;
import com.brirenix.bean.MessageInfo;
import com.brirenix.bean.RequestResult;
import com.brirenix.common.RescodeType;
import com.brirenix.db.MessagesTable;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;

public class MessageListActivity extends BaseActivity {
	private LinearLayout backLl;
	private ListView msgListLv;
	/**
	 * Backing list of the adapter; it is only modified on the UI thread, in the posted runnable
	 * and in handleReadMore.
	 */
	private ArrayList<MessageInfo> mMsgList = new ArrayList<MessageInfo>();
	private MessageInfoAdapter messageAdapter;
	private TextView readMoreTv;
	private LinearLayout footLL;
	private TextView noMsgTV;
	/**
	 * Set once a history page comes back empty; after that handleReadMore returns at once.
	 */
	private boolean bNoMoreMsg = false;
	private boolean bLoadVisitHistory = false;
	/**
	 * Offset passed to MessagesTable.getMessages. It starts at the number of newly saved messages
	 * and grows by each page's size, so a later page skips rows already shown.
	 */
	private int readMsgCount = 0;
	private ArrayList<MessageInfo> visitList;
	private ArrayList<MessageInfo> visitHistoryList;
	private boolean isFromInviteFamily = false;

	private void initListData() {
		Intent intent = getIntent();
		// Defaults to 1 when the extra is absent.
		final int msgCount = intent.getIntExtra("msgCount", 1);
		visitList = (ArrayList<MessageInfo>) intent.getSerializableExtra("visitList");
		visitHistoryList = (ArrayList<MessageInfo>) intent.getSerializableExtra("visitHistory");
		isFromInviteFamily = intent.getBooleanExtra("isFromInviteFamily", false);
		final ProgressDialog progDialog = ProgressDialog.show(
				MessageListActivity.this, "请等待", "正在加载...", true);
		progDialog.show();
		if(!isFromInviteFamily){
			new Thread(new Runnable() {
				@Override
				public void run() {
					RequestUtil requestUtil = new RequestUtil();
					// Blocking network call, kept off the UI thread by the surrounding Thread.
					RequestResult res = requestUtil.getMessages(MyApplication.getBabyId(),
							msgCount);
					final ArrayList<MessageInfo> newMsgs = new ArrayList<MessageInfo>();
					if (res.rescode == RescodeType.SUCCESS) {
						int readCount = res.objInt1;
						/** 标识消息已读 */
						requestUtil.readMessage(MyApplication.getBabyId(), readCount);
						ArrayList<MessageInfo> msgList = (ArrayList<MessageInfo>) res.obj;
						for (MessageInfo msg : msgList) {
							// Messages already stored are dropped, so the saved batch and
							// readMsgCount count only new rows.
							if(MessagesTable.isMsgDuplicate(msg)){
								continue;
							}
							addByTime(newMsgs, msg);
						}
						// 保存刚才所有的加入到数据到数据库中
						MessagesTable.saveMessages(newMsgs, MyApplication.getLoginUserId(),
								MyApplication.getBabyId());
						// Written on the worker thread before the UI runnable is posted, so paging
						// starts after these rows.
						readMsgCount = newMsgs.size();
					}
					// Visit entries are merged after saving, so they are displayed but neither
					// stored nor counted in readMsgCount.
					if (null != visitList) {
						for (MessageInfo msg : visitList) {
							addByTime(newMsgs, msg);
						}
					}
					// The adapter list and the dialog are only touched from the UI thread.
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// 本页面显示的时候，未读消息直接标志为已读
							BabyMainActivity.isReadingMsg = false;
							BabyMainActivity.unreadMsgCount = 0;
							for (MessageInfo msg : newMsgs) {
								addByTime(mMsgList, msg);
							}
							messageAdapter.notifyDataChange();
							progDialog.dismiss();
						}
					});
				}
			}).start();
		}else{
			// No server fetch here: handleReadMore skips visit history in this mode and loads the
			// first stored page from offset 0.
			handleReadMore();
			progDialog.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_list);
		getViews();
		setViews();
		initListData();
	}

	@Override
	protected void getViews() {
		backLl = (LinearLayout) findViewById(R.id.back_ll);
		msgListLv = (ListView) findViewById(R.id.messages_lv);
		msgListLv.setSelector(new ColorDrawable(Color.TRANSPARENT));
		messageAdapter = new MessageInfoAdapter(MessageListActivity.this, mMsgList);
		noMsgTV = (TextView) findViewById(R.id.no_message_tv);
		// The footer is added before setAdapter below; older ListView versions accept footers only
		// before an adapter is set.
		footLL = (LinearLayout) View.inflate(MyApplication.getInstance(), R.layout.message_list_bottom,
				null);
		readMoreTv = (TextView) footLL.findViewById(R.id.more_message_tv);
		msgListLv.addFooterView(footLL);
		footLL.setVisibility(View.GONE);
		messageAdapter.setDataChangeListener(new MessageInfoAdapter.DataChangeListener() {

			@Override
			public void onDataChange(boolean hasData) {
				// The footer is shown only while the adapter reports data, so an empty list has no
				// read-more link.
				if (hasData) {
					if (footLL.getVisibility() != View.VISIBLE) {
						footLL.setVisibility(View.VISIBLE);
					}
				} else {
					if (footLL.getVisibility() != View.GONE) {
						footLL.setVisibility(View.GONE);
					}
				}
			}
		});
		msgListLv.setAdapter(messageAdapter);
		readMoreTv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MessageListActivity.this.handleReadMore();
			}
		});
		backLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				MessageListActivity.this.finish();
			}
		});
	}

	@Override
	protected void setViews() {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void handleReadMore() {
		if (bNoMoreMsg) {
			return;
		}

		// Visit history is merged on the first call only, and never in invite-family mode.
		if(!bLoadVisitHistory && !isFromInviteFamily){
			for (MessageInfo msg : visitHistoryList) {
				addByTime(mMsgList, msg);
			}
			bLoadVisitHistory = true;
		}
		ArrayList<MessageInfo> hisMsgList = (ArrayList<MessageInfo>) MessagesTable.getMessages(
				MyApplication.getBabyId(), MyApplication.getLoginUserId(),
				readMsgCount);
		for (MessageInfo msg : hisMsgList) {
			addByTime(mMsgList, msg);
		}
		readMsgCount += hisMsgList.size();
		// An empty page ends paging: the footer text changes and the no-message hint appears only
		// if nothing at all was loaded.
		if (hisMsgList.size() <= 0) {
			readMoreTv.setText("没有更多消息了");
			bNoMoreMsg = true;
			noMsgTV.setVisibility(mMsgList.size() == 0 ? View.VISIBLE:View.GONE);
			messageAdapter.notifyDataChange();
		}else{
			messageAdapter.notifyDataChange();
		}
	}

	/**
	 * Keeps list sorted by createTime descending: msg goes before the first strictly older one.
	 * With times [30,20,10], a new 20 lands at index 2, giving [30,20,20,10].
	 */
	private static void addByTime(ArrayList<MessageInfo> list, MessageInfo msg) {
		int i;
		for (i = 0; i < list.size(); i++) {
			if (msg.createTime > list.get(i).createTime) {
				break;
			}
		}
		// If no element is older, i equals size and msg is appended; an empty list takes it at
		// index 0.
		list.add(i, msg);
	}
}
