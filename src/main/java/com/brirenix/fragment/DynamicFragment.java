/*
 * Shows the home timeline as a pull-to-refresh list and lets the user reply to any item with text,
 * faces or a recorded voice clip. DynamicDataModle loads the data into its static dynamicList and
 * reports back through the Callback methods, which this fragment posts to the main-thread handler
 * before touching the list or the DynamicAdapter. Comment, like and delete changes are applied to
 * that shared list in place, and the adapter is then notified. The lifecycle order matters.
 * onAttach builds the data model, onCreateView builds the views, and onActivityCreated registers
 * EventBus and the receivers and loads data. onDestroyView and onDestroy undo those registrations.
 */
package com.brirenix.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenix.MyApplication;
import com.brirenix.activity.BabyAddPhotoActivity;
import com.brirenix.activity.BabyMainActivity;
import com.brirenix.activity.InviteOthersActivity;
import com.brirenix.activity.NewLoginActivity;
import com.brirenix.adapter.DynamicAdapter;
import com.brirenix.analytics.T0Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.banner.BannerView;
import com.brirenix.banner.NoticeBannerView;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.Dynamic;
import com.brirenix.bean.PageState;
import com.brirenix.bean.Photo;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.bean.ServerConfig;
import com.brirenix.bean.UploadToken;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.comment.Comment;
import com.brirenix.comment.CommentCallback;
import com.brirenix.comment.CommentFaceGuideView;
import com.brirenix.comment.CommentFaceViewPager;
import com.brirenix.comment.CommentResult;
import com.brirenix.comment.expression.ExpressionUtil;
import com.brirenix.common.RescodeType;
import com.brirenix.common.UtilTool;
import com.brirenix.db.RelativesTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.diary.DeletedDiary;
import com.brirenix.eventbus.events.DynamicVideoViewCountEvent;
import com.brirenix.interfaces.ICommentFaceCallback;
import com.brirenix.log.HeHeDebug;
import com.brirenix.log.LogUtil;
import com.brirenix.login.Login;
import com.brirenix.media.AudioRecorder;
import com.brirenix.mess.DetectData;
import com.brirenix.net.RequestUtil;
import com.brirenix.pathmenu.FlexibleMenu;
import com.brirenix.util.DateUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.view.InterapteSoftInputRelativeLayout;
import com.brirenix.view.VoiceCommentInteractionLL;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import me.maxwin.view.XListView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页动态时间轴
 */
public class DynamicFragment extends Fragment implements XListView.IXListViewListener,
		DynamicDataModle.Callback, NoticeBannerView.Callback {

	/** 时间轴数据类 */
	private DynamicDataModle dynamicData = null;
	/**
	 * 界面最外层布局。用于检测软键盘的显示和高度
	 */
	private InterapteSoftInputRelativeLayout containerRL;

	/**
	 * Pull-to-refresh list. It stays null until onCreateView, so initOver() uses it as the marker
	 * that the views exist.
	 */
	private XListView actualListView;

	/**
	 * Empty-timeline footer. Its visibility also records whether it is currently attached as a
	 * list footer, which keeps it from being added or removed twice.
	 */
	private RelativeLayout footLL;

	/** 无时间轴时footLL中的按钮 */
	private Button goDetectBtn;
	/** 动态的适配器 */
	private DynamicAdapter dynamicAdapter;

	/** 控件的主线程 */
	private Handler handler = new Handler();

	/* ------------- 语音录音相关 ------------- */

	/** 录音状态textview */
	private TextView voiceRecordHintTV;
	/** 录音提示所在布局 */
	private LinearLayout voiceRecordHintLL;

	/** 正在录音时手指是否移动到界面外 */
	private boolean cancelVoice = false;

	/**
	 * One recorder is shared by the voice panel callbacks and onPause. The path from
	 * getTempAudioPath() is read after finishRecord to upload or delete the clip.
	 */
	private AudioRecorder audioRecorder = new AudioRecorder();
	/**
	 * Wall-clock time from System.currentTimeMillis() when recording started. onActionUp subtracts
	 * it to get the clip length in seconds.
	 */
	private long beginRecordTime;

	/* ------------- 评论相关 ------------- */

	private BabyMainActivity mMainActi;

	/** 输入控件所在layout */
	private LinearLayout commentLL;
	/** 评论内容编辑控件 */
	private EditText commentET;
	/** 评论按钮 */
	private Button commentBtn;

	/** 评论语音布局 所在的layout */
	private RelativeLayout commentVoiceBtnRL;
	/** 表情切换按钮 */
	private Button commentFaceBtn;

	/** 语音评论布局 */
	private VoiceCommentInteractionLL commentVoiceLL;
	/** 表情评论布局 */
	private LinearLayout commentFaceLL;

	/**
	 * Face pages. They are bound to the guide view in onCreateView, and their callback edits
	 * commentET in initComment.
	 */
	private CommentFaceViewPager commentFaceViewPager;
	private CommentFaceGuideView commentFaceGuideView;

	/**
	 * Target of the comment being written: the timeline item, the comment replied to, and that
	 * comment's author. The showCommentInput methods set these, and the send handlers and their
	 * background threads read them when building and posting the comment.
	 */
	Long timelineId;
	Long replyId;
	Integer author;
	/**
	 * Obtained in initComment. Every show and hide of the keyboard in this class goes through it.
	 */
	private InputMethodManager imm;

	/** 广播。接收删除照片的通知 */
	private BroadcastReceiver photoDeleteReceiver;
	/** 广播。接收点赞的通知 */
	private BroadcastReceiver photoNiceReceiver;
	/** 广播。接收上传状态改变的通知 */
	private BroadcastReceiver uploadReceiver;
	/** 广播。接收宝宝信息修改通知 */
	private BroadcastReceiver babyInfoChangeReceiver;

	/**
	 * Header view above the list. It handles visit and invite banners and new-message hints, and
	 * receives this fragment as its callback.
	 */
	private NoticeBannerView noticeView;
	/**
	 * Created lazily by getRequestUtil(), so it is only built once a comment is actually posted.
	 */
	private RequestUtil requestUtil;
	private BannerView bannerView;
	/**
	 * Inflated banner header that holds bannerView. It is added to the list as a header before the
	 * notice banner.
	 */
	private View banner;
	/**
	 * Receiver for history-detect results. It only forces a new-media refresh on the banner when
	 * the timeline already has items.
	 */
	private BroadcastReceiver detectReceiver;

	/**
	 * Built in initComment and handed to every DynamicAdapter created in onResetData. The adapter
	 * uses it to open, query and close the comment input.
	 */
	private CommentCallback commentCallback;

	/**
	 * Hidden until the adapter reports data. switchBaby reloads it and fetches it again with the
	 * same argument used here.
	 */
	private FlexibleMenu discoveryMenu;

	/**
	 * 界面是否初始化完成的标示
	 * 
	 * @return
	 */
	public boolean initOver() {
		// actualListView is assigned in onCreateView, so a null value means the views are not
		// built and callers such as hideComment and setFootip do nothing.
		if (actualListView == null)
			return false;
		return true;
	}
	

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Registration is paired with the unregister call in onDestroy. It lets onEventMainThread
		// receive view-count events.
		EventBus.getDefault().register(this);
		initInitCount();
		// Must come after onCreateView, because initData resets bannerView. It also asks the data
		// model to reset, which leads to onResetData and a new adapter.
		initData();
		// Each register method creates its receiver only once and registers it only when the
		// activity is known. The matching unregister calls are in onDestroyView.
		registerPhotoDeleteReceiver();
		registerPhotoNiceReceiver();
		registerUploadReceiver();
		registerDetectBroadcast();
		registerBabyInfoChangeReceiver();
	}

	private void initInitCount() {
		// The first-use date is written only when the stored value is still the default 0, so
		// later starts keep the original date that showSBGuide measures against.
		long firstUseDate = SharedPrefer.getLong(
				"com.ralmeza.brirenix.guide.first_use_date", 0);
		if (firstUseDate == 0) {
			SharedPrefer.setLong(
					"com.ralmeza.brirenix.guide.first_use_date",
					DateUtil.getDateByTime(System.currentTimeMillis()));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The hosting activity must be a BabyMainActivity, or the cast throws. The data model is
		// built here so it exists before onActivityCreated calls initData.
		mMainActi = (BabyMainActivity) activity;
		dynamicData = new DynamicDataModle(mMainActi, this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root view is returned unattached. Every comment, voice and face widget below is
		// looked up from it, and the header and footer views are added in the init calls that
		// follow.
		View view = inflater.inflate(R.layout.baby_fragment_dynamic, container,
				false);

		containerRL = (InterapteSoftInputRelativeLayout) view
				.findViewById(R.id.container_rl);
		actualListView = (XListView) view.findViewById(R.id.zListView);

		commentLL = (LinearLayout) view.findViewById(R.id.comment_ll);
		commentBtn = (Button) view.findViewById(R.id.comment_send_btn);
		commentET = (EditText) view.findViewById(R.id.comment_et);

		commentVoiceBtnRL = (RelativeLayout) view
				.findViewById(R.id.voice_btn_rl);
		commentFaceBtn = (Button) view.findViewById(R.id.face_btn);

		commentVoiceLL = (VoiceCommentInteractionLL) view
				.findViewById(R.id.voice_ll);
		commentFaceLL = (LinearLayout) view.findViewById(R.id.face_ll);

		voiceRecordHintLL = (LinearLayout) view
				.findViewById(R.id.voice_rcd_hint_rcding);
		voiceRecordHintTV = (TextView) view.findViewById(R.id.hint_tv);

		commentFaceViewPager = (CommentFaceViewPager) view
				.findViewById(R.id.commentFaceViewPager);
		commentFaceGuideView = (CommentFaceGuideView) view
				.findViewById(R.id.commentFaceGuideView);

		// The pager is linked to its guide view here, before the face callback is set in
		// initComment.
		commentFaceViewPager.bindGuideView(commentFaceGuideView);

		discoveryMenu = (FlexibleMenu) view.findViewById(R.id.discovery_menu);
		// The menu starts hidden. The adapter's data listener in onResetData shows it only when
		// the timeline has items.
		discoveryMenu.setVisibility(View.GONE);
		discoveryMenu.getDiscoveryMenu(3600000L);
		
		// Order matters. The footer is built before the headers, and initComment runs last because
		// it wires listeners onto every widget found above.
		initRefreshListView();
		initFootView();
		initBannerView();
		initNoticeBanner();
		initComment();
		return view;
	}

	/**
	 * Closes the text bar, the voice panel and the face panel, hides the keyboard and brings back
	 * the bottom menu. It does nothing before the views exist.
	 */
	public void hideComment() {
		if (initOver()) {
			commentVoiceLL.setVisibility(View.GONE);
			commentFaceLL.setVisibility(View.GONE);
			commentLL.setVisibility(View.GONE);
			imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
			if (mMainActi != null) {
				mMainActi.showMenu();
			}
		}
	}

	/** 隐藏评论弹出界面，并延迟显示底部menu */
	public void hideCommentAndDelayShowMenu() {
		// Unlike hideComment, there is no initOver() guard here. Callers are the send handlers and
		// the comment callback, which only run after the views exist.
		commentLL.setVisibility(View.GONE);
		commentFaceLL.setVisibility(View.GONE);
		commentVoiceLL.setVisibility(View.GONE);
		imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
		// The menu reappears 500 ms later instead of right away, while the keyboard is closing.
		handler.postDelayed(new Runnable() {
			public void run() {
				if (mMainActi != null) {
					mMainActi.showMenu();
				}
			}
		}, 500);
	}

	/** 比较两个id的值是否相同 */
	private static boolean sameId(Long first, Long second) {
		// Null-aware equality. For example, null and null give true, while 5 and null give false.
		return first == null ? second == null : first.equals(second);
	}

	/**
	 * 点击评论，吊起键盘
	 * 
	 * @param _timelineId
	 * @param _replyId
	 * @param _author
	 */
	private void showCommentInputDefaultText(Long _timelineId, Long _replyId,
			Integer _author) {
		// The draft text is cleared and the hint rebuilt only when the target item or the replied
		// comment changed. Reopening the input for the same target keeps what was typed. A reply
		// whose author has no name from RelationUtil falls back to the plain comment hint.
		if (!sameId(_timelineId, timelineId) || !sameId(replyId, _replyId)) {
			commentET.setText("");
			String replyName = null;
			if (_author != null) {
				replyName = RelationUtil.getName(mMainActi, _author);
			}
			if (StringUtil.isEmpty(replyName)) {
				commentET.setHint("评论..");
			} else {
				commentET.setHint("回复" + replyName + "：");
			}
		}
		// The target is stored every time, even when unchanged, so the send handlers always post
		// to the latest item.
		timelineId = _timelineId;
		replyId = _replyId;
		author = _author;

		if (mMainActi != null) {
			commentVoiceLL.setVisibility(View.GONE);
			commentFaceLL.setVisibility(View.GONE);
			// The text bar is shown and focused and the keyboard forced open. The voice and face
			// panels are hidden first so only one input area is visible.
			if (commentLL.getVisibility() != View.VISIBLE) {
				commentLL.setVisibility(View.VISIBLE);
			}
			mMainActi.hideMenu();
			commentET.requestFocus();
			imm.showSoftInput(commentET, InputMethodManager.SHOW_FORCED);
		}

	}

	/**
	 * 点击评论。吊起语音评论输入框
	 * 
	 * @param _timelineId
	 * @param _replyId
	 * @param _author
	 */
	private void showCommentInputDefaultVoice(Long _timelineId, Long _replyId,
			Integer _author) {
		// Same draft and hint handling as the text variant, so switching from voice to text for
		// the same target keeps earlier typing.
		if (!sameId(_timelineId, timelineId) || !sameId(replyId, _replyId)) {
			commentET.setText("");
			String replyName = null;
			if (_author != null) {
				replyName = RelationUtil.getName(mMainActi, _author);
			}
			if (StringUtil.isEmpty(replyName)) {
				commentET.setHint("评论..");
			} else {
				commentET.setHint("回复" + replyName + "：");
			}
		}

		timelineId = _timelineId;
		replyId = _replyId;
		author = _author;

		if (mMainActi != null) {
			mMainActi.hideMenu();
			// Permission is requested before the voice panel appears. The keyboard is closed
			// because the voice panel takes its place.
			audioRecorder.askAudioRecordPermission();
			imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
			commentLL.setVisibility(View.GONE);
			commentVoiceLL.setVisibility(View.VISIBLE);
			commentFaceLL.setVisibility(View.GONE);
		}
	}

	private void initComment() {

		imm = (InputMethodManager) mMainActi
				.getSystemService(Context.INPUT_METHOD_SERVICE);

		commentVoiceLL.setEnabled(true);
		commentFaceLL.setEnabled(true);

		// Adapter-facing callback. isShow() only reports the text bar, not the voice or face
		// panels.
		commentCallback = new CommentCallback() {

			@Override
			public void hideComments() {
				hideCommentAndDelayShowMenu();
			}

			@Override
			public boolean isShow() {
				return commentLL.getVisibility() == View.VISIBLE;
			}

			@Override
			public void callback(Long _timelineId, Long _replyId, Integer _author) {
				// The logged-in user's relation to the current baby decides the default input.
				// relationType 2 to 5 opens the voice panel, and everything else, including a
				// missing relation, opens text input.
				RelativeInfo relation = RelativesTable.getRelativeInfo(
						MyApplication.getLoginUserId(), MyApplication.getBabyId());
				if (relation != null && relation.relationType >= 2
						&& relation.relationType <= 5) {
					showCommentInputDefaultVoice(_timelineId, _replyId, _author);
				} else {
					showCommentInputDefaultText(_timelineId, _replyId, _author);
				}
			}
		};
		commentBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Empty or all-whitespace text is ignored, so pressing send does nothing and the
				// input stays open.
				final String comment = commentET.getText().toString();
				if (StringUtil.isEmpty(comment)
						|| StringUtil.isEmpty(comment.trim())) {
					return;
				}
				final String content = comment;

				// The input is closed before the comment is added, so the list shows the pending
				// comment right away.
				hideCommentAndDelayShowMenu();
				// Scans the shared static timeline list on the main thread. The new text
				// comment is added with state 1, then set to 0 with its server id on
				// rescode 0, or to 2 otherwise. Adapter refreshes are always posted back
				// to the main-thread handler.
				Comment newComment = null;
				int count = DynamicDataModle.dynamicList.size();
				for (int i = 0; i < count; i++) {
					Dynamic dynamic = DynamicDataModle.dynamicList
							.get(i);
					if (dynamic != null
							&& dynamic.id == timelineId.longValue()) {
						if (dynamic.commentList == null) {
							dynamic.commentList = new ArrayList<Comment>();
						}
						newComment = new Comment();
						newComment.state = 1;
						newComment.author = MyApplication.getLoginUserId();
						newComment.replyUser = author == null ? 0 : author
								.intValue();
						newComment.content = content;
						newComment.replyId = replyId;
						newComment.replyAuthor = author;
						newComment.createTime = System.currentTimeMillis();
						dynamic.commentList.add(newComment);
						break;
					}
				}
				// When no timeline item matches timelineId, this stays null and the thread below
				// sends nothing and counts nothing.
				final Comment pendingComment = newComment;
				new Thread() {
					public void run() {

						Comment comment = pendingComment;
						if (comment != null) {
							// The first notify shows the comment in its pending state. The second,
							// after the request, shows the final state.
							handler.post(new Runnable() {

								@Override
								public void run() {
									dynamicAdapter.notifyComment();
								}
							});

							// The reply counter is bumped only when replyId is a positive id. The
							// general comment counter is bumped for every sent comment.
							if (replyId != null && replyId > 0) {
								UmengEvent.sendCountData("comment_reply_count"); // 统计回复评论的数量
							}
							UmengEvent.sendCountData("comment_count"); // 评论数量

							// The blocking network call runs on this background thread. Type 0
							// with no media id marks a text comment, while the voice path passes 1
							// and the uploaded file id.
							CommentResult commentResult = getRequestUtil()
									.addComment(MyApplication.getBabyId(),
											timelineId, replyId, author,
											content, 0, null);
							if (commentResult.rescode == RescodeType.SUCCESS) {
								comment.state = 0;
								comment.id = commentResult.commentId;

							} else {
								comment.state = 2;
							}
							handler.post(new Runnable() {

								@Override
								public void run() {
									dynamicAdapter.notifyComment();
								}
							});
						}
					};
				}.start();

			}
		});

		// Switches from typing to the voice panel: asks for record permission, closes the
		// keyboard, and hides the text bar and face panel.
		commentVoiceBtnRL.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				audioRecorder.askAudioRecordPermission();
				imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
				commentLL.setVisibility(View.GONE);
				commentVoiceLL.setVisibility(View.VISIBLE);
				commentFaceLL.setVisibility(View.GONE);
			}
		});
		commentFaceBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
				// The face panel appears 100 ms after the hide request instead of together with
				// it, and the voice panel is hidden at the same moment.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						commentFaceLL.setVisibility(View.VISIBLE);
						commentVoiceLL.setVisibility(View.GONE);
					}
				}, 100);

			}
		});
		commentVoiceLL
				.setInteractionCallback(new VoiceCommentInteractionLL.InteractionCallback() {

					@Override
					public void onActionDown() {
						// Each press starts with cancel cleared. The hint animation is restarted
						// from the image's background drawable, whose foreground image is cleared
						// first.
						cancelVoice = false;
						voiceRecordHintTV.setText("手指上滑，取消发送");
						voiceRecordHintLL.setVisibility(View.VISIBLE);
						ImageView recordHintIV = (ImageView) voiceRecordHintLL
								.findViewById(R.id.voice_record_hint_iv);
						AnimationDrawable animator = (AnimationDrawable) recordHintIV
								.getBackground();
						recordHintIV.setImageDrawable(null);
						animator.start();
						// If recording cannot start, a toast is shown, the whole comment input is
						// closed, and the voice widget is reset so the next press starts clean.
						if (!audioRecorder.beginRecord()) {
							mMainActi.toastString("录音失败，请检查录音权限");
							hideComment();
							voiceRecordHintLL.setVisibility(View.GONE);
							commentVoiceLL.resetInteraction();
						} else {
							beginRecordTime = System.currentTimeMillis();
						}
					}

					@Override
					public void onMoveOutside() {
						// Dragging outside marks the clip for cancel. onActionUp then deletes it
						// instead of sending. Moving back inside clears the mark.
						cancelVoice = true;
						voiceRecordHintTV.setText("松开手指，取消发送");
					}

					@Override
					public void onMoveInside() {
						cancelVoice = false;
						voiceRecordHintTV.setText("手指上滑，取消发送");
					}

					@Override
					public void onActionUp() {

						// Releasing when nothing is recording only shows the too-short toast, and
						// nothing is uploaded or deleted.
						if (!audioRecorder.isRecording()) {
							mMainActi.toastString("说话声音太短");
						} else {
							// A failed finish sets cancelVoice, so the temp file is deleted below
							// instead of uploaded.
							if (!audioRecorder.finishRecord()) {
								mMainActi.toastString("录音失败");
								cancelVoice = true;
							}

							// Elapsed milliseconds are rounded to the nearest second. For example,
							// 1499 ms gives (1499 + 500) / 1000 = 1, while 400 ms gives 900 / 1000
							// = 0, which counts as too short.
							final int duration = (int) (System
									.currentTimeMillis() - beginRecordTime + 500) / 1000;
							final String filePath = audioRecorder
									.getTempAudioPath();
							// The too-short check is skipped when the clip is already cancelled,
							// so only one toast is shown.
							if (!cancelVoice && duration < 1) {
								mMainActi.toastString("说话声音太短");
								cancelVoice = true;
							}
							voiceRecordHintLL.setVisibility(View.GONE);
							hideCommentAndDelayShowMenu();
							if (cancelVoice) {
								// The cancelled clip's temp file is removed on a background
								// thread. The path is read again from the recorder, not from
								// filePath.
								new Thread(new Runnable() {
									@Override
									public void run() {
										File tmpFile = new File(audioRecorder
												.getTempAudioPath());
										if (tmpFile.exists()) {
											tmpFile.delete();
										}
									}
								}).start();
							} else {

								// The voice comment is added to the matching timeline item
								// right away with state 1, on the main thread. It is shown in the
								// list before the upload finishes, then moves to state 0 or 2.
								Comment newComment = null;
								int count = DynamicDataModle.dynamicList
										.size();
								for (int i = 0; i < count; i++) {
									Dynamic dynamic = DynamicDataModle.dynamicList
											.get(i);
									if (dynamic != null
											&& dynamic.id == timelineId
													.longValue()) {
										if (dynamic.commentList == null) {
											dynamic.commentList = new ArrayList<Comment>();
										}
										newComment = new Comment();
										// Type 1 marks the comment as voice. voiceUrl starts as
										// the local temp path, so the clip is shown while still
										// pending, and is replaced by the server URL on success.
										newComment.type = 1;
										newComment.state = 1;
										newComment.author = MyApplication
												.getLoginUserId();
										newComment.replyUser = author == null ? 0
												: author.intValue();
										newComment.content = "";
										newComment.replyId = replyId;
										newComment.replyAuthor = author;
										newComment.createTime = System
												.currentTimeMillis();
										newComment.voiceUrl = filePath;
										newComment.duration = duration;
										dynamic.commentList.add(newComment);
										break;
									}
								}
								final Comment pendingComment = newComment;
								new Thread() {

									public void run() {

										Comment comment = pendingComment;

										if (comment != null) {
											handler.post(new Runnable() {

												@Override
												public void run() {
													dynamicAdapter
															.notifyComment();
												}
											});

											if (replyId != null && replyId > 0) {
												UmengEvent
														.sendCountData("comment_reply_count"); // 统计回复评论的数量
											}
											UmengEvent
													.sendCountData("comment_count"); // 评论数量

											// A new upload token is fetched for each voice
											// comment. If it fails, the comment goes straight to
											// state 2 and no upload is tried.
											UploadToken uploadToken = getRequestUtil()
													.getMediaUploadToken();
											Log.d("voice_comment",
													"token rescode："
															+ uploadToken.rescode);
											if (uploadToken.rescode != RescodeType.SUCCESS) {
												comment.state = 2;
												handler.post(new Runnable() {

													@Override
													public void run() {
														dynamicAdapter
																.notifyComment();
													}
												});
												LogUtil.log("语音评论", "获取token失败");
											} else {
												UploadManager uploadManager = new UploadManager();
												// Custom upload fields carry the baby id, media type
												// 1, the clip extension and its length in whole
												// seconds from duration above.
												HashMap<String, String> params = new HashMap<String, String>();
												params.put("x:babyId", ""
														+ MyApplication
																.getBabyId());
												params.put("x:type", "1");
												params.put("x:c_ext", ".amr");
												params.put("x:length", ""
														+ duration);
												final Comment finalComment = comment;
												uploadManager
														.put(filePath,
																null,
																uploadToken.uploadToken,
																new UpCompletionHandler() {

																	@Override
																	public void complete(
																			String key,
																			ResponseInfo info,
																			JSONObject obj) {
																		// The upload reply must give rescode SUCCESS, a
																		// positive fileId and a non-empty fileUrl. Only then
																		// is the comment posted with that file id.
																		if (obj != null) {
																			try {
																				int rescode = obj
																						.getInt("rescode");
																				long fileId = obj
																						.getInt("fileId");
																				String fileUrl = obj
																						.getString("fileUrl");
																				Log.d("voice_comment",
																						"upload rescode："
																								+ rescode);
																				if (rescode == RescodeType.SUCCESS
																						&& fileId > 0
																						&& !StringUtil
																								.isEmpty(fileUrl)) {

																					finalComment.mediaId = fileId;
																					CommentResult commentResult = getRequestUtil()
																							.addComment(
																									MyApplication
																											.getBabyId(),
																									timelineId,
																									replyId,
																									author,
																									"",
																									1,
																									fileId);
																					Log.d("voice_comment",
																							"add comment rescode："
																									+ commentResult.rescode);
																					if (commentResult.rescode == RescodeType.SUCCESS) {
																						finalComment.state = 0;
																						finalComment.id = commentResult.commentId;
																						finalComment.voiceUrl = fileUrl;
																					} else {
																						finalComment.state = 2;
																					}

																					handler.post(new Runnable() {

																						@Override
																						public void run() {
																							dynamicAdapter
																									.notifyComment();
																						}
																					});
																					// Returning here skips the failure handling below,
																					// which runs for a null reply, a JSON error or any
																					// missing field.
																					return;
																				}
																			} catch (JSONException e) {
																				e.printStackTrace();
																			}
																		}

																		// Every path that does not return above marks the
																		// comment failed. The response info is logged, and
																		// "null" is written when none came back.
																		finalComment.state = 2;
																		handler.post(new Runnable() {

																			@Override
																			public void run() {
																				dynamicAdapter
																						.notifyComment();
																			}
																		});
																		LogUtil.log(
																				"语音评论上传",
																				"info:"
																						+ (info == null ? "null"
																								: info.toString()));
																	}
																},
																new UploadOptions(
																		params,
																		null,
																		false,
																		new UpProgressHandler() {

																			// Progress reports are received but ignored. The
																			// other option arguments are passed as null and
																			// false.
																			@Override
																			public void progress(
																					String key,
																					double percent) {
																			}
																		},
																		null));

											}

										}
									};
								}.start();

							}
						}
					}

					@Override
					public void onTextInputClicked() {
						// Switches from voice to typing: hides the voice panel, shows and focuses
						// the text bar, and forces the keyboard open.
						commentVoiceLL.setVisibility(View.GONE);
						commentLL.setVisibility(View.VISIBLE);
						commentET.requestFocus();
						imm.showSoftInput(commentET,
								InputMethodManager.SHOW_FORCED);
					}

					@Override
					public void onFaceInputClicked() {
						// After 100 ms the text bar and face panel are both shown and the voice
						// panel hidden, with focus on the text field so chosen faces land there.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								commentLL.setVisibility(View.VISIBLE);
								commentET.requestFocus();
								commentFaceLL.setVisibility(View.VISIBLE);
								commentVoiceLL.setVisibility(View.GONE);
							}
						}, 100);
					}

					@Override
					public void onHideInputClicked() {
						hideComment();
					}
				});

		// The numeric input type is passed as is to the text field.
		commentET.setInputType(4080);
		commentET.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the text field closes both side panels and asks for the keyboard again.
				commentFaceLL.setVisibility(View.GONE);
				commentVoiceLL.setVisibility(View.GONE);
				imm.showSoftInput(commentET, 0);
			}
		});
		containerRL
				.setOnGetSoftInputHeightCallback(new InterapteSoftInputRelativeLayout.IOnGetSoftInputHeightCallback() {

					@Override
					public void onSoftChange(boolean isShowSoftInput) {
						// Only the keyboard-shown event is handled. When it opens, the text bar is
						// shown and both panels are hidden, and a hide event changes nothing here.
						if (isShowSoftInput) {
							commentLL.setVisibility(View.VISIBLE);
							commentVoiceLL.setVisibility(View.GONE);
							commentFaceLL.setVisibility(View.GONE);
						}
					}

					@Override
					public void onGetSoftInputHeight(int softInputHeight) {

						// The measured keyboard height is saved under "soft_height" only when it
						// differs from the stored value, which avoids a write on every layout
						// pass.
						if (SharedPrefer.getInt(
								"soft_height", 0) != softInputHeight) {
							SharedPrefer.setInt(
									"soft_height",
									softInputHeight);
						}

						// #region 按照软键盘高度，设置语音输入布局高度

						LinearLayout.LayoutParams lp = (android.widget.LinearLayout.LayoutParams) commentVoiceLL
								.getLayoutParams();
						// The voice panel and, below, the face panel get the same height as the
						// keyboard, so both fill the space the keyboard used.
						lp.height = softInputHeight;
						commentVoiceLL.setLayoutParams(lp);

						// #endregion

						// #region 按照软键盘高度，设置表情输入布局高度

						lp = (android.widget.LinearLayout.LayoutParams) commentFaceLL
								.getLayoutParams();
						lp.height = softInputHeight;
						commentFaceLL.setLayoutParams(lp);

						// #endregion

					}
				});

		commentFaceViewPager.setCommentFaceCallback(new ICommentFaceCallback() {

			@Override
			public void onFaceDelete() {
				String oriContent = commentET.getText().toString();
				// With a selection, the selected range is removed and the caret moves to its
				// start. For example, start 5 and end 8 delete characters 5 to 7 and leave the
				// caret at 5.
				int start = commentET.getSelectionStart();
				int end = commentET.getSelectionEnd();
				if (end > start) {
					StringBuilder sBuilder = new StringBuilder(oriContent);
					sBuilder.delete(start, end);
					commentET.setText(ExpressionUtil
							.getFaceCharSequence(sBuilder.toString(),
									(int) (1.3f * commentET.getTextSize())));
					commentET.setSelection(start);
				} else if (start == end && start > 0) {
					String tempString = oriContent.substring(0, start);
					int deleteLength = ExpressionUtil
							.getDeleteLength(tempString);
					if (deleteLength > 0) {
						StringBuilder sBuilder = new StringBuilder(oriContent);
						sBuilder.delete(start - deleteLength, start);
						commentET.setText(ExpressionUtil
								.getFaceCharSequence(sBuilder.toString(),
										(int) (1.3f * commentET.getTextSize())));
						commentET.setSelection(start - deleteLength);
					}
				}
			}

			@Override
			public void onFaceChoose(String key) {
				String oriContent = commentET.getText().toString();
				// A negative selection start is clamped to 0, so the face key goes at the
				// beginning. The caret then moves to just after the inserted key.
				int index = Math.max(commentET.getSelectionStart(), 0);
				StringBuilder sBuilder = new StringBuilder(oriContent);
				sBuilder.insert(index, key);
				String content = sBuilder.toString();
				commentET.setText(ExpressionUtil.getFaceCharSequence(content,
						(int) (1.3f * commentET.getTextSize())));
				commentET.setSelection(index + key.length());
			}
		});
	}

	/**
	 * True when any of the text bar, voice panel or face panel is visible. It is false before the
	 * views exist, when commentLL is still null.
	 */
	public boolean isCommentShow() {
		if (commentLL != null) {
			if (commentLL.getVisibility() == View.VISIBLE) {
				return true;
			}
			if (commentVoiceLL.getVisibility() == View.VISIBLE) {
				return true;
			}
			if (commentFaceLL.getVisibility() == View.VISIBLE) {
				return true;
			}
			return false;
		}
		return false;
	}

	/**
	 * 初始化下拉刷新列表
	 */
	private void initRefreshListView() {

		// The transparent divider is replaced right away by a 1 px bitmap divider. Headers and
		// footers get no divider.
		actualListView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		actualListView.setSelector(new ColorDrawable(Color.TRANSPARENT));
		Bitmap dividerBitmap = CommonBitmapUtil.getRGB_565Bitmap(
				MyApplication.getInstance(), R.drawable.baby_dynamic_list_divider);
		BitmapDrawable dividerDrawable = new BitmapDrawable(dividerBitmap);
		actualListView.setDivider(dividerDrawable);
		actualListView.setDividerHeight(1);
		actualListView.setHeaderDividersEnabled(false);
		actualListView.setFooterDividersEnabled(false);

		// The handler is replaced with a new instance here, so runnables posted earlier to the old
		// handler stay on the old one.
		handler = new Handler();

		// Load-more starts disabled. onTopRefresh and onBottomRefresh enable it once there is data
		// and older items may exist.
		actualListView.setPullLoadEnable(false);
		actualListView.setXListViewListener(this);

		actualListView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Any touch on the list while the text bar is showing closes the whole comment
				// input and brings back the menu. Returning false lets the list still scroll or
				// click.
				if (commentLL.getVisibility() != View.GONE) {
					commentLL.setVisibility(View.GONE);
					commentVoiceLL.setVisibility(View.GONE);
					commentFaceLL.setVisibility(View.GONE);
					imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
					mMainActi.showMenu();
				}
				return false;
			}
		});
	}

	/**
	 * 初始化顶部广告
	 */
	private void initBannerView() {
		// The banner header is added before the notice banner, so it sits at the top of the list.
		banner = View.inflate(MyApplication.getInstance(),
				R.layout.baby_dynamic_banner, null);
		bannerView = (BannerView) banner.findViewById(R.id.bannerView);
		actualListView.addHeaderView(banner);
	}

	/**
	 * 初始化底部无源view
	 */
	private void initFootView() {
		footLL = (RelativeLayout) View.inflate(MyApplication.getInstance(),
				R.layout.baby_dynamic_default_new, null);
		goDetectBtn = (Button) footLL.findViewById(R.id.go_detect_btn);
		// The button text depends on the current baby type, set by setFootip.
		setFootip();
		ImageView iv = (ImageView) footLL
				.findViewById(R.id.dynamic_dafault_comic_iv);
		// The footer picture is decoded as an RGB_565 bitmap.
		iv.setImageBitmap(CommonBitmapUtil
				.getRGB_565Bitmap(mMainActi, R.drawable.dynamic_default_comic));
		goDetectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mMainActi != null) {
					// The open reason is logged before the add-photo screen starts. The
					// "go_select" extra is also set by the countdown path in goSelectRunnable.
					T0Event.sendT0OpenAddPhoto("no_timeline_button");// T0发帖页被打开原因参数
					Intent intent = new Intent(mMainActi,
							BabyAddPhotoActivity.class);
					intent.putExtra("go_select", true);
					startActivity(intent);
				}
			}
		});

		// The footer starts hidden and is not yet a list footer. The adapter's data listener adds
		// it only when the timeline is empty.
		footLL.setVisibility(View.GONE);
	}

	/**
	 * 设置无源按钮文字
	 */
	public void setFootip() {
		if (initOver()) {
			// Baby type 1 gets one label and every other type gets the other. switchBaby calls
			// this again, since the type can change.
			if (RelationUtil.getCurrentBabyType() == 1) {
				goDetectBtn.setText("开启时光轴");
			} else {
				goDetectBtn.setText("选择照片");
			}
		}
	}

	private void initNoticeBanner() {
		RelativeLayout noticeBanner = (RelativeLayout) View.inflate(
				MyApplication.getInstance(), R.layout.banner_notice, null);
		noticeView = (NoticeBannerView) noticeBanner
				.findViewById(R.id.noticeView);
		// The notice banner reports back through this fragment's NoticeBannerView.Callback
		// methods, such as getNoticeActivity and onUnlogin.
		noticeView.setCallback(this);
		actualListView.addHeaderView(noticeBanner);
	}

	private void initData() {
		// Clears the banner and asks the data model to reset. The model answers through
		// onResetData, which builds a new adapter.
		bannerView.reset();
		dynamicData.resetData();
	}

	/**
	 * 有动态时刷新活动
	 */
	private void initActiveData() {
		// Banner activity content is only refreshed when the adapter has at least one item.
		if (hasDynamic()) {
			bannerView.refreshActive();
		}
	}

	public void refreshTop() {
		if (initOver()) {
			actualListView.refresh();
		}
	}

	private void stopRefresh() {
		// Both top and bottom loads are stopped, so a reply for the previous baby does not arrive
		// after switchBaby resets the data.
		dynamicData.stopTopRefresh();
		dynamicData.stopBottomRefresh();
	}

	/**
	 * 处理底部menu的点击
	 */
	@SuppressLint("Recycle")
	public void handlerMemuClick() {

		if (initOver()) {
			// A synthetic ACTION_CANCEL at the current time ends any touch the list is still
			// handling before the refresh starts.
			actualListView.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, 0, 0, 0));
			actualListView.refresh();
		}
	}

	/** 主页面响应推送消息进行的刷新操作 */
	public void refreshToResponseUmengPush() {
		// Refreshes only when the list is scrolled to the very top, so a user reading further down
		// keeps their place.
		if (actualListView.getFirstVisiblePosition() == 0) {
			actualListView.refresh();
		}
	}

	public void refreshBottom() {
		dynamicData.bottomRefresh();
	}

	/**
	 * 设置上拉是否有下一页
	 * 
	 * @param enable
	 */
	private void setPullEnable(final boolean enable) {
		// Posted to the handler so callers on any thread can change the load-more state.
		handler.post(new Runnable() {

			@Override
			public void run() {
				actualListView.setPullLoadEnable(enable);
			}
		});
	}

	/**
	 * 获得请求，懒加载
	 * 
	 * @return
	 */
	private RequestUtil getRequestUtil() {
		if (requestUtil == null) {
			requestUtil = new RequestUtil();
		}
		return requestUtil;
	}

	@Override
	public void onResume() {
		super.onResume();
		// On every resume, the screen checks run again, the music-story guide may show, and the
		// pull-refresh header position is reset.
		onScreen();
		discoveryMenu.showMusicStoryGuide();
		actualListView.resetPullRefreshPosition();
	}
	/**
	 * 界面出现时的处理
	 */
	public void onScreen() {
		if (initOver()) {
			// Runs in order: first-upload prompt, guide prompts, close any open comment input,
			// visit banner, new-media refresh, then the empty-timeline countdown.
			showFirstUpload();
			showSBGuide();
			hideComment();

			noticeView.showVisitBanner();
			refreshNewMedia();

			if (goAddPage) {
				// Any pending countdown is removed before posting again, so repeated resumes keep
				// only one. The delay is the server countdown seconds times 1000, so 5 gives 5000
				// ms.
				handler.removeCallbacks(goSelectRunnable);
				handler.postDelayed(goSelectRunnable, ServerConfig
						.getBlank_Countdown_Sec() * 1000L);
			}
		}
	}

	private void refreshNewMedia() {
		if (hasDynamic()) {
			bannerView.refreshNewMedia();
		}
	}

	private void showSBGuide() {
		if (mMainActi == null) {
			return;
		}
		// The guide prompts are only for baby type 1.
		if (RelationUtil.getCurrentBabyType() != 1) {
			return;
		}

		long firstUseDate = SharedPrefer.getLong(
				"com.ralmeza.brirenix.guide.first_use_date", 0);
		long currentDate = DateUtil.getDateByTime(System.currentTimeMillis());

		// The difference between the stored first-use date and today's value from DateUtil picks a
		// prompt. 1 shows nothing, 2 offers the camera, and 3 offers the invite screen.
		long delta = currentDate - firstUseDate;
		if (delta == 1) {
		} else if (delta == 2) {
			// Each dated prompt has its own flag, set before the dialog is shown, so it appears at
			// most once even if the user leaves it unanswered.
			boolean thirdDayPromt = SharedPrefer
					.getBoolean(
							"com.ralmeza.brirenix.guide.third_day_prompt",
							false);
			if (!thirdDayPromt) {
				SharedPrefer.setBoolean(
						"com.ralmeza.brirenix.guide.third_day_prompt",
						true);
				// The camera flag is shared with the open-count check below, so the camera dialog
				// is shown at most once across both paths.
				boolean isUseCamera = SharedPrefer.getBoolean(
						"com.ralmeza.brirenix.guide.is_use_camera",
						false);
				if (!isUseCamera) {
					SharedPrefer.setBoolean(
							"com.ralmeza.brirenix.guide.is_use_camera",
							true);
					if (mMainActi != null) {
						DialogUtil
								.getWXStringDialog(
										mMainActi,
										null,
										"最省空间的宝宝录像机，每天和宝宝录段视频分享给全家吧。",
										"下次再说", "试试", null,
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												mMainActi
														.startActivity(UtilTool
																.getProperCameraActivityIntent(mMainActi));
											}
										}, false).show();
					}
				}
			}
		} else if (delta == 3) {
			boolean fourthDayPromt = SharedPrefer
					.getBoolean(
							"com.ralmeza.brirenix.guide.fourth_day_prompt",
							false);
			if (!fourthDayPromt) {
				SharedPrefer
						.setBoolean(
								"com.ralmeza.brirenix.guide.fourth_day_prompt",
								true);
				DialogUtil
						.getWXStringDialog(
								mMainActi,
								"好产品推荐给朋友用吧",
								"很多宝爸宝妈都喜欢口袋宝宝，给朋友们推荐下吧，还有礼品哦!",
								"不好，下次再说", "好，推荐下吧", null,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										mMainActi
												.startActi(InviteOthersActivity.class);
									}
								}, false).show();
			}
		}
		// Independently of the date, the camera dialog is also offered when the activity's
		// openCount is exactly 5 and it was never shown.
		if (mMainActi.openCount == 5) {
			boolean isUseCamera = SharedPrefer.getBoolean(
					"com.ralmeza.brirenix.guide.is_use_camera", false);
			if (!isUseCamera) {
				SharedPrefer.setBoolean(
						"com.ralmeza.brirenix.guide.is_use_camera", true);
				DialogUtil.getWXStringDialog(mMainActi, null,
						"最省空间的宝宝录像机，每天和宝宝录段视频分享给全家吧。", "下次再说", "试试", null,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								mMainActi.startActivity(UtilTool
										.getProperCameraActivityIntent(mMainActi));
							}
						}, false).show();
			}
		}

	}

	public void showFirstUpload() {

		// Nothing is shown until the "view_discovery_menu_v2" preference has been set true.
		if (!SharedPrefer
				.getBoolean(
						"view_discovery_menu_v2",
						false)) {
			return;
		}

		if (mMainActi != null && initOver()
				&& RelationUtil.getCurrentBabyType() == 1) {

			boolean showFirstDialog = SharedPrefer.getBoolean(
					"com.ralmeza.brirenix.guide.show_first_upload_main",
					false);
			// The album dialog needs the show_first_upload_main flag set, and shows only once
			// because main_album_promted is set before the dialog appears. Its button switches the
			// activity to item 1 and the album photo tab.
			if (showFirstDialog) {
				boolean albumScaned = SharedPrefer
						.getBoolean(
								"com.ralmeza.brirenix.guide.main_album_promted",
								false);
				if (!albumScaned) {
					SharedPrefer
							.setBoolean(
									"com.ralmeza.brirenix.guide.main_album_promted",
									true);
					DialogUtil
							.getWXStringDialog(
									mMainActi,
									null,
									"我们为" + MyApplication.getBabyName()
											+ "宝宝生成了成长时光轴，快来看看吧",
									"开启时光轴", null,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											mMainActi.switchItem(1);
											mMainActi.chooseAlbumPhotoTab();
										}
									}, null, false).show();
				}
			}
		}
	}

	/**
	 * 界面离开时的处理
	 */
	@Override
	public void onPause() {

		// Leaving the screen closes the comment input and stops any recording in progress. The
		// hint and voice widget are reset so a half-finished press does not carry over.
		hideComment();
		if (audioRecorder.isRecording()) {
			audioRecorder.finishRecord();
		}
		voiceRecordHintLL.setVisibility(View.GONE);
		commentVoiceLL.resetInteraction();
		super.onPause();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (hidden) {
			// Only hiding pauses the adapter. Becoming visible again does not call anything on it
			// here.
			dynamicAdapter.onPause();
		}
		super.onHiddenChanged(hidden);
	}

	/** 刷新视频播放数 */
	public void onEventMainThread(DynamicVideoViewCountEvent videoViewCountEvent) {
		// EventBus calls this method on the main thread because of its onEventMainThread name, so
		// the adapter can be touched directly.
		HeHeDebug.e("dynamic refresh viewcount");
		notifyViewCount();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onActivityCreated. The banner's flipping is stopped and
		// the model's data cleared before the fragment goes away.
		EventBus.getDefault().unregister(this);
		if (bannerView != null) {
			bannerView.stopFlipping();
		}
		dynamicData.clearData();
		super.onDestroy();
	}

	/**
	 * 通知时间轴adapter
	 */
	public void notifyData() {
		// Null check because data callbacks can arrive before onResetData has created the first
		// adapter.
		if (dynamicAdapter != null) {
			dynamicAdapter.notifyDataSetChange();
		}
	}

	/**
	 * 通知时间轴adapter刷新视频播放数量
	 */
	public void notifyViewCount() {
		if (dynamicAdapter != null) {
			dynamicAdapter.notifyViewCount();
		}
	}

	/**
	 * 获取时间轴数量
	 * 
	 * @return
	 */
	public int getDynamicSize() {
		// Reads the model's static list. It returns 0 when the list is null.
		return DynamicDataModle.dynamicList != null ? DynamicDataModle.dynamicList
				.size() : 0;
	}

	/**
	 * 注册点赞广播
	 */
	private void registerPhotoNiceReceiver() {

		if (mMainActi != null) {

			if (photoNiceReceiver == null) {
				photoNiceReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {

						String action = intent.getAction();
						if (StringUtil
								.equal(action,
										"com.ralmeza.brirenix.photo_nice_social")) {

							// A missing or zero photo id is ignored. Otherwise the search stops at
							// the first timeline item holding a photo with that id.
							final long photoId = intent.getLongExtra(
									"nice_photo_id", 0);
							if (photoId > 0) {
								boolean isEnd = false;
								for (int i = 0; i < DynamicDataModle.dynamicList
										.size(); i++) {
									Dynamic dynamic = DynamicDataModle.dynamicList
											.get(i);
									ArrayList<Photo> photoList = dynamic.photoList;
									if (photoList != null
											&& photoList.size() > 0) {
										for (int j = 0; j < photoList.size(); j++) {
											final Photo photo = photoList
													.get(j);
											if (photo.id == photoId) {
												isEnd = true;
												break;
											}
										}
									}
									if (isEnd) {
										ArrayList<Integer> likeUsers = dynamic.likeUsers;
										if (likeUsers == null) {
											likeUsers = new ArrayList<Integer>();
											dynamic.likeUsers = likeUsers;
										}
										// The logged-in user is added to that item's likers only
										// once, and the like text is refreshed only when the list
										// actually changed.
										if (!likeUsers.contains(MyApplication
												.getLoginUserId())) {
											likeUsers.add(MyApplication
													.getLoginUserId());
											dynamicAdapter.notifyNiceTxt();
										}

										break;

									}
								}
							}
						} else if (StringUtil
								.equal("com.ralmeza.brirenix.music_story.music_story_success",
										action)) {

							// A music-story success broadcast triggers a full pull refresh of the
							// timeline.
							actualListView.refresh();

						}
					}
				};
			}
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ralmeza.brirenix.photo_nice_social");
			filter.addAction("com.ralmeza.brirenix.music_story.music_story_success");
			registerAppReceiver(photoNiceReceiver, filter);
		}
	}

	/**
	 * 注册仅接收本应用发送的广播
	 */
	private void registerAppReceiver(BroadcastReceiver receiver,
			IntentFilter filter) {
		// From API 33 (TIRAMISU), registerReceiver takes an export flag. RECEIVER_NOT_EXPORTED
		// keeps other apps from delivering to these receivers, and older versions use the
		// two-argument call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			mMainActi.registerReceiver(receiver, filter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			mMainActi.registerReceiver(receiver, filter);
		}
	}

	/**
	 * 解注册 点赞广播
	 */
	private void unregisterPhotoNiceReceiver() {
		// Unregisters and clears the field, so a later register call builds a fresh receiver.
		if (mMainActi != null && photoNiceReceiver != null) {
			mMainActi.unregisterReceiver(photoNiceReceiver);
			photoNiceReceiver = null;
		}
	}

	public void albumRefresh(ArrayList<Long> deletedIds,
			ArrayList<Photo> modifiedPhotoes) {
		// Passes deleted ids and changed photos to the data model, which applies them to the
		// timeline.
		dynamicData.albumRefresh(deletedIds, modifiedPhotoes);
	}

	/**
	 * 注册 删除照片广播
	 */
	private void registerPhotoDeleteReceiver() {
		if (mMainActi != null) {
			if (photoDeleteReceiver == null) {
				photoDeleteReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if (action.equals("com.ralmeza.brirenix.photo_delete")) {
							long photoId = intent.getLongExtra(
									"delete_photo_id", 0);
							// The single deleted id is wrapped in a list to reuse albumRefresh.
							// The changed photos come from a serializable extra and may be absent.
							ArrayList<Long> deletedIds = new ArrayList<Long>();
							deletedIds.add(photoId);
							@SuppressWarnings("unchecked")
							ArrayList<Photo> modifiedPhotoes = (ArrayList<Photo>) intent
									.getSerializableExtra("com.ralmeza.brirenix.photodelete.modify_photoes");

							albumRefresh(deletedIds, modifiedPhotoes);

						} else if (StringUtil
								.equal(action,
										"com.brirenix.uploading.photo.delete.action")) {
							// A deleted upload-in-progress photo only needs the adapter to rebuild
							// its rows.
							dynamicAdapter.notifyData();
						}
					}
				};
			}
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ralmeza.brirenix.photo_delete");
			filter.addAction("com.brirenix.uploading.photo.delete.action");
			registerAppReceiver(photoDeleteReceiver, filter);
		}
	}

	/**
	 * 解注册 删除照片广播
	 */
	private void unRegisterPhotoDeleteReceiver() {
		if (mMainActi != null && photoDeleteReceiver != null) {
			mMainActi.unregisterReceiver(photoDeleteReceiver);
			photoDeleteReceiver = null;
		}
	}

	@Override
	public void onDestroyView() {
		// Receivers are unregistered with the view. EventBus stays registered until onDestroy.
		unRegisterPhotoDeleteReceiver();
		unregisterPhotoNiceReceiver();
		unRegisterUploadReceiver();
		unRegisterDetectBroadcast();
		unRegisterBabyInfoChangeReceiver();
		super.onDestroyView();
	}

	@Override
	public void onRefresh() {
		// A pull-down asks the model for newer items. The result comes back through onTopRefresh.
		dynamicData.topRefresh();
	}

	@Override
	public void onLoadMore() {
		refreshBottom();
	}

	/**
	 * 注册 上传结果展示刷新广播
	 */
	private void registerUploadReceiver() {
		if (mMainActi != null) {
			if (uploadReceiver == null) {
				uploadReceiver = new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						String action = intent.getAction();
						if (StringUtil.equal(action,
								"com.ralmeza.upload_media_change")) {
							if (dynamicAdapter != null) {
								dynamicAdapter.refreshUploadProgress();
							}
						} else if (StringUtil.equal(action,
								"com.ralmeza.upload_media_notify")) {
							if (dynamicAdapter != null) {
								// The item count is compared before and after the upload update.
								// Going from 0 to more than 0 means the timeline just got its
								// first item, so the banner media and activity content are
								// refreshed.
								int sizeBefore = dynamicAdapter.getCount();
								dynamicAdapter.notifyUploadDataChange();
								int sizeAfter = dynamicAdapter.getCount();
								if (sizeBefore == 0 && sizeAfter > 0) {
									bannerView.forceRefreshNewMedia();
									initActiveData();
								}
							}
						} else if (StringUtil
								.equal(action,
										"com.ralmeza.brirenix.action_upload_net_change")) {
							if (dynamicAdapter != null) {
								// After a network change, the adapter's network state is reset
								// before the upload progress is redrawn.
								dynamicAdapter.resetNetState();
								dynamicAdapter.refreshUploadProgress();
							}
						}
					}
				};
			}
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.ralmeza.upload_media_change");
			filter.addAction("com.ralmeza.upload_media_notify");
			filter.addAction("com.ralmeza.brirenix.action_upload_net_change");
			registerAppReceiver(uploadReceiver, filter);
		}
	}

	/**
	 * 解注册 上传结果展示刷新广播
	 */
	private void unRegisterUploadReceiver() {
		if (mMainActi != null && uploadReceiver != null) {
			mMainActi.unregisterReceiver(uploadReceiver);
			uploadReceiver = null;
		}
	}

	/**
	 * 是否有动态
	 * 
	 * @return
	 */
	private boolean hasDynamic() {
		return dynamicAdapter != null && dynamicAdapter.getCount() > 0;
	}

	/**
	 * 注册检测广播
	 */
	private void registerDetectBroadcast() {
		// Unlike the other receivers, the IntentFilter is built even when there is no activity,
		// but registration still requires one.
		if (detectReceiver == null) {
			detectReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (StringUtil
							.equal(action,
									"com.ralmeza.brirenix.detect.get_history_detect_photo")) {
						if (hasDynamic()) {
							bannerView.forceRefreshNewMedia();
						}
					}
				}
			};
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralmeza.brirenix.detect.get_history_detect_photo");
		if (mMainActi != null) {
			registerAppReceiver(detectReceiver, filter);
		}
	}

	/**
	 * 处理检测结果
	 */
	public void handleDetect() {
		if (initOver()) {
			if (hasDynamic()) {
				// With detected photos, the banner is updated in one of three ways. A
				// default-new-photo state forces a refresh, an already shown new-photo view
				// refreshes normally, and otherwise a refresh is forced only for baby type 1 at
				// certain counts.
				int count = DetectData.babyPhotoList.size();
				if (count > 0 && DetectData.babyPhotoList.size() > 0) {
					if (bannerView.isDefaultShowNewPhoto()) {
						bannerView.forceRefreshNewMedia();
					} else if (bannerView.isNewPhotoShow()) {
						bannerView.refreshNewMedia();
					} else {
						if (RelationUtil.getCurrentBabyType() == 1
								&& isShowNewPhoto(DetectData.babyPhotoList
										.size())) {
							bannerView.forceRefreshNewMedia();
						}
					}
				} else if (DetectData.babyPhotoList.size() <= 0
						&& bannerView.isNewPhotoShow()) {
					bannerView.refreshNewMedia();
				}
			}
		}
	}

	private boolean isShowNewPhoto(int photoSize) {
		// Only the counts 36, 72, 144 and so on, each double the one before, up to 4608 return
		// true. For example, 144 matches and 145 does not.
		return photoSize == 36 || photoSize == 72 || photoSize == 144
				|| photoSize == 288 || photoSize == 576 || photoSize == 1152
				|| photoSize == 2304 || photoSize == 4608;
	}

	/**
	 * 解注册检测广播
	 */
	private void unRegisterDetectBroadcast() {
		if (detectReceiver != null && mMainActi != null) {
			mMainActi.unregisterReceiver(detectReceiver);
			detectReceiver = null;
		}
	}

	/**
	 * 注册宝宝信息改变(关系改变)广播
	 */

	private void registerBabyInfoChangeReceiver() {
		if (babyInfoChangeReceiver == null) {
			babyInfoChangeReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (StringUtil.equal(action,
							"com.ralmeza.brirenix.babies.action_relation_change_refresh")) {
						// A relation change redraws all rows and rechecks whether the invite
						// banner should show.
						if (dynamicAdapter != null) {
							dynamicAdapter.notifyDataSetChanged();
							noticeView.showIfShowInviteBanner();
						}
					} else if (StringUtil.equal(action,
							"com.ralmeza.remind.receive_new_message")) {
						noticeView.handleNewMessage();
					} else if (StringUtil
							.equal(action,
									"com.ralmeza.brirenix.dynamic.action_timeline_comment_change")) {

						try {
							long timeLineId = intent.getLongExtra(
									"com.ralmeza.brirenix.dynamic.timeline_id", 0);
							@SuppressWarnings("unchecked")
							ArrayList<Integer> likeUsers = (ArrayList<Integer>) intent
									.getSerializableExtra("com.ralmeza.brirenix.dynamic.timeline_likes");
							@SuppressWarnings("unchecked")
							ArrayList<Comment> comments = (ArrayList<Comment>) intent
									.getSerializableExtra("com.ralmeza.brirenix.dynamic.timeline_comment");
							// For a positive timeline id, the first matching item gets the new
							// likes and comments, each replaced only when its extra is present.
							// Both the like text and the comments are then redrawn.
							if (timeLineId > 0) {
								for (int i = 0; i < DynamicDataModle.dynamicList
										.size(); i++) {
									Dynamic dynamic = DynamicDataModle.dynamicList
											.get(i);
									if (dynamic.id == timeLineId) {
										if (likeUsers != null) {
											dynamic.likeUsers = likeUsers;
										}
										if (comments != null) {
											dynamic.commentList = comments;
										}
										dynamicAdapter.notifyNiceTxt();
										dynamicAdapter.notifyComment();
										break;

									}
								}
							}
						} catch (Exception e) {
						}
					}
				}
			};
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralmeza.brirenix.babies.action_relation_change_refresh");
		filter.addAction("com.ralmeza.remind.receive_new_message");
		filter.addAction("com.ralmeza.brirenix.dynamic.action_timeline_comment_change");
		if (mMainActi != null) {
			registerAppReceiver(babyInfoChangeReceiver, filter);
		}
	}

	/**
	 * 解注册宝宝信息改变（关系改变）广播
	 */

	private void unRegisterBabyInfoChangeReceiver() {
		if (babyInfoChangeReceiver != null && mMainActi != null) {
			mMainActi.unregisterReceiver(babyInfoChangeReceiver);
		}
	}

	/**
	 * 切换宝宝时调用
	 */
	public void switchBaby() {
		if (initOver()) {
			// Re-arms the empty-timeline countdown, clears the unread count and updates the footer
			// text for the new baby before stopping loads and reloading data.
			goAddPage = true;
			noticeView.reset();
			BabyMainActivity.unreadMsgCount = 0;
			setFootip();
			stopRefresh();

			discoveryMenu.reloadDiscoveryMenu();
			// The discovery menu is reloaded and fetched again with the same argument as in
			// onCreateView.
			discoveryMenu.getDiscoveryMenu(3600000L);

			initData();
			noticeView.getData();
		}
	}

	// #region 日记

	public void deleteDiary(ArrayList<Long> diaryIds) {
		// Diary deletions and edits are passed straight to the data model.
		dynamicData.deleteDiary(diaryIds);
	}

	public void albumDiaryRefresh(ArrayList<DeletedDiary> deletedDiaryList,
			ArrayList<DiaryInfo> modifiedDiaryList) {
		dynamicData.albumDiaryRefresh(deletedDiaryList, modifiedDiaryList);
	}

	// #endregion

	// #region 时间轴回调接口

	@Override
	public void onResetData() {

		// Posted to the main thread because the model may call this from another thread. A new
		// adapter is built over the same static list on each reset.
		handler.post(new Runnable() {

			@Override
			public void run() {
				if (mMainActi != null) {
					dynamicAdapter = new DynamicAdapter(mMainActi,
							DynamicDataModle.dynamicList, actualListView,
							commentCallback);
					dynamicAdapter
							.setDataChangeListener(new DynamicAdapter.DataChangeListener() {

								@Override
								public void onDataChange(boolean hasData) {
									if (hasData) {
										// With data, the empty footer is removed once and the
										// invite banner and discovery menu are shown. Without
										// data, the footer is added once and load-more, the invite
										// view, the banner and the menu are turned off.
										if (footLL.getVisibility() != View.GONE) {
											footLL.setVisibility(View.GONE);
											actualListView.removeFooterView(footLL);
										}
										noticeView.showInviteBanner();
										discoveryMenu.setVisibility(View.VISIBLE);
									} else {
										if (footLL.getVisibility() != View.VISIBLE) {
											footLL.setVisibility(View.VISIBLE);
											actualListView.addFooterView(footLL);
										}
										actualListView.setPullLoadEnable(false);
										noticeView.hideInviteView();
										bannerView.reset();
										discoveryMenu.setVisibility(View.GONE);

									}
								}
							});
					actualListView.setAdapter(dynamicAdapter);
					// After setting the adapter, a pull refresh starts 500 ms later to fetch fresh
					// data.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							actualListView.refresh();
						}
					}, 500);
				}
			}
		});

	}

	@Override
	public void checkDeleteBaby(final int babyId) {
		// The activity's baby-deletion check runs off the main thread.
		new Thread() {
			public void run() {
				mMainActi.checkDeleteBaby(babyId);
			};
		}.start();
	}

	@Override
	public void refreshAlbumPhoto() {
		mMainActi.dynamicRefresh();
	}

	@Override
	public void refreshAlbumDiary() {
		mMainActi.dynamicDiaryRefresh();
	}

	@Override
	public void onTopRefresh(final boolean refresh, final int babyId) {

		handler.post(new Runnable() {

			@Override
			public void run() {

				// Runs on the main thread. A failed refresh shows the failure text, while a
				// successful one redraws the list and clears the activity's red dot.
				initActiveData();

				if (!refresh) {
					actualListView.refreshFail("刷新失败");
				} else {
					notifyData();
					actualListView.refreshSuccess();
					mMainActi.dismissDynamicRedDot();
				}

				// Load-more is enabled whenever the list has items. It is turned off again when
				// the last item's id equals the stored first timeline id for this baby, meaning
				// the oldest item is already loaded. For example, a stored 42 and a last item 42
				// disable it.
				if (DynamicDataModle.dynamicList.size() <= 0) {
					setPullEnable(false);
				} else {
					setPullEnable(true);
				}
				long firstTimelineId = SharedPrefer.getLong("com.ralmeza.brirenix.dynamic.first_timeline_id" + babyId, 0);
				if (DynamicDataModle.dynamicList.size() > 0
						&& DynamicDataModle.dynamicList.get(
								DynamicDataModle.dynamicList.size() - 1).id == firstTimelineId) {
					setPullEnable(false);
				}
				// The current list and view counts are saved as this baby's cache after every top
				// refresh, success or failure.
				Dynamic.saveCacheDynamic(DynamicDataModle.dynamicList,
						DynamicDataModle.viewCountMap, babyId);

				// The refresh header is closed 500 ms later instead of at once.
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						actualListView.stopRefresh();
					}
				}, 500);
			}
		});

	}

	@Override
	public void onBottomRefresh(final boolean success,
			final boolean hasHistory, final boolean hasMore) {

		handler.post(new Runnable() {

			@Override
			public void run() {
				// Only a successful load changes anything. New history redraws the list, and
				// hasMore decides whether load-more stays on. The footer spinner is stopped in
				// every case.
				if (success) {
					if (hasHistory) {
						notifyData();
					}
					setPullEnable(hasMore);
				}

				actualListView.stopLoadMore();
			}
		});

	}

	@Override
	public void onNotifyData() {
		handler.post(new Runnable() {

			@Override
			public void run() {
				// Posted so the model can ask for a redraw from any thread.
				notifyData();
			}
		});
	}

	@Override
	public BabyMainActivity getNoticeActivity() {
		return mMainActi;
	}

	@Override
	public void onUnlogin() {
		// The session is cleared right away. The login screen then opens on the main thread with a
		// message and CLEAR_TOP, and this activity finishes.
		Login.unLogin();
		handler.post(new Runnable() {

			@Override
			public void run() {
				Intent intent = new Intent(mMainActi, NewLoginActivity.class);
				intent.putExtra("msg", "账号资料更新，请重新登录");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				mMainActi.finish();
			}
		});

	}

	// #endregion

	// #region 无时间轴时选取照片的操作引导
	private boolean goAddPage = true;
	/**
	 * Empty-timeline countdown. It opens the add-photo screen or the camera, depending on the
	 * server setting, only when the flag is still set, the footer shows, the activity is on screen
	 * and on item 0. It then clears the flag, so it fires once until switchBaby re-arms it.
	 */
	private Runnable goSelectRunnable = new Runnable() {

		@Override
		public void run() {
			if (goAddPage && footLL.getVisibility() == View.VISIBLE
					&& mMainActi.pageState == PageState.onScreen
					&& mMainActi.getCurrentItem() == 0) {
				goAddPage = false;
				T0Event.sendT0OpenAddPhoto("timer_cut_down_auto");
				Intent intent;
				if (StringUtil.equal(ServerConfig.getNew_hand_path(),
						"add_photo")) {
					intent = new Intent(mMainActi, BabyAddPhotoActivity.class);
				} else {
					intent = UtilTool.getProperCameraActivityIntent(mMainActi);
				}
				intent.putExtra("go_select", true);
				startActivity(intent);
			}
		}
	};

	// #endregion
}
