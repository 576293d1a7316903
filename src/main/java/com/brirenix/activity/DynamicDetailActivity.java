/*
 * Shows one timeline entry (a video, photos, a diary or a music diary) with its likes and
 * comments, and lets the user like it and post text, emoji or voice comments. onCreate finds the
 * views, builds the comment handlers, then loads the entry on a background thread; only a
 * successful load builds the list header, the comment adapter and the broadcast receiver. The
 * loaded dynamicDetailResult is shared state: the like and send handlers change its lists in
 * place, and noticeDynamic broadcasts them so other screens can match. The reply target
 * (timelineId, replyId, author) is written by the comment callback and read by the sending
 * threads. A main-thread Handler carries background results back to the views.
 */
package com.brirenix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.active.ActiveActivity;
import com.brirenix.adapter.DynamicDetailAdapter;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.Album;
import com.brirenix.bean.Baby;
import com.brirenix.bean.DiaryInfo;
import com.brirenix.bean.Dynamic;
import com.brirenix.bean.DynamicDetailResult;
import com.brirenix.bean.Photo;
import com.brirenix.bean.UploadToken;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.bitmap.ShowData;
import com.brirenix.cache.loader.PhotoThumbLoader;
import com.brirenix.cache.memorycache.VideoViewCountCache;
import com.brirenix.comment.Comment;
import com.brirenix.comment.CommentCallback;
import com.brirenix.comment.CommentFaceGuideView;
import com.brirenix.comment.CommentFaceViewPager;
import com.brirenix.comment.CommentResult;
import com.brirenix.comment.expression.ExpressionUtil;
import com.brirenix.common.RescodeType;
import com.brirenix.diary.BlinkingDairyScanActivity;
import com.brirenix.interfaces.ICommentFaceCallback;
import com.brirenix.log.LogUtil;
import com.brirenix.media.AudioRecorder;
import com.brirenix.musicstory.bean.MusicData;
import com.brirenix.net.NetworkUtil;
import com.brirenix.net.RequestUtil;
import com.brirenix.net.okhttp.eventbus.VideoViewCountEvent;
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
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//日志时间线详情页面
public class DynamicDetailActivity extends BaseActivity implements OnClickListener {
	/**
	 * Cover size handed to the thumbnail loader when the video cover is drawn in setHeaderContent.
	 */
	private int videoSize = ShowData.getVideoCoverSize();
	
	private LinearLayout backLL;
	private LinearLayout commentLL;
	private EditText commentET;
	private Button sendBtn;
	private ListView listView;
	
	private TextView promptTV;
	private ProgressBar promptPB;
	
	/**
	 * Decoded once as RGB_565 in initData; the like handlers swap between these two instead of
	 * decoding again on each tap.
	 */
	private Bitmap niceDone;
	private Bitmap niceGone;
	/**
	 * Written by the loading thread in getDynamicDetail and null until then; views read it only
	 * from the load callback onward, and initContent assumes its dynamic is non-null.
	 */
	private DynamicDetailResult dynamicDetailResult;
	/**
	 * Created in initData on the main thread, so every post from the worker threads and upload
	 * callbacks runs on the UI thread.
	 */
	private Handler handler;
	private InputMethodManager imm;
	private DynamicDetailAdapter dynamicDetailAdapter;
	/**
	 * Starts as the intent extra and is overwritten by commentCallback with whatever id its caller
	 * passes; send threads read it when they build the request.
	 */
	private long timelineId;
	private RequestUtil requestUtil;
	private PhotoThumbLoader thumbLoader;
	private LinearLayout voiceRecordHintLL;
	private InterapteSoftInputRelativeLayout containerRL;
	private VoiceCommentInteractionLL commentVoiceLL;
	/**
	 * Built in initComment and used by the header's comment button and by the adapter's reply
	 * callback to open the input bar for a given target.
	 */
	private CommentCallback commentCallback;

	private RelativeLayout voiceBtnRL;
	private Button commentFaceBtn;
	private LinearLayout commentFaceLL;
	private CommentFaceViewPager commentFaceViewPager;
	private CommentFaceGuideView commentFaceGuideView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.baby_activity_dynamic_detail);
		// Registration lets VideoViewCountEvent reach onEventMainThread; onDestroy unregisters it.
		EventBus.getDefault().register(this);
		
		// Order matters: the view fields must be assigned before setViews and initComment attach
		// listeners to them, and initComment must build commentCallback before initData can lead
		// to initContent and the header handlers that call it.
		getViews();
		setViews();
		initComment();
		initData();
	}

	@Override
	protected void getViews() {
		backLL = (LinearLayout) findViewById(R.id.back_ll);
		commentLL = (LinearLayout) findViewById(R.id.comment_ll);
		commentET = (EditText) findViewById(R.id.comment_et);
		sendBtn = (Button) findViewById(R.id.comment_send_btn);
		promptTV = (TextView) findViewById(R.id.prompt_tv);
		promptPB = (ProgressBar) findViewById(R.id.prompt_pb);
		listView = (ListView) findViewById(R.id.content_lv);
		containerRL = (InterapteSoftInputRelativeLayout) findViewById(R.id.container_rl);
		voiceBtnRL = (RelativeLayout) findViewById(R.id.voice_btn_rl);
		commentFaceBtn = (Button) findViewById(R.id.face_btn);
		commentVoiceLL = (VoiceCommentInteractionLL) findViewById(R.id.voice_ll);
		commentFaceLL = (LinearLayout) findViewById(R.id.face_ll);
		voiceRecordHintLL = (LinearLayout) findViewById(R.id.voice_rcd_hint_rcding);
	
		commentFaceViewPager = (CommentFaceViewPager) findViewById(R.id.commentFaceViewPager);
		commentFaceGuideView = (CommentFaceGuideView) findViewById(R.id.commentFaceGuideView);
		// Links the emoji pager to its page indicator view.
		commentFaceViewPager.bindGuideView(commentFaceGuideView);
	}

	@Override
	protected void setViews() {
		backLL.setOnClickListener(this);
	}

	private  void initData() {
		// A missing extra gives 0, which the check below treats as a bad parameter.
		timelineId = getIntent().getLongExtra("timeLineId", 0);
		requestUtil = new RequestUtil();
		thumbLoader = new PhotoThumbLoader();
		handler = new Handler();
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Both like icons are decoded here, before any request, so the header can use them as soon
		// as the load finishes.
		niceDone = CommonBitmapUtil.getRGB_565Bitmap(this, R.drawable.baby_nice_selected);
		niceGone = CommonBitmapUtil.getRGB_565Bitmap(this, R.drawable.baby_nice_unselect);
		
		// Any id of zero or less skips the request and shows the raw id in the prompt, for example
		// "传参错误，动态Id:0".
		if (timelineId <= 0) {
			promptPB.setVisibility(View.GONE);
			promptTV.setText("传参错误，动态Id:"+timelineId);
		} else {
			// The callback runs on the worker thread that did the request, so it moves to the UI
			// thread before touching views.
			getDynamicDetail(new Runnable() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// If the activity was destroyed while the request was in flight, the
							// result is dropped so no dead views are updated.
							if (destroyed) {
								return;
							}
							// 网络错误
							if (dynamicDetailResult.rescode == RescodeType.ERROR_REQ) {
								promptPB.setVisibility(View.GONE);
								promptTV.setText("网络错误，请检查网络");
							} else if (dynamicDetailResult.rescode == RescodeType.SUCCESS
									&& dynamicDetailResult.dynamic != null) {
								// The receiver is registered only after a successful load, because
								// its handlers change the loaded photo and like lists.
								registerPhotoDeleteReceiver();
								initContent();
							} else if (dynamicDetailResult.rescode == RescodeType.TIMELINE_NOT_EXIT) {
								// 动态已删除
								promptPB.setVisibility(View.GONE);
								promptTV.setText("该动态已删除");
							}else{
								// Every other outcome lands here, including a success code that
								// came back with no dynamic, and the prompt shows the raw rescode.
								promptPB.setVisibility(View.GONE);
								promptTV.setText("请求失败(错误码"+dynamicDetailResult.rescode+")");
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * Turns the loaded entry into the page: it hides the prompt, shows the input bar, makes sure
	 * both lists exist, builds the header, broadcasts the current state and installs the comment
	 * adapter.
	 */
	private void initContent() {
		promptPB.setVisibility(View.GONE);
		promptTV.setVisibility(View.GONE);
		commentLL.setVisibility(View.VISIBLE);
		
		// The send handlers append to commentList, and the like handlers call contains, add and
		// remove on likeUsers, without null checks, so both lists must exist from here on.
		if (dynamicDetailResult.dynamic.commentList == null) {
			dynamicDetailResult.dynamic.commentList = new ArrayList<Comment>();
		}
		if (dynamicDetailResult.dynamic.likeUsers == null) {
			dynamicDetailResult.dynamic.likeUsers = new ArrayList<Integer>();
		}

		// The header is added before setAdapter, which older platform versions require for
		// ListView headers.
		setListHeader();
		
		// Broadcasts the freshly loaded likes and comments once, before any user action.
		noticeDynamic();
		
		// The adapter gets the same list that the send handlers append to before they call
		// notifyDataSetChanged.
		dynamicDetailAdapter = new DynamicDetailAdapter(this, dynamicDetailResult.dynamic.commentList);
		listView.setAdapter(dynamicDetailAdapter);
		
		dynamicDetailAdapter.setCallback(new DynamicDetailAdapter.Callback() {
			// A reply from a comment row goes through the same callback as the header's comment
			// button, with the row's reply id and author.
			@Override
			public void respondComment(Long replyId, Integer author) {
				commentCallback.callback(timelineId, replyId, author);
			}
		});
	}
	
	/**
	 * Inflates the header, keeps its views in fields for later redraws (the photo-delete receiver
	 * calls setHeaderContent again), fills it through initHeader and attaches it to the list.
	 */
	private void setListHeader() {
		View headerView = View.inflate(this, R.layout.dynamic_detail_header, null);
		dynamicTimeTV = (TextView) headerView.findViewById(R.id.dynamic_time_tv);
		viewCountTV = (TextView) headerView.findViewById(R.id.viewcount_tv);
		niceTV = (TextView) headerView.findViewById(R.id.nice_tv);
		videoIV = (ImageView) headerView.findViewById(R.id.video_iv);
		photoIV1 = (ImageView) headerView.findViewById(R.id.photo_iv_1);
		photoIV2 = (ImageView) headerView.findViewById(R.id.photo_iv_2);
		photoIV3 = (ImageView) headerView.findViewById(R.id.photo_iv_3);
		photoIV4 = (ImageView) headerView.findViewById(R.id.photo_iv_4);
		photoIV5 = (ImageView) headerView.findViewById(R.id.photo_iv_5);
		photoIV6 = (ImageView) headerView.findViewById(R.id.photo_iv_6);
		photoIV7 = (ImageView) headerView.findViewById(R.id.photo_iv_7);
		photoIV8 = (ImageView) headerView.findViewById(R.id.photo_iv_8);
		photoIV9 = (ImageView) headerView.findViewById(R.id.photo_iv_9);
		niceIV = (ImageView) headerView.findViewById(R.id.nice_iv);
		videoRL = (RelativeLayout) headerView.findViewById(R.id.video_rl);
		niceRL = (RelativeLayout) headerView.findViewById(R.id.nice_iv_rl);
		photoLL1 = (LinearLayout) headerView.findViewById(R.id.photo_ll_1);
		photoLL2 = (LinearLayout) headerView.findViewById(R.id.photo_ll_2);
		photoLL3 = (LinearLayout) headerView.findViewById(R.id.photo_ll_3);
		doCommentLL = (LinearLayout) headerView.findViewById(R.id.do_comment_ll);
		
		musicRL = (RelativeLayout) headerView.findViewById(R.id.music_rl);
		musicImgIV = (ImageView) headerView.findViewById(R.id.music_img_iv);
		
		// Must run after the fields above are assigned, because setHeaderContent and initHeader
		// write to them.
		initHeader();

		listView.addHeaderView(headerView);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// Any scroll-state change, whether a touch scroll, a fling or a return to idle,
				// closes the input bar, both panels and the keyboard.
				hideCommentAndDelayShowMenu();
			}
			@Override
			public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
			}
		});
	}
	
	/**
	 * Backs out in two steps: if the voice or emoji panel is open, only the panels close;
	 * otherwise the bar and keyboard are hidden, if the bar is not already gone.
	 */
	public void hideComment(){
		if(commentVoiceLL.getVisibility() == View.VISIBLE
				||commentFaceLL.getVisibility() == View.VISIBLE){
			commentVoiceLL.setVisibility(View.GONE);
			commentFaceLL.setVisibility(View.GONE);
		}else{
			if(commentLL.getVisibility() != View.GONE){
				commentLL.setVisibility(View.GONE);
				imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
			}
		}
	}
	
	/**
	 * Hides the bar, both panels and the keyboard in a single call; used after scrolls, after
	 * sends and by commentCallback.hideComments.
	 */
	public void hideCommentAndDelayShowMenu(){
		commentLL.setVisibility(View.GONE);
		commentFaceLL.setVisibility(View.GONE);
		commentVoiceLL.setVisibility(View.GONE);
		imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
	}
	
	/**
	 * Set in onActionDown and read in onActionUp to work out the clip length.
	 */
	private long beginRecordTime;
	private AudioRecorder audioRecorder = new AudioRecorder();
	/**
	 * True when the finger slid outside the voice button or the recorder failed; onActionUp then
	 * deletes the clip instead of sending it.
	 */
	private boolean cancelVoice = false;
	/**
	 * Wires the comment input: commentCallback opens the bar for a target, the send button posts
	 * text comments, the voice panel records and uploads clips, and the emoji pager edits the text
	 * field.
	 */
	private void initComment() {
		commentLL.setEnabled(true);
		commentVoiceLL.setEnabled(true);
		commentFaceLL.setEnabled(true);
		commentCallback = new CommentCallback() {
			@Override
			public void callback(Long _timelineId, Long _replyId, Integer _author) {
				// When the target changes, the text is cleared and the hint is rebuilt: the header
				// button passes a null author, which gives "评论.."; replying to a comment whose
				// author resolves to a name N gives "回复N：". An empty name also falls back to
				// "评论..".
				if (_timelineId != timelineId || replyId != _replyId) {
					//是回复父评论，还是回复对父评论的回复
					commentET.setText("");
					String authorName = null;
					if (_author != null) {
						authorName = RelationUtil.getName(DynamicDetailActivity.this, _author);
					}
					if (StringUtil.isEmpty(authorName)) {
						commentET.setHint("评论..");
					} else {
						commentET.setHint("回复"+authorName+"：");
					}
				}
				
				// Stored for the send threads, which read these fields when they build the comment
				// and the request.
				timelineId = _timelineId;
				replyId = _replyId;
				author = _author;
				
				if (DynamicDetailActivity.this != null) {
					if(commentLL.getVisibility() != View.VISIBLE) {
						commentLL.setVisibility(View.VISIBLE);
					}
					// Opening the text bar closes the voice and emoji panels, which take the place
					// of the keyboard.
					if(commentVoiceLL.getVisibility() == View.VISIBLE
							||commentFaceLL.getVisibility() == View.VISIBLE) {
						commentVoiceLL.setVisibility(View.GONE);
						commentFaceLL.setVisibility(View.GONE);
					}
					commentET.requestFocus();
					imm.showSoftInput(commentET, InputMethodManager.SHOW_FORCED);
				}
			}
			@Override
			public boolean isShow() {
				return commentLL.getVisibility()==View.VISIBLE;
			}
			@Override
			public void hideComments() {
				hideCommentAndDelayShowMenu();
			}
		};
		sendBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				       Log.d("zxf", "sendBtn onclick");
				// Empty or whitespace-only input sends nothing.
				String comment = commentET.getText().toString();
				final String content =  comment;
				if (StringUtil.isEmpty(comment)
						|| StringUtil.isEmpty(comment.trim()) ) {
					return;
				}
				
				// The bar is closed and the text cleared before any network work, so the UI
				// returns at once.
				hideCommentAndDelayShowMenu();
				commentET.setText("");
				// addComment blocks on the network, so it runs on its own thread.
				new Thread() {
					public void run() {
						final Comment commentItem = new Comment();
						// state is 1 while pending, then 0 with the server id on success or 2 on
						// failure; the adapter is refreshed after each change.
						commentItem.state = 1;
						commentItem.author = MyApplication.getLoginUserId();
						// replyUser is 0 when there is no author, that is, when commenting on the
						// entry itself.
						commentItem.replyUser = author == null ? 0 : author;
						commentItem.content = content;
						commentItem.replyId = replyId;
						commentItem.replyAuthor = author;
						commentItem.createTime = System.currentTimeMillis();
						// The handler was created on the main thread in initData, so posting here
						// runs the list update, adapter refresh and broadcast on the UI thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								dynamicDetailResult.dynamic.commentList.add(commentItem);
								dynamicDetailAdapter.notifyDataSetChanged();
								noticeDynamic();
							}
						});
						
						// The reply counter counts only replies to an existing comment with a
						// positive id; the comment counter counts every send.
						if (replyId != null && replyId > 0) {
							UmengEvent.sendCountData("comment_reply_count");
						}
						UmengEvent.sendCountData("comment_count");
						
						// Text comments use type 0 and no media id; the voice path sends type 1
						// with the uploaded file id.
						final CommentResult commentResult = requestUtil.addComment(
								MyApplication.getBabyId(),
								timelineId, replyId, author, content,
								0, null);
						
						// The state is set on the worker thread, and the refresh posted below
						// redraws the row with it.
						if (commentResult.rescode == RescodeType.SUCCESS) {
							commentItem.state = 0;
							commentItem.id = commentResult.commentId;
						} else {
							commentItem.state = 2;
						}
						handler.post(new Runnable() {
							@Override
							public void run() {
								dynamicDetailAdapter.notifyDataSetChanged();
								noticeDynamic();
							}
						});
					}
				}.start();
			}
		});
		
		voiceBtnRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v){
				Log.d("zxf", "voiceBtn onclick");
				// Switching to voice hides the keyboard and the text bar and shows only the voice
				// panel.
				imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
				commentLL.setVisibility(View.GONE);
				commentVoiceLL.setVisibility(View.VISIBLE);
				commentFaceLL.setVisibility(View.GONE);
			}
		});
		commentFaceBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);
				// The emoji panel is shown 100 ms after the keyboard is asked to hide, not in the
				// same frame.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						commentFaceLL.setVisibility(View.VISIBLE);
						commentVoiceLL.setVisibility(View.GONE);
					}
				}, 100);
			}
		});
		
		commentVoiceLL.setInteractionCallback(new VoiceCommentInteractionLL.InteractionCallback() {
			@Override
			public void onActionUp() {
				// A failed recording shows a toast and is treated as a cancel, so its file is
				// deleted below.
				if (!audioRecorder.finishRecord()) {
					Toast.makeText(DynamicDetailActivity.this, "录音失败", Toast.LENGTH_SHORT).show();
					cancelVoice = true;
				}
				// Whole seconds, cut toward zero: a 2900 ms press gives 2900 / 1000 = 2.
				int duration = (int)(System.currentTimeMillis() - beginRecordTime) / 1000;
				// Path captured now so the upload thread uses this recording's file.
				final String filePath = audioRecorder.getTempAudioPath();
				
				voiceRecordHintLL.setVisibility(View.GONE);
				hideCommentAndDelayShowMenu();
				
				if (cancelVoice) {
					// A cancelled clip is never uploaded; its temp file is deleted off the UI
					// thread.
					new Thread(new Runnable() {
						@Override
						public void run() {
							File voiceFile = new File(audioRecorder.getTempAudioPath());
							voiceFile.delete();
						}
					}).start();
				} else {
					// Send pipeline: show a pending voice comment, fetch an upload token, upload
					// the file, then register the comment with the returned file id; any failed
					// step marks the comment state 2.
					new Thread() {
						public void run() {
							final Comment commentItem = new Comment();
							// type 1 marks a voice comment; its text is empty and voiceUrl holds
							// the local file path.
							commentItem.type = 1;
							commentItem.state = 1;
							commentItem.author = MyApplication.getLoginUserId();
							commentItem.replyUser = author == null ? 0 : author;
							commentItem.content = "";
							commentItem.replyId = replyId;
							commentItem.replyAuthor = author;
							commentItem.createTime = System.currentTimeMillis();
							commentItem.voiceUrl = filePath;
							commentItem.duration = duration;
							handler.post(new Runnable() {
								@Override
								public void run() {
									dynamicDetailResult.dynamic.commentList.add(commentItem);
									dynamicDetailAdapter.notifyDataSetChanged();
									noticeDynamic();
								}
							});
							
							if (replyId != null && replyId > 0) {
								UmengEvent.sendCountData("comment_reply_count");
							}
							UmengEvent.sendCountData("comment_count");
							
							// Blocking token request; without a valid token the upload is never
							// tried.
							final UploadToken uploadToken = requestUtil.getMediaUploadToken();
							Log.d("zxf", "token rescode："+uploadToken.rescode);
							if (uploadToken.rescode != RescodeType.SUCCESS) {
								commentItem.state = 2;
								handler.post(new Runnable() {
									@Override
									public void run() {
										dynamicDetailAdapter.notifyDataSetChanged();
										noticeDynamic();
									}
								});
								LogUtil.log("语音评论", "获取token失败");
								return;
							}
							
							UploadManager uploadManager = new UploadManager();
							// Keys starting with "x:" travel with the upload as custom values: the
							// baby id, type 1, the ".amr" extension and the length in seconds.
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("x:babyId", ""+MyApplication.getBabyId());
							params.put("x:type", "1");
							params.put("x:c_ext", ".amr");
							params.put("x:length", ""+duration);
							// No key is passed; the upload runs asynchronously and reports to
							// complete below.
							uploadManager.put(filePath, null,
									uploadToken.uploadToken, new UpCompletionHandler() {
								@Override
								public void complete(String key, ResponseInfo info, JSONObject data) {
									// Success needs a response body with a success rescode, a
									// positive fileId and a non-empty fileUrl; only then is the
									// comment registered with type 1 and the file id.
									if (data != null) {
										try {
											int rescode = data.getInt("rescode");
											long fileId = data.getInt("fileId");
											String fileUrl = data.getString("fileUrl");
											Log.d("zxf", "upload rescode："+rescode);
											if (rescode == RescodeType.SUCCESS
													&& fileId > 0
													&& !StringUtil.isEmpty(fileUrl)) {
												commentItem.mediaId = fileId;
												
												final CommentResult commentResult = requestUtil.addComment(
														MyApplication.getBabyId(),
														timelineId, replyId, author, "",
														1, fileId);
												Log.d("zxf", "add comment rescode："+commentResult.rescode);
												if (commentResult.rescode == RescodeType.SUCCESS) {
													commentItem.state = 0;
													commentItem.id = commentResult.commentId;
												} else {
													commentItem.state = 2;
												}
												handler.post(new Runnable() {
													@Override
													public void run() {
														dynamicDetailAdapter.notifyDataSetChanged();
														noticeDynamic();
													}
												});
												// Returns early so the shared failure handling below
												// runs only for failed uploads.
												return;
											}
										} catch (JSONException e) {
											e.printStackTrace();
										}
									}
									// Reached on a null body, a bad rescode, a zero id, an empty
									// url or a JSON parse error; the comment is marked failed and
									// the response info is logged.
									commentItem.state = 2;
									handler.post(new Runnable() {
										@Override
										public void run() {
											dynamicDetailAdapter.notifyDataSetChanged();
											noticeDynamic();
										}
									});
									LogUtil.log(
											"语音评论上传",
											"info:" + (info == null ? "null" : info.toString()));
								}
							}, new UploadOptions(params, null, false, new UpProgressHandler() {
								@Override
								public void progress(String key, double percent) {
								}
							}, null));
						}
					}.start();
				}
			}
			@Override
			public void onActionDown() {
				cancelVoice = false;
				voiceRecordHintLL.setVisibility(View.VISIBLE);
				ImageView voiceAnimIV = (ImageView) voiceRecordHintLL.findViewById(R.id.voice_record_hint_iv);
				AnimationDrawable animator = (AnimationDrawable) voiceAnimIV.getBackground();
				voiceAnimIV.setImageDrawable(null);
				animator.start();
				
				audioRecorder.beginRecord();
				beginRecordTime = System.currentTimeMillis();
			}
			@Override
			public void onFaceInputClicked() {
				// From the voice panel, the face button reopens the text bar with the emoji panel
				// after 100 ms and focuses the field.
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						commentLL.setVisibility(View.VISIBLE);
						commentFaceLL.setVisibility(View.VISIBLE);
						commentVoiceLL.setVisibility(View.GONE);
						
						commentET.requestFocus();
					}
				}, 100);
			}
			@Override
			public void onTextInputClicked() {
				// From the voice panel, the text button swaps in the bar and forces the keyboard
				// open.
				commentVoiceLL.setVisibility(View.GONE);
				commentLL.setVisibility(View.VISIBLE);
				commentET.requestFocus();
				imm.showSoftInput(commentET, InputMethodManager.SHOW_FORCED);
			}
			@Override
			public void onMoveInside() {
				// Sliding back inside re-arms sending; sliding outside below marks the clip for
				// deletion on release.
				cancelVoice = false;
			}
			@Override
			public void onMoveOutside() {
				cancelVoice = true;
			}
			@Override
			public void onHideInputClicked() {
				hideCommentAndDelayShowMenu();
			}
		});
		commentET.setInputType(0xFF0);
		commentET.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the field closes both panels so only the keyboard shows.
				commentFaceLL.setVisibility(View.GONE);
				commentVoiceLL.setVisibility(View.GONE);
				imm.showSoftInput(commentET, 0);
			}
		});
		
		// The container reports the keyboard height, and both panels are sized to it so switching
		// between keyboard and panel keeps the layout still; an 800 px keyboard makes both panels
		// 800 px tall.
		containerRL.setOnGetSoftInputHeightCallback(new InterapteSoftInputRelativeLayout.IOnGetSoftInputHeightCallback() {
			@Override
			public void onGetSoftInputHeight(int softInputHeight) {

				LinearLayout.LayoutParams voiceParams = (LinearLayout.LayoutParams) commentVoiceLL.getLayoutParams();  
				voiceParams.height = softInputHeight;  
				commentVoiceLL.setLayoutParams(voiceParams);  
	
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) commentFaceLL.getLayoutParams();  
				layoutParams.height = softInputHeight;  
				commentFaceLL.setLayoutParams(layoutParams);  
			}
			@Override
			public void onSoftChange(boolean isShowSoftInput) {
			}
		});
		
		commentFaceViewPager.setCommentFaceCallback(new ICommentFaceCallback() {
			@Override
			public void onFaceDelete() {
				// Backspace for the emoji panel: a selected range is deleted; with a bare caret,
				// ExpressionUtil.getDeleteLength decides how many characters before the caret go
				// at once. The text is then re-rendered with emoji drawn at 1.3 times the text
				// size, e.g. 40 px text gives 52 px emoji.
				String originStr = commentET.getText().toString();
				int selStart = commentET.getSelectionStart();
				int selEnd = commentET.getSelectionEnd();
				if (selEnd > selStart) {
					StringBuilder strBuild = new StringBuilder(originStr);
					strBuild.delete(selStart, selEnd);
					originStr = strBuild.toString();
					commentET.setText(ExpressionUtil.getFaceCharSequence(originStr,
							(int) (commentET.getTextSize() * 1.3F)));
					commentET.setSelection(selStart);
				} else if (selStart == selEnd) {
					// A caret at position 0 has nothing before it, so nothing is deleted.
					if (selStart > 0) {
						String temp = originStr.substring(0, selStart);
						int length = ExpressionUtil.getDeleteLength(temp);
						// A length of 0 leaves the text unchanged.
						if (length > 0) {
							StringBuilder strBuild = new StringBuilder(originStr);
							strBuild.delete(selStart - length, selStart);
							commentET.setText(ExpressionUtil.getFaceCharSequence(strBuild.toString(),
									(int) (commentET.getTextSize() * 1.3F)));
							commentET.setSelection(selStart - length);
						}
					}
				}
			}
			@Override
			public void onFaceChoose(String key) {
				// Inserts the emoji key text at the caret; Math.max guards against the -1 that
				// getSelectionStart returns when the field has no selection. For "ab" with the
				// caret at 1 and a 4-character key, the caret ends at 1 + 4 = 5.
				String originStr = commentET.getText().toString();
				int selStart = Math.max(commentET.getSelectionStart(), 0);
				StringBuilder strBuild = new StringBuilder(originStr);
				strBuild.insert(selStart, key);
				originStr = strBuild.toString();
				commentET.setText(ExpressionUtil.getFaceCharSequence(originStr,
						(int) (commentET.getTextSize() * 1.3F)));
				commentET.setSelection(selStart + key.length());
			}
		});
	}
	
	
	/**
	 * Header views, assigned in setListHeader and null until a successful load; onEventMainThread
	 * checks viewCountTV for that reason.
	 */
	private LinearLayout doCommentLL;
	private TextView viewCountTV;
	private TextView dynamicTimeTV;
	private RelativeLayout videoRL;
	private ImageView videoIV;
	private TextView niceTV;
	private RelativeLayout niceRL;
	private LinearLayout photoLL1;
	private LinearLayout photoLL2;
	private LinearLayout photoLL3;
	private ImageView photoIV1;
	private ImageView photoIV2;
	private ImageView photoIV3;
	private ImageView photoIV4;
	private ImageView photoIV5;
	private ImageView photoIV6;
	private ImageView photoIV7;
	private ImageView photoIV8;
	private ImageView photoIV9;
	private ImageView niceIV;
	
	private ImageView musicImgIV;
	private RelativeLayout musicRL;
	
	/**
	 * Runs only when setHeaderContent drew something; it sets the like icon and text, then wires
	 * the comment and like buttons.
	 */
	private void initHeader() {
		if (setHeaderContent()) {
			boolean hasNice = false;
			if (dynamicDetailResult.dynamic.likeUsers != null) {
				if (dynamicDetailResult.dynamic.likeUsers.size() > 0) {
					hasNice = true;
				} else {
					hasNice = false;
				}
			}
			// The filled icon means anyone has liked the entry, not only the current user.
			if (hasNice) {
				niceIV.setImageBitmap(niceDone);
			} else {
				niceIV.setImageBitmap(niceGone);
			}
			
			String niceString = getNiceTxt(dynamicDetailResult.dynamic.likeUsers);
			niceTV.setText(niceString);
			
			doCommentLL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					commentCallback.callback(timelineId, null, null);
				}
			});
			// Toggles the current user's like: the list, text and icon change at once, and the
			// request runs on a background thread whose result is not waited for.
			niceRL.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (!dynamicDetailResult.dynamic.likeUsers
							.contains(MyApplication.getLoginUserId())) {
						dynamicDetailResult.dynamic.likeUsers.add(MyApplication.getLoginUserId());
						String niceString = getNiceTxt(dynamicDetailResult.dynamic.likeUsers);
						niceTV.setText(niceString);
						niceIV.setImageBitmap(niceDone);
						new Thread() {
							public void run() {
								requestUtil.setTimelineNice(timelineId);
							};
						}.start();
					} else {
						// Integer.valueOf makes this call remove(Object) and drop the user id, not
						// remove(int) by position.
						dynamicDetailResult.dynamic.likeUsers.remove(Integer.valueOf(MyApplication.getLoginUserId()));
						String niceString = getNiceTxt(dynamicDetailResult.dynamic.likeUsers);
						niceTV.setText(niceString);
						if (dynamicDetailResult.dynamic.likeUsers.size() > 0) {
							niceIV.setImageBitmap(niceDone);
						} else {
							niceIV.setImageBitmap(niceGone);
						}
						new Thread() {
							public void run() {
								requestUtil.cancelTimelineNice(timelineId);
							};
						}.start();
					}
					
					// Broadcasts the new like list after either branch.
					noticeDynamic();
				}
			});
		}
	}

	/**
	 * Picks the header layout from dynamic.type and returns false only when the entry has no
	 * photos and no diaries, in which case it is shown as deleted. A type matching no branch
	 * leaves the header as it was and returns true. Also called by the photo-delete receiver to
	 * redraw.
	 */
	private boolean setHeaderContent() {
		boolean isOk = true;
		ArrayList<Photo> photoList = dynamicDetailResult.dynamic.photoList;
		ArrayList<DiaryInfo> diaryList = dynamicDetailResult.dynamic.diaryList;
		// With both lists empty the entry counts as deleted: the list and bar are hidden and the
		// prompt says so.
		if ((photoList == null || photoList.size() <= 0)
				&& (diaryList == null || diaryList.size() <= 0)) {
			listView.setVisibility(View.GONE);
			promptTV.setVisibility(View.VISIBLE);
			commentLL.setVisibility(View.GONE);
			promptTV.setText("该动态已删除");
			isOk = false;
		} else if (dynamicDetailResult.dynamic.type == Dynamic.TYPE_VIDEO) {
			// 视频
			photoLL1.setVisibility(View.GONE);
			photoLL2.setVisibility(View.GONE);
			photoLL3.setVisibility(View.GONE);
			musicRL.setVisibility(View.GONE);
			videoRL.setVisibility(View.VISIBLE);
			
			// A video entry uses its first photo; the view tag is set to the same md5 key that is
			// passed to the loader.
			final Photo photo = photoList.get(0);
			String key = photo.fileMd5;
			videoIV.setTag(key);
			thumbLoader.loadLocalImage(photo.getVideoCoverLocalPath(),
					photo.videoCover, videoIV, key, handler,videoSize);
			videoIV.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent();
					// Opens the album viewer by class name at index 0 with all of the entry's
					// photos.
					intent.setClassName("com.ralmeza.brirenix",
							"com.brirenix.activity.AlbumScanActivity");
					intent.putExtra("photoes", new Album(Album.TYPE_PHOTO, 0, false,
							dynamicDetailResult.dynamic.photoList));
					intent.putExtra("dynamicId", timelineId);
					intent.putExtra("index", 0);

					startActivity(intent);
				}
			});
			dynamicTimeTV.setText(
					RelationUtil.getName(this, dynamicDetailResult.dynamic.createUser)
					+ StringUtil.getTimeRelatives(dynamicDetailResult.dynamic.createTime)
					+ "分享了" + dynamicDetailResult.dynamic.photoList.size() + "个视频");
			
			// Shows the cached play count now and asks for a fresh one.
			getVideoViewCount();
			
		}else if (dynamicDetailResult.dynamic.type == Dynamic.TYPE_DIARY) {
			// 个性日记
			videoRL.setVisibility(View.GONE);
			musicRL.setVisibility(View.GONE);
			photoLL1.setVisibility(View.VISIBLE);
			photoLL2.setVisibility(View.GONE);
			photoLL3.setVisibility(View.GONE);
			
			photoIV1.setVisibility(View.VISIBLE);
			// INVISIBLE, not GONE, so the empty slots keep their space and the single diary image
			// keeps its width in the row.
			photoIV2.setVisibility(View.INVISIBLE);
			photoIV3.setVisibility(View.INVISIBLE);
			String key = diaryList.get(0).getKey();
			photoIV1.setTag(key);
			thumbLoader.loadDiaryBitmap(photoIV1, key, diaryList.get(0), handler);
			photoIV1.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(DynamicDetailActivity.this,
							BlinkingDairyScanActivity.class);
					intent.putExtra("dairy_info", dynamicDetailResult.dynamic.diaryList.get(0));
					startActivity(intent);
				}
			});
			dynamicTimeTV.setText(
					RelationUtil.getName(this, dynamicDetailResult.dynamic.createUser)
					+ StringUtil.getTimeRelatives(dynamicDetailResult.dynamic.createTime)
					+ "写了一篇" + MyApplication.getBabyName() + "的个性日记");
		}else if(dynamicDetailResult.dynamic.type == Dynamic.TYPE_MUSIC_DIARY){
			// 音乐日记
			videoRL.setVisibility(View.GONE);
			photoLL1.setVisibility(View.GONE);
			photoLL2.setVisibility(View.GONE);
			photoLL3.setVisibility(View.GONE);
			musicRL.setVisibility(View.VISIBLE);
			
			String key = diaryList.get(0).getKey();
			musicImgIV.setTag(key);
			final DiaryInfo diary =  dynamicDetailResult.dynamic.diaryList.get(0);
			MusicData data = diary.getData();
			// The cover is drawn only when the diary's music data has a cover: from the local
			// cache if usable, otherwise loaded asynchronously.
			if(data!=null&&!StringUtil.isEmpty(data.cover)){
				String path = data.getLocalSavePath();
				Bitmap bitmap = thumbLoader.getLocalCache(path);
				if(CommonBitmapUtil.isUsable(bitmap)){
					musicImgIV.setImageBitmap(bitmap);
				}else{
					thumbLoader.loadLocalImage(path, data.cover, musicImgIV, key, handler);
				}
			}
			
			musicRL.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(DynamicDetailActivity.this, ActiveActivity.class);
					intent.putExtra("url", diary.storyLink);
					startActivity(intent);
				}
			});
			dynamicTimeTV.setText(
					RelationUtil.getName(this, dynamicDetailResult.dynamic.createUser)
					+ StringUtil.getTimeRelatives(dynamicDetailResult.dynamic.createTime)
					+ "写了一篇" + MyApplication.getBabyName() + "的音乐日记");
		}else if (dynamicDetailResult.dynamic.type == Dynamic.TYPE_PHOTO) {
			// 图片
			int size = photoList == null ? 0 : photoList.size();
			videoRL.setVisibility(View.GONE);
			musicRL.setVisibility(View.GONE);
			if (size <= 0) {
				photoLL1.setVisibility(View.GONE);
				photoLL2.setVisibility(View.GONE);
				photoLL3.setVisibility(View.GONE);
			} else if (size <= 3) {
				photoLL1.setVisibility(View.VISIBLE);
				photoLL2.setVisibility(View.GONE);
				photoLL3.setVisibility(View.GONE);
			} else if (size <= 6) {
				photoLL1.setVisibility(View.VISIBLE);
				photoLL2.setVisibility(View.VISIBLE);
				photoLL3.setVisibility(View.GONE);
			} else {
				photoLL1.setVisibility(View.VISIBLE);
				photoLL2.setVisibility(View.VISIBLE);
				photoLL3.setVisibility(View.VISIBLE);
			}
			
			ImageView[] ivs = new ImageView[9];
			ivs[0] = photoIV1;
			ivs[1] = photoIV2;
			ivs[2] = photoIV3;
			ivs[3] = photoIV4;
			ivs[4] = photoIV5;
			ivs[5] = photoIV6;
			ivs[6] = photoIV7;
			ivs[7] = photoIV8;
			ivs[8] = photoIV9;
			for (int i = 0; i < 9; i++) {
				if (i < size) {
					final int index = i;
					ivs[i].setVisibility(View.VISIBLE);
					Photo photo = photoList.get(i);
					String key = photo.fileMd5;
					ivs[i].setTag(key);
					// A usable cached thumbnail is shown at once; otherwise the loader fetches it
					// asynchronously.
					Bitmap bitmap = thumbLoader.getLocalCache(photo.getPhotoThumbLocalPath());
					if (CommonBitmapUtil.isUsable(bitmap)) {
						ivs[i].setImageBitmap(bitmap);
					} else {
						thumbLoader.loadLocalImage(photo.getPhotoThumbLocalPath(),
								photo.photoThumb, ivs[i], key, handler);
					}
					ivs[i].setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Each slot captures its own index, so the viewer opens at the tapped
							// photo; this path passes dynamic.id, while the video path passes
							// timelineId.
							handler.post(new Runnable() {
								@Override
								public void run() {
									Intent intent = new Intent();
									intent.setClassName("com.ralmeza.brirenix",
											"com.brirenix.activity.AlbumScanActivity");
									intent.putExtra("photoes",
											new Album(Album.TYPE_PHOTO, 0, false,
													dynamicDetailResult.dynamic.photoList));
									intent.putExtra("dynamicId", dynamicDetailResult.dynamic.id);
									intent.putExtra("index", index);
									startActivity(intent);
								}
							});
						}
					});
				} else {
					ivs[i].setVisibility(View.GONE);
				}
			}
			dynamicTimeTV.setText(
					RelationUtil.getName(this, dynamicDetailResult.dynamic.createUser)
					+ StringUtil.getTimeRelatives(dynamicDetailResult.dynamic.createTime)
					+ "分享了" + dynamicDetailResult.dynamic.photoList.size() + "张图片");
		}
		return isOk;
	}

	/**
	 * Shows the cached count, or 0, right away, then requests an update; the answer comes back
	 * through EventBus to onEventMainThread.
	 */
	private void getVideoViewCount() {
		Photo photo = dynamicDetailResult.dynamic.photoList.get(0);
		Integer count = VideoViewCountCache.get(photo.id);
		viewCountTV.setText("播放："+(count!=null ? count : 0));
		VideoViewCountEvent.request(photo.id, photo.recordTime, null);
	}
	
	/**
	 * EventBus calls this on the main thread; it returns early until the entry and header are
	 * loaded, matches the event to the first photo's id and re-reads the count from the cache.
	 */
	public void onEventMainThread(VideoViewCountEvent event) {
		if (dynamicDetailResult == null || dynamicDetailResult.dynamic == null
				|| dynamicDetailResult.dynamic.photoList == null
				|| dynamicDetailResult.dynamic.photoList.isEmpty() || viewCountTV == null) {
			return;
		}
		final Photo photo = dynamicDetailResult.dynamic.photoList.get(0);
		if (event.photoId == photo.id) {
			Integer count = VideoViewCountCache.get(photo.id);
			viewCountTV.setText("播放："+(count!=null ? count : 0));
		}
	}
	
	/**
	 * Reply target for the next comment; a null replyId means a comment on the entry itself.
	 */
	private Long replyId;
	private Integer author;
	
	/**
	 * Does nothing when the author is the logged-in user; otherwise it updates the hint for a new
	 * target, stores the target and opens the keyboard.
	 */
	private void resetComment(final Long _replyId, final Integer _author) {
		if (_author == null || _author != MyApplication.getLoginUserId()) {
			if (replyId != _replyId) {
				commentET.setText("");
				String authorName = null;
				if (_author != null) {
					authorName = RelationUtil.getName(this, _author);
				}
				if (StringUtil.isEmpty(authorName)) {
					commentET.setHint("评论..");
				} else {
					commentET.setHint("回复"+authorName+"：");
				}
			}
			
			replyId = _replyId;
			author = _author;
			
			commentET.requestFocus();
			imm.showSoftInput(commentET, InputMethodManager.SHOW_FORCED);
		}
	}

	/**
	 * Joins liker names with two spaces and adds a suffix: [A, B] gives "A  B喜欢", six or more
	 * users give every name followed by "等6人喜欢", and a null or empty list gives "喜欢". A name that
	 * cannot be resolved is shown as a placeholder and triggers a baby data refresh.
	 */
	private String getNiceTxt(List<Integer> users) {
		StringBuilder niceStr = new StringBuilder("");
		if (users != null) {
			for (int i = 0; i < users.size(); i++) {
				int userId = users.get(i);
				String name = RelationUtil.getName(this, userId);
				if (StringUtil.isEmpty(name)) {
					Baby.refreshBaby(this, MyApplication.getBabyId());
					name = "无名人士";
				}
				
				if (i != 0) {
					niceStr.append("  " + name);
				} else {
					niceStr.append(name);
				}
			}
		}
		if (users != null && users.size() >= 6) {
			niceStr.append("等" + users.size() + "人喜欢");
		} else {
			niceStr.append("喜欢");
		}
		return niceStr.toString();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The back button closes the page.
		case R.id.back_ll:
			finish();
			break;
		case R.id.comment_send_btn:
			sendComment();
			break;
		}
	}

	/**
	 * This send path checks connectivity first (a type below 2 shows a toast), resets the hint,
	 * and copies the reply target and then clears it, so the next comment goes to the entry
	 * itself.
	 */
	private void sendComment() {
		String comment = commentET.getText().toString();
		final String content =  comment;
		if (StringUtil.isEmpty(comment)
				|| StringUtil.isEmpty(comment.trim()) ) {
			return;
		}
		
		if (NetworkUtil.getConnectType(this) < 2) {
			Toast.makeText(DynamicDetailActivity.this,
					"网络不给力，请检查您的网络是否顺畅", Toast.LENGTH_SHORT).show();
			return;
		}
		
		imm.hideSoftInputFromWindow(commentET.getWindowToken(), 0);

		commentET.setText("");
		commentET.setHint("评论..");
		
		new Thread() {
			public void run() {
				final Comment commentItem = new Comment();
				commentItem.author = MyApplication.getLoginUserId();
				commentItem.replyUser = author == null ? 0 : author;
				commentItem.content = content;
				commentItem.createTime = System.currentTimeMillis();
				dynamicDetailResult.dynamic.commentList.add(commentItem);
				handler.post(new Runnable() {
					@Override
					public void run() {
						dynamicDetailAdapter.notifyDataSetChanged();
						noticeDynamic();
					}
				});
				
				Long _replyId = replyId;
				Integer _author = author;
				
				replyId = null;
				author = null;
				
				requestUtil.addComment(
						MyApplication.getBabyId(), timelineId, _replyId, _author,
						content, 0, null);
			};
		}.start();
		
	}
	
	/**
	 * Broadcasts the entry id, likes and comments within this app's package so other screens can
	 * sync; it needs a loaded, non-null dynamic.
	 */
	private void noticeDynamic() {
		Intent intent = new Intent("com.ralmeza.brirenix.dynamic.action_timeline_comment_change");
		intent.setPackage(getPackageName());
		intent.putExtra("com.ralmeza.brirenix.dynamic.timeline_id", timelineId);
		intent.putExtra("com.ralmeza.brirenix.dynamic.timeline_likes", dynamicDetailResult.dynamic.likeUsers);
		intent.putExtra("com.ralmeza.brirenix.dynamic.timeline_comment", dynamicDetailResult.dynamic.commentList);
		sendBroadcast(intent);
	}
	
	/**
	 * Runs the blocking detail request on a new thread, stores the result in the field, then runs
	 * the callback on that same thread.
	 */
	private void getDynamicDetail(final Runnable runnable) {
		new Thread() {
			public void run() {
				dynamicDetailResult = requestUtil.getDynamicDetail(
						MyApplication.getBabyId(), timelineId);
				if (runnable != null) {
					runnable.run();
				}
			};
		}.start();
	}
	
	/**
	 * Handles two actions: a deleted photo removes it from this entry and redraws the header, and
	 * a liked photo of this entry counts as the user liking the entry.
	 */
	private BroadcastReceiver photoDeleteReceiver;
	/**
	 * Set in onDestroy; the load callback checks it before touching views.
	 */
	private boolean destroyed;
	private void registerPhotoDeleteReceiver() {
		// The receiver instance is built only once and reused on later calls.
		if (photoDeleteReceiver == null) {
			photoDeleteReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (StringUtil.equal(action, "com.ralmeza.brirenix.photo_delete")) {
						// Only the first photo with a matching id is removed; if that empties both
						// lists, setHeaderContent shows the entry as deleted.
						long deletePhotoId = intent.getLongExtra("delete_photo_id", 0);
						if (deletePhotoId > 0
								&& dynamicDetailResult != null
								&& dynamicDetailResult.dynamic != null) {
							ArrayList<Photo> photoList = dynamicDetailResult.dynamic.photoList;
							if (photoList != null) {
								boolean deleted = false;
								for (int i = 0; i < photoList.size(); i++) {
									if (photoList.get(i).id == deletePhotoId) {
										photoList.remove(i);
										deleted = true;
										break;
									}
								}
								if (deleted) {
									setHeaderContent();
								}
							}
						}
					} else if (StringUtil.equal(action, "com.ralmeza.brirenix.photo_nice_social")) {
						long nicePhotoId = intent.getLongExtra("nice_photo_id", 0);
						if (nicePhotoId > 0
								&& dynamicDetailResult != null
								&& dynamicDetailResult.dynamic != null) {
							ArrayList<Photo> photoList = dynamicDetailResult.dynamic.photoList;
							if (photoList != null) {
								boolean niced = false;
								for (int i = 0; i < photoList.size(); i++) {
									if (photoList.get(i).id == nicePhotoId) {
										// The user id is added only once, so repeated photo likes
										// do not duplicate it.
										if (!dynamicDetailResult.dynamic
												.likeUsers.contains(MyApplication.getLoginUserId())) {
											dynamicDetailResult.dynamic.likeUsers.add(MyApplication.getLoginUserId());
											niced = true;
										}
										break;
									}
								}
								if (niced) {
									niceIV.setImageBitmap(niceDone);
									String niceString = getNiceTxt(dynamicDetailResult.dynamic.likeUsers);
									niceTV.setText(niceString);
								}
							}
						}
					}
				}
			};
		}
		
		IntentFilter filter = new IntentFilter();
        filter.addAction("com.ralmeza.brirenix.photo_delete");
        filter.addAction("com.ralmeza.brirenix.photo_nice_social");
		// Registered without a handler, so onReceive runs on the main thread and may redraw the
		// header directly.
		registerReceiver(photoDeleteReceiver, filter);
	}
	/**
	 * Clearing the field makes a second call do nothing.
	 */
	private void unRegisterPhotoDeleteReceiver() {
		if (photoDeleteReceiver != null) {
			unregisterReceiver(photoDeleteReceiver);
			photoDeleteReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		// EventBus and the receiver are released and the destroyed flag is set before
		// super.onDestroy, so late results and broadcasts find nothing to update.
		EventBus.getDefault().unregister(this);
		destroyed = true;
		unRegisterPhotoDeleteReceiver();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The adapter exists only after a successful load, so it is null-checked before the pause
		// is forwarded.
		if(dynamicDetailAdapter!=null){
			dynamicDetailAdapter.onPause();
		}
		super.onPause();
	}
}
