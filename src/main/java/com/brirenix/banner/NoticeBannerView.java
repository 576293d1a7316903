package com.brirenix.banner;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.activity.InviteFamilyActivity;
import com.brirenix.activity.MessageListActivity;
import com.brirenix.bean.BabyDetail;
import com.brirenix.bean.MessageInfo;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.common.RescodeType;
import com.brirenix.db.RelativesTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Notice rows at the top of the feed: relatives' visits, unread messages and an invite prompt.
 * <ul>
 * <li>Visits come from the relatives' lastOnlineTime in /api/baby/babyDetailV2 (getData). A
 * relative seen after the time the user last opened the message list from here is a new visit
 * (visitList); older visits are the visitHistory. Both go to MessageListActivity as type 2
 * messages.</li>
 * <li>Unread messages: BabyMainActivity.unreadMsgCount, raised by the /api/remind/getm loop, which
 * then broadcasts the new-message action that calls handleNewMessage.</li>
 * <li>Invite: shown while the feed has entries, the user may invite (relation type 0 to 5), the
 * baby has at most two relatives (the rule of PromptUtil) and the prompt was not closed for this
 * baby.</li>
 * </ul>
 * A tap on the visit or message row opens MessageListActivity with msgCount, visitList and
 * visitHistory, and marks the messages as being read (BabyMainActivity.isReadingMsg, which that
 * screen clears).
 */
public class NoticeBannerView extends LinearLayout {

	public interface Callback {
		BabyMainActivity getNoticeActivity();
	}

	/** Visit data older than this is fetched again by showVisitBanner. */
	private static final long REFRESH_GAP = 10 * 60 * 1000L;

	private Callback callback;
	private Handler handler = new Handler(Looper.getMainLooper());

	private View visitView;
	private TextView visitTV;
	private View messageView;
	private TextView messageTV;
	private View inviteView;

	private ArrayList<MessageInfo> visitList = new ArrayList<MessageInfo>();
	private ArrayList<MessageInfo> visitHistoryList = new ArrayList<MessageInfo>();
	private int dataBabyId = 0;
	private long dataTime = 0;
	private volatile boolean isLoading = false;
	/** Set by showInviteBanner while the feed has entries. */
	private boolean hasDynamic = false;

	public NoticeBannerView(Context context) {
		super(context);
		init();
	}

	public NoticeBannerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void setCallback(Callback callback) {
		this.callback = callback;
	}

	private void init() {
		setOrientation(VERTICAL);
		View view = View.inflate(getContext(), R.layout.banner_notice_content, null);
		visitView = view.findViewById(R.id.notice_visit_ll);
		visitTV = (TextView) view.findViewById(R.id.notice_visit_tv);
		messageView = view.findViewById(R.id.notice_message_ll);
		messageTV = (TextView) view.findViewById(R.id.notice_message_tv);
		inviteView = view.findViewById(R.id.notice_invite_ll);
		addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		OnClickListener openMessages = new OnClickListener() {
			@Override
			public void onClick(View v) {
				openMessageList();
			}
		};
		visitView.setOnClickListener(openMessages);
		messageView.setOnClickListener(openMessages);
		inviteView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				BabyMainActivity activity = callback == null ? null : callback.getNoticeActivity();
				if (activity != null) {
					activity.startActivity(new Intent(activity, InviteFamilyActivity.class));
				}
			}
		});
		view.findViewById(R.id.notice_invite_close_tv).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPrefer.setBoolean(getInviteClosedKey(MyApplication.getBabyId()), true);
				inviteView.setVisibility(View.GONE);
			}
		});
		reset();
	}

	/**
	 * Hides every row and drops the visit data, e.g. when the baby is switched.
	 */
	public void reset() {
		visitList = new ArrayList<MessageInfo>();
		visitHistoryList = new ArrayList<MessageInfo>();
		dataBabyId = 0;
		dataTime = 0;
		hasDynamic = false;
		visitView.setVisibility(View.GONE);
		messageView.setVisibility(View.GONE);
		inviteView.setVisibility(View.GONE);
	}

	/**
	 * Fetches the current baby's relatives on a worker thread and rebuilds the visit lists. A
	 * failed request or a baby switched meanwhile leaves the lists as they were.
	 */
	public void getData() {
		if (isLoading) {
			return;
		}
		isLoading = true;
		final int babyId = MyApplication.getBabyId();
		new Thread() {
			@Override
			public void run() {
				try {
					BabyDetail babyDetail = new RequestUtil().getBabyDetail(babyId);
					if (babyDetail.rescode != RescodeType.SUCCESS || babyDetail.relatives == null) {
						return;
					}
					final ArrayList<MessageInfo> newVisits = new ArrayList<MessageInfo>();
					final ArrayList<MessageInfo> oldVisits = new ArrayList<MessageInfo>();
					long seenTime = SharedPrefer.getLong(getVisitSeenKey(babyId), 0);
					int userId = MyApplication.getLoginUserId();
					for (RelativeInfo relative : babyDetail.relatives) {
						if (relative.userId == userId || relative.status != RelativeInfo.Status_Normal
								|| relative.lastOnlineTime <= 0) {
							continue;
						}
						MessageInfo visit = new MessageInfo();
						visit.type = 2;
						visit.userId = relative.userId;
						visit.babyId = babyId;
						visit.createTime = relative.lastOnlineTime;
						if (relative.lastOnlineTime > seenTime) {
							newVisits.add(visit);
						} else {
							oldVisits.add(visit);
						}
					}
					handler.post(new Runnable() {
						@Override
						public void run() {
							if (babyId != MyApplication.getBabyId()) {
								return;
							}
							visitList = newVisits;
							visitHistoryList = oldVisits;
							dataBabyId = babyId;
							dataTime = System.currentTimeMillis();
							updateVisitView();
						}
					});
				} finally {
					isLoading = false;
				}
			}
		}.start();
	}

	/**
	 * Shows the visit row when there are new visits; fetches the data first when it is missing,
	 * for another baby, or older than ten minutes.
	 */
	public void showVisitBanner() {
		if (dataBabyId != MyApplication.getBabyId()
				|| System.currentTimeMillis() - dataTime > REFRESH_GAP) {
			getData();
		}
		updateVisitView();
	}

	private void updateVisitView() {
		if (visitList.size() == 0) {
			visitView.setVisibility(View.GONE);
			return;
		}
		StringBuilder names = new StringBuilder();
		for (int i = 0; i < visitList.size() && i < 3; i++) {
			if (i > 0) {
				names.append("、");
			}
			names.append(RelationUtil.getName(getContext(), visitList.get(i).userId));
		}
		if (visitList.size() > 3) {
			names.append("等");
		}
		visitTV.setText(names + "来看宝宝啦");
		visitView.setVisibility(View.VISIBLE);
	}

	/**
	 * Shows the count of unread messages, or hides the row when there are none.
	 */
	public void handleNewMessage() {
		int count = BabyMainActivity.unreadMsgCount;
		if (count > 0) {
			messageTV.setText(count + "条新消息");
			messageView.setVisibility(View.VISIBLE);
		} else {
			messageView.setVisibility(View.GONE);
		}
	}

	/**
	 * Called when the feed has entries.
	 */
	public void showInviteBanner() {
		hasDynamic = true;
		showIfShowInviteBanner();
	}

	/**
	 * Called when the feed is empty.
	 */
	public void hideInviteView() {
		hasDynamic = false;
		inviteView.setVisibility(View.GONE);
	}

	/**
	 * Checks the invite rules again, e.g. after the relatives changed.
	 */
	public void showIfShowInviteBanner() {
		inviteView.setVisibility(hasDynamic && shouldInvite() ? View.VISIBLE : View.GONE);
	}

	private boolean shouldInvite() {
		int babyId = MyApplication.getBabyId();
		if (SharedPrefer.getBoolean(getInviteClosedKey(babyId), false)) {
			return false;
		}
		RelativeInfo own = RelationUtil.getRelativeInfo(babyId);
		if (own == null || own.relationType > 5) {
			return false;
		}
		List<RelativeInfo> relatives = RelativesTable.getExistRelatives(babyId);
		return relatives.size() <= 2;
	}

	/**
	 * Opens the message list with the unread count (left out when 0, so the list asks for one
	 * message) and the visits. The new visits count as seen from then on.
	 */
	private void openMessageList() {
		BabyMainActivity activity = callback == null ? null : callback.getNoticeActivity();
		if (activity == null) {
			return;
		}
		Intent intent = new Intent(activity, MessageListActivity.class);
		if (BabyMainActivity.unreadMsgCount > 0) {
			intent.putExtra("msgCount", BabyMainActivity.unreadMsgCount);
		}
		intent.putExtra("visitList", visitList);
		intent.putExtra("visitHistory", visitHistoryList);
		BabyMainActivity.isReadingMsg = true;
		activity.startActivity(intent);

		long seenTime = 0;
		for (MessageInfo visit : visitList) {
			seenTime = Math.max(seenTime, visit.createTime);
		}
		if (seenTime > 0) {
			SharedPrefer.setLong(getVisitSeenKey(MyApplication.getBabyId()), seenTime);
		}
		ArrayList<MessageInfo> history = new ArrayList<MessageInfo>(visitHistoryList);
		history.addAll(visitList);
		visitHistoryList = history;
		visitList = new ArrayList<MessageInfo>();
		visitView.setVisibility(View.GONE);
		messageView.setVisibility(View.GONE);
	}

	private static String getVisitSeenKey(int babyId) {
		return "com.ralmeza.brirenix.notice.visit_seen_time" + babyId;
	}

	private static String getInviteClosedKey(int babyId) {
		return "com.ralmeza.brirenix.notice.invite_closed" + babyId;
	}
}
