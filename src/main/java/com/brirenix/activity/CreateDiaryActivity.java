/*
 * Screen for writing one diary entry: text, a chosen date, the baby's height and weight for that
 * date, and at most one voice recording. Recording is driven by the record buttons: a recorder
 * runs while an UpdateRecordStatusThread ticks the elapsed time and refreshes the label.
 * finish_record_iv adds the recorded file path to voiceList. Saving (saveDiary, or the
 * blinking-diary button after a dialog) sets state to WORKING, then uploadVoiceFile uploads each
 * pending voice file on a background thread, collecting server ids in resIdList. Once every file
 * has an id, createDiary posts the diary, updates the stored refresh timestamps and opens the next
 * screen. The state field blocks a second submit until one of these paths sets it back to IDLE.
 */
package com.brirenix.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.analytics.T0Event;
import com.brirenix.analytics.T1Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.BabyGrowth;
import com.brirenix.bean.DiaryResult;
import com.brirenix.bean.RequestResult;
import com.brirenix.bean.UploadToken;
import com.brirenix.bitmap.BitmapGetter;
import com.brirenix.common.RescodeType;
import com.brirenix.db.BabyGrowthTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.diary.BlinkingDiaryEditActivity;
import com.brirenix.lbs.LocationInfo;
import com.brirenix.log.LogUtil;
import com.brirenix.media.AudioRecorder;
import com.brirenix.net.RequestUtil;
import com.brirenix.popupwind.HeightPopupWindow;
import com.brirenix.util.DateUtil;
import com.brirenix.util.FileUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.view.DummyResizeListenerView;
import com.ralmeza.brirenix.R;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fills the fields in getViews, wires every listener in setViews and loads the date and growth
 * data in init; onCreate calls them in that order.
 */
public class CreateDiaryActivity extends BaseActivity {

	// view变量
	private EditText diaryEdit;
	private LinearLayout cancelLL;
	private LinearLayout saveLL;
	private TextView createDateTV;
	private RelativeLayout createDateRL;
	private ImageView heightWeightIV, heightIV, weightIV;
	private TextView heightTV, weightTV;
	private ImageView giraffeView;
	private RelativeLayout createBlinkDiaryRL;
	private LinearLayout weightHeightLL;

	// view变量
	private LinearLayout audioRecorderLL;
	private RelativeLayout voiceRL;
	private RelativeLayout addVoiceRL;
	private ImageView playStatusIV;
	private ImageView voiceIconIV;
	private TextView durationTV;
	private TextView recordTV;
	private ImageView recordPauseIV;

	private DatePickerDialog.OnDateSetListener datePickerCallback; // 选择日期的监听器
	private DatePickerDialog datePickerDialog; // 选择日期的对话框
	/**
	 * Diary date in epoch milliseconds. It is read by the date dialog, the growth lookup, the
	 * height/weight popup and the create request, and passed on to the next activity.
	 */
	private long recordTimemillis = 0;
	private Handler handler;
	private BroadcastReceiver finishReceiver;
	/**
	 * Built while the activity is constructed on the main thread, so its messages from the resize
	 * callback run on the UI thread.
	 */
	private InputHandler mHandler = new InputHandler();
	/**
	 * Stays null until the height/weight icon is first clicked; the resize callback checks for
	 * null before using it.
	 */
	private HeightPopupWindow popWind = null;
	/**
	 * True once setHeightWeightTV received a height or weight other than "0". Cancel and an empty
	 * save then still broadcast the diary refresh action.
	 */
	boolean hasSetGrowth = false;

	private enum CreateState {
		IDLE, // 空闲
		WORKING, // 添加日记中
	}

	/**
	 * Every path that sets WORKING must end by setting IDLE again: dialog cancel, token or upload
	 * failure, or the end of createDiary. Otherwise save, cancel and the blinking-diary button
	 * stay ignored.
	 */
	private CreateState state = CreateState.IDLE;

	private String babyHeightStr = null;
	private String babyWeightStr = null;

	// 录音相关变量
	private AudioRecorder recorder = new AudioRecorder();
	/**
	 * Holds milliseconds: UpdateRecordStatusThread adds 100 per tick, and callers divide by 1000
	 * for display and upload. It is reset only when addVoiceRL starts a new recording, so pause
	 * and resume keep adding to it.
	 */
	private int recordSeconds = 0;
	private MediaPlayer mPlayer = new MediaPlayer();
	private String entry;

	/**
	 * Local paths of finished recordings, in upload order.
	 */
	private ArrayList<String> voiceList = new ArrayList<String>();
	/**
	 * Server file ids of uploaded recordings. Its size is the index of the next voiceList entry to
	 * upload, so the two lists must be cleared together (delete_rl does) and this one only grows
	 * on a successful upload.
	 */
	private ArrayList<Long> resIdList = new ArrayList<Long>();

	private RequestUtil requestUtil = new RequestUtil();

	/**
	 * Limit in seconds, compared with recordSeconds / 1000 in UpdateRecordStatusThread.
	 */
	private final int MAX_VOICE_DURATION = 120;

	private UpdateRecordStatusThread updateThread;
	/**
	 * Time of the last accepted pause/resume click; recordPauseIV ignores clicks less than 1000 ms
	 * after it.
	 */
	private long clickTimeTick;

	// 七牛上传
	private HashMap<String, String> fileUrlMap = new HashMap<String, String>();
	// 上传完成后跳转页面
	private enum FinishJumpPage {
		BlinkingDiary, DiaryTab;
	}

	/**
	 * Set by the button that starts the save: save_ll picks DiaryTab, the blinking-diary button
	 * picks BlinkingDiary. createDiary reads it after a successful create.
	 */
	private FinishJumpPage jumpPage = FinishJumpPage.DiaryTab;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Main-thread handler used by updateHeightWeightOfDate to post UI updates and by saveDiary
		// for the delayed keyboard request.
		handler = new Handler();
		setContentView(R.layout.activity_create_diary);

		getViews();
		setViews();

		// Must run after getViews, because init writes to createDateTV and the growth views.
		init();

		// Paired with lbsStop in onDestroy. createDiary reads MyApplication.getLocation for the
		// diary address.
		MyApplication.lbsStart();
		T1Event.sendT1_appFirstOpenBehavior("write_diary");
	}

	@Override
	protected void getViews() {
		diaryEdit = (EditText) findViewById(R.id.diary_et);
		cancelLL = (LinearLayout) findViewById(R.id.back_ll);
		saveLL = (LinearLayout) findViewById(R.id.save_ll);
		createDateRL = (RelativeLayout) findViewById(R.id.create_time_ll);
		createDateTV = (TextView) findViewById(R.id.create_time_tv);
		heightWeightIV = (ImageView) findViewById(R.id.diary_height_weight_iv);
		heightTV = (TextView) findViewById(R.id.diary_height_tv);
		weightTV = (TextView) findViewById(R.id.diary_weight_tv);
		heightIV = (ImageView) findViewById(R.id.diary_height_iv);
		weightIV = (ImageView) findViewById(R.id.diary_weight_iv);
		createBlinkDiaryRL = (RelativeLayout) findViewById(R.id.create_blink_diary_ll);
		giraffeView = (ImageView) findViewById(R.id.view1);
		giraffeView.setImageBitmap(BitmapGetter.getResourceBitmap(this,
				R.drawable.create_diary_bg_deer));
		weightHeightLL = (LinearLayout) findViewById(R.id.diary_height_weight_ll);

		audioRecorderLL = (LinearLayout) findViewById(R.id.audiorecord_ll);
		voiceRL = (RelativeLayout) findViewById(R.id.voice_rl);
		addVoiceRL = (RelativeLayout) findViewById(R.id.add_voice_rl);
		playStatusIV = (ImageView) findViewById(R.id.play_status_iv);
		voiceIconIV = (ImageView) findViewById(R.id.voice_icon_iv);
		recordTV = (TextView) findViewById(R.id.record_tv);
		durationTV = (TextView) findViewById(R.id.voice_duration_tv);
		recordPauseIV = (ImageView) findViewById(R.id.pause_record_iv);
	}

	private void init() {

		// May be null. It is only sent to analytics, and only when non-empty and the diary has
		// voice files.
		entry = getIntent().getStringExtra("entry");

		// Default date is today at 00:00:00. A "recordTime" extra, when present, replaces it.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		recordTimemillis = calendar.getTimeInMillis();
		recordTimemillis = getIntent().getLongExtra("recordTime",
				recordTimemillis);

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		createDateTV.setText(dateFormat.format(new Date(recordTimemillis)));
		// Shows any height/weight already stored for the starting date.
		updateHeightWeightOfDate(recordTimemillis);
	}

	@Override
	protected void setViews() {
		createDateRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				selectBirthPicker();
			}
		});

		/*
		 * 闪烁日记
		 */
		createBlinkDiaryRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Ignores the click while a save is running.
				if (state == CreateState.WORKING) {
					return;
				}
				state = CreateState.WORKING;
				jumpPage = FinishJumpPage.BlinkingDiary;
				boolean isRecording = false;
				// Pauses by clicking the pause button itself, so its icon update and its 1000 ms
				// click filter also apply here.
				if (recorder.isRecording()) {
					isRecording = true;
					recordPauseIV.callOnClick();
				}

				// Text is captured now; the dialog's confirm handler uploads this captured value,
				// not what is in the field later.
				final String content = diaryEdit.getText().toString();
				// Voice content (an open recorder panel or a finished recording) first needs the
				// diary saved, so the user is asked. Text alone goes straight to the blinking
				// editor without creating a diary.
				if (audioRecorderLL.getVisibility() == View.VISIBLE
						|| voiceList.size() > 0) {
					String message = "";
					if (isRecording) {
						message = "您要保存当前录音，去写个性日记么？";
					} else {
						message = "您要保存录音，去写个性日记么？";
					}
					DialogUtil.getWXStringDialog(CreateDiaryActivity.this,
							"保存日记", message, "取消", "确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									state = CreateState.IDLE;
								}
							}, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									// An open recorder panel is finished first so its file is in
									// voiceList before the upload starts.
									if (audioRecorderLL.getVisibility() == View.VISIBLE) {
										findViewById(R.id.finish_record_iv)
												.callOnClick();
									}
									uploadVoiceFile(content);
								}
							}, false).show();
				} else {
					// The text and date are handed to the blinking editor; this screen stays open
					// and state returns to IDLE at once.
					Intent intent = new Intent(CreateDiaryActivity.this,
							BlinkingDiaryEditActivity.class);
					intent.putExtra("content", diaryEdit.getText().toString());
					intent.putExtra("createTime", recordTimemillis);
					intent.putExtra("type", "common_diary");
					startActivity(intent);
					state = CreateState.IDLE;
				}
			}
		});

		cancelLL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clickCancelButton();
			}
		});

		saveLL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				jumpPage = FinishJumpPage.DiaryTab;
				saveDiary();
			}
		});

		heightWeightIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup receives the current date and the last height/weight strings passed to
				// setHeightWeightTV, which are null before the first call.
				popWind = new HeightPopupWindow(CreateDiaryActivity.this,
						recordTimemillis, babyHeightStr, babyWeightStr);
				popWind.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				popWind.showAtLocation(getWindow().getDecorView(),
						Gravity.CENTER, 0, 0);
			}

		});
		DummyResizeListenerView ImageLayout = (DummyResizeListenerView) findViewById(R.id.hide_giraffe_view);
		ImageLayout
				.setOnSizeChangedListener(new DummyResizeListenerView.Callback() {

					@Override
					public void OnSizeChanged(int xOld, int xNew) {
						if (null != popWind) {
							// Shrink mode is used when the view got smaller.
							popWind.useShrinkMode(xOld > xNew);
						}

						Message msg = new Message();
						// Message 1 (hide the giraffe and the growth row) when the size shrank or
						// stayed the same, 0 (show) when it grew. For example, 800 to 500 sends 1
						// and 500 to 800 sends 0.
						msg.what = xOld >= xNew ? 1 : 0;
						mHandler.sendMessage(msg);
					}
				});
		// Growth views start hidden; updateHeightWeightOfDate or setHeightWeightTV shows them when
		// a value exists.
		heightTV.setVisibility(View.GONE);
		weightTV.setVisibility(View.GONE);
		heightIV.setVisibility(View.GONE);
		weightIV.setVisibility(View.GONE);

		// 录音区域
		recordPauseIV.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {

				// Drops a second tap within one second of the last accepted one.
				if ((System.currentTimeMillis() - clickTimeTick) < 1000) {
					return;
				}

				clickTimeTick = System.currentTimeMillis();
				// Pausing does not stop updateThread directly; its loop ends when the recorder
				// stops reporting recording, and it then shows the paused label. Resuming starts a
				// new thread.
				if (recorder.isRecording()) {
					recorder.pause();
					recordPauseIV.setImageResource(R.drawable.resume_record_icon);
				} else {
					if (recorder.beginRecord()) {
						updateThread = new UpdateRecordStatusThread();
						updateThread.start();
					} else {
						AsyncToast("录音失败，请检查录音权限");
					}
					((ImageView) view)
							.setImageResource(R.drawable.pause_record_icon);
				}
			}
		});

		addVoiceRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only one voice is allowed. A new recording starts only when neither a finished
				// voice bubble nor the recorder panel is showing.
				if (voiceRL.getVisibility() != View.VISIBLE
						&& audioRecorderLL.getVisibility() != View.VISIBLE) {
					recordSeconds = 0;
					if (recorder.beginRecord()) {
						audioRecorderLL.setVisibility(View.VISIBLE);
						updateThread = new UpdateRecordStatusThread();
						updateThread.start();
					} else {
						AsyncToast("录音失败，请检查录音权限");
					}
				} else {
					AsyncToast("已经添加过语音");
				}
			}
		});

		findViewById(R.id.finish_record_iv).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						if (recorder.isRecording()) {
							recorder.pause();
						}
						// If finishing fails, voiceList is unchanged and the recorder panel stays
						// visible.
						if (!recorder.finishRecord()) {
							AsyncToast("录音失败");
							return;
						}
						voiceList.add(recorder.getTempAudioPath());
						voiceRL.setVisibility(View.VISIBLE);
						// Shows whole seconds; for example, recordSeconds 15300 displays 15".
						durationTV.setText(recordSeconds / 1000 + "\"");
						audioRecorderLL.setVisibility(View.GONE);
					}
				});

		voiceRL.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Plays the recorder's temp file, not a voiceList entry. An exception from reset,
				// setDataSource, prepare or start leaves the icons unchanged.
				if (mPlayer.isPlaying() == false) {
					try {
						// reset is needed before setDataSource, both after an earlier stop and
						// after an earlier playback.
						mPlayer.reset();
						mPlayer.setDataSource(recorder.getTempAudioPath());
						mPlayer.prepare();
						mPlayer.start();
						AnimationDrawable animator = (AnimationDrawable) playStatusIV
								.getBackground();
						playStatusIV.setImageDrawable(null);
						animator.start();
						playStatusIV.setVisibility(View.VISIBLE);
						voiceIconIV.setVisibility(View.GONE);
						mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								AnimationDrawable animator = (AnimationDrawable) playStatusIV
										.getBackground();
								animator.stop();
								playStatusIV.setVisibility(View.GONE);
								voiceIconIV.setVisibility(View.VISIBLE);
							}
						});

					} catch (Exception e) {
					}
				} else {
					// A tap during playback stops it and restores the static icon; the completion
					// listener does the same when playback ends by itself.
					mPlayer.stop();
					AnimationDrawable animator = (AnimationDrawable) playStatusIV
							.getBackground();
					animator.stop();
					playStatusIV.setVisibility(View.GONE);
					voiceIconIV.setVisibility(View.VISIBLE);
				}
			}
		});

		voiceRL.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press only shows the delete button and its backdrop; deleting needs a tap
				// on delete_rl.
				findViewById(R.id.delete_rl).setVisibility(View.VISIBLE);
				findViewById(R.id.delete_background_rl).setVisibility(
						View.VISIBLE);
				return true;
			}
		});

		findViewById(R.id.delete_rl).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Both lists are cleared together so resIdList.size() again matches the next
				// voiceList index to upload.
				voiceList.clear();
				resIdList.clear();
				voiceRL.setVisibility(View.GONE);
				view.setVisibility(View.GONE);
				findViewById(R.id.delete_background_rl).setVisibility(
						View.GONE);
			}
		});

		findViewById(R.id.delete_background_rl).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Tapping the backdrop closes the delete overlay without deleting.
						findViewById(R.id.delete_rl).setVisibility(View.GONE);
						view.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Also runs on back press. Ignored while a save is running, so the screen cannot close halfway
	 * through an upload or create.
	 */
	private void clickCancelButton() {
		if (state == CreateState.WORKING) {
			return;
		}

		// The refresh broadcast goes out even if the user then keeps editing in the dialog.
		if (hasSetGrowth) {
			sendBroadcast(new Intent(
					"com.ralmeza.brirenix.refresh.action_create_new_diary"));
		}

		boolean isRecording = false;
		if (recorder.isRecording()) {
			isRecording = true;
			recordPauseIV.callOnClick();
		}

		String message = "";
		// Non-empty text gets a discard-diary prompt. Otherwise a visible voice bubble or recorder
		// panel gets a discard-recording prompt. With neither, message stays empty and the screen
		// closes at once. The wording changes when a recording was active and was just paused.
		if (!diaryEdit.getText().toString().isEmpty()) {
			if (isRecording) {
				message = "您的日记还未保存，确定要放弃吗？";
			} else {
				message = "您当前的日记还未保存，确定要放弃吗？";
			}
		} else {
			if (voiceRL.getVisibility() == View.VISIBLE
					|| audioRecorderLL.getVisibility() == View.VISIBLE) {
				if (isRecording) {
					message = "您的录音还未完成，确定要放弃当前录音吗？";
				} else {
					message = "您当前的录音还未保存，确定要放弃吗？";
				}
			}
		}

		if (StringUtil.isEmpty(message)) {
			finish();
		} else {
			// The negative button does nothing, so the dialog only closes; the positive button
			// finishes the activity.
			DialogUtil.getWXStringDialog(CreateDiaryActivity.this, "保存日记",
					message, "取消", "确认放弃",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

						}
					}, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}, false).show();
		}

	}

	/**
	 * 选择日记日期的对话框
	 */
	@SuppressLint("NewApi")
	private void selectBirthPicker() {
		createBirthPickerCallback();
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(recordTimemillis);

		// No OnDateSetListener is passed; the chosen date is read by the two buttons set below.
		// The dialog opens on the current recordTimemillis.
		datePickerDialog = new DatePickerDialog(CreateDiaryActivity.this,
				AlertDialog.THEME_HOLO_LIGHT, null,
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
				calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.setCanceledOnTouchOutside(false);
		// 设置两个按钮
		datePickerDialog.setButton(AlertDialog.BUTTON_POSITIVE, "完成",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing focus makes the picker accept a value that is still being typed
						// before year, month and day are read.
						datePickerDialog.getDatePicker().clearFocus();
						// cld starts from the current moment, so the new date keeps the current
						// time of day rather than midnight.
						Calendar cld = Calendar.getInstance();
						cld.set(Calendar.YEAR, datePickerDialog
								.getDatePicker().getYear());
						cld.set(Calendar.MONTH, datePickerDialog
								.getDatePicker().getMonth());
						cld.set(Calendar.DAY_OF_MONTH, datePickerDialog
								.getDatePicker().getDayOfMonth());
						recordTimemillis = cld.getTimeInMillis();
						SimpleDateFormat dateFormat = new SimpleDateFormat(
								"yyyy-MM-dd");
						createDateTV.setText(dateFormat.format(new Date(
								recordTimemillis)));
						// Reloads growth data for the new date.
						updateHeightWeightOfDate(recordTimemillis);
					}
				});

		datePickerDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						datePickerDialog.dismiss();
					}
				});
		datePickerDialog.show();
	}

	/**
	 * 选择日期时的监听器
	 */
	private void createBirthPickerCallback() {
		if (datePickerCallback == null)
			datePickerCallback = new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					Calendar calendar = Calendar.getInstance();
					calendar.setTimeInMillis(recordTimemillis);
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, monthOfYear);
					calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth); // 用户动作被确定后，更新当前日期
					recordTimemillis = calendar.getTimeInMillis(); // 得到用户选择的日期时间长整形
					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"yyyy-MM-dd");
					createDateTV.setText(dateFormat.format(new Date(
							recordTimemillis))); // 更新显示的日期
					updateHeightWeightOfDate(recordTimemillis);
				}
			};
	}

	private void registerfinishBroadcast() {
		if (null == finishReceiver) {
			finishReceiver = new BroadcastReceiver() {
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action
							.equals("com.ralmeza.brirenix.refresh.action_create_new_diary")) {
					}
				}
			};
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralmeza.brirenix.refresh.action_create_new_diary");
		registerReceiver(finishReceiver, filter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		MyApplication.lbsStop();
		// Unregistered only if a receiver was created.
		if (finishReceiver != null) {
			unregisterReceiver(finishReceiver);
		}
		// stop is called only while playing; release then frees the player in every case.
		if (mPlayer.isPlaying()) {
			mPlayer.stop();
		}
		mPlayer.release();
		recorder.releaseAudioRecorder();
	}

	@Override
	public void onBackPressed() {
		clickCancelButton();
	}

	/**
	 * Reads the stored growth for the given day on a new thread and posts the view updates through
	 * handler to the main thread. Each value is shown only if greater than 0, with one decimal: a
	 * height of 72.34 shows "72.3". With no record, or both values 0, all four views are hidden.
	 */
	public void updateHeightWeightOfDate(final long recordTime) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
				String dateStr = dateFmt.format(new Date(recordTime));
				final BabyGrowth growth = BabyGrowthTable
						.getBabyGrowth(MyApplication.getBabyId(), dateStr);

				handler.post(new Runnable() {
					@Override
					public void run() {
						if (null != growth
								&& (growth.height > 0 || growth.weight > 0)) {
							if (growth.height > 0) {
								heightTV.setVisibility(View.VISIBLE);
								heightIV.setVisibility(View.VISIBLE);
								heightTV
										.setText(getHeightWeightStringBuilder(
												String.format("%.1f",
														growth.height), true));
							} else {
								heightTV.setVisibility(View.GONE);
								heightIV.setVisibility(View.GONE);
							}

							if (growth.weight > 0) {
								weightTV.setVisibility(View.VISIBLE);
								weightIV.setVisibility(View.VISIBLE);
								weightTV
										.setText(getHeightWeightStringBuilder(
												String.format("%.1f",
														growth.weight), false));
							} else {
								weightTV.setVisibility(View.GONE);
								weightIV.setVisibility(View.GONE);
							}

						} else {
							heightTV.setVisibility(View.GONE);
							heightIV.setVisibility(View.GONE);
							weightTV.setVisibility(View.GONE);
							weightIV.setVisibility(View.GONE);
						}
					}
				});

			}
		}).start();
	}

	/**
	 * Stores both strings for the next popup and updates the growth views; the string "0" means no
	 * value. hasSetGrowth is false only when both are "0".
	 */
	public void setHeightWeightTV(String babyHeight, String babyWeight) {
		babyHeightStr = babyHeight;
		babyWeightStr = babyWeight;

		if (StringUtil.equal(babyHeight, "0")
				&& StringUtil.equal(babyWeight, "0")) {
			hasSetGrowth = false;
		} else {
			hasSetGrowth = true;
		}
		if (!StringUtil.equal(babyHeight, "0")) {
			heightTV.setVisibility(View.VISIBLE);
			heightIV.setVisibility(View.VISIBLE);
			heightTV.setText(getHeightWeightStringBuilder(babyHeight, true));
		} else {
			heightTV.setVisibility(View.GONE);
			heightIV.setVisibility(View.GONE);
		}
		if (!StringUtil.equal(babyWeight, "0")) {
			weightTV.setVisibility(View.VISIBLE);
			weightIV.setVisibility(View.VISIBLE);
			// When a weight is shown but no height, the height icon becomes INVISIBLE instead of
			// GONE, so it still takes up its space in the layout.
			heightIV.setVisibility(!StringUtil.equal(babyHeight, "0") ? View.VISIBLE
					: View.INVISIBLE);
			weightTV.setText(getHeightWeightStringBuilder(babyWeight, false));
		} else {
			weightTV.setVisibility(View.GONE);
			weightIV.setVisibility(View.GONE);
		}
	}

	/**
	 * The first 5 characters (label, colon and two spaces) and the last 3 (" cm" or " kg") are
	 * dark grey, and the value between them is highlighted. For "72.3", the text "身高:  72.3 cm"
	 * has length 12, so the spans are 0–5, 9–12 and 5–9.
	 */
	public static SpannableStringBuilder getHeightWeightStringBuilder(
			String text, boolean flag) {
		SpannableStringBuilder buf = null;
		if (flag) {
			buf = new SpannableStringBuilder("身高:" + "  " + text + " cm");
		} else {
			buf = new SpannableStringBuilder("体重:" + "  " + text + " kg");
		}
		buf.setSpan(new ForegroundColorSpan(0xff333333), 0, 5,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		buf.setSpan(new ForegroundColorSpan(0xff333333), buf.length() - 3,
				buf.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		buf.setSpan(new ForegroundColorSpan(0xffff5d6c), 5, buf.length() - 3,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return buf;
	}

	/**
	 * what 0 shows the giraffe and the growth row, what 1 hides them, and any other value is
	 * ignored.
	 */
	class InputHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0: {
				ShowGiraffe(true);
				break;
			}
			case 1: {
				ShowGiraffe(false);
				break;
			}
			default: {
				break;
			}
			}
			super.handleMessage(msg);
		}
	}

	public void ShowGiraffe(boolean show) {
		giraffeView.setVisibility(show ? View.VISIBLE : View.GONE);
		// weightHeightLL is null-checked before use.
		if (null != weightHeightLL) {
			weightHeightLL.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}

	// 上传下一个尚未上传的语音文件，全部上传后创建日记
	public void uploadVoiceFile(final String content) {
		// Each call uploads at most one file on a new thread, then calls itself again from the
		// upload callback. Example: one voice and no ids yet uploads voiceList[0] as "1/1"; on
		// success resIdList has size 1, so the next call goes straight to createDiary. With no
		// voices, the first call creates the diary at once.
		new Thread() {
			public void run() {
				if (resIdList.size() >= voiceList.size()) {
					showProgressDial("创建日记中");
					createDiary(content);
					return;
				}

				final String filePath = voiceList.get(resIdList.size());
				showProgressDial("上传语音文件 " + (resIdList.size() + 1) + "/"
						+ voiceList.size());
				// A token failure stops the chain and sets state back to IDLE; files already
				// uploaded keep their ids, so a retry starts with the next file.
				UploadToken uploadToken = requestUtil.getMediaUploadToken();
				if (uploadToken.rescode != RescodeType.SUCCESS) {
					dismissProgressDial();
					AsyncToast("上传语音文件出错");
					state = CreateState.IDLE;
					LogUtil.log("语音文件上传", "获取token失败");
					return;
				}
				UploadManager uploadManager = new UploadManager();
				HashMap<String, String> params = new HashMap<String, String>();
				// Extra parameters use the "x:" prefix that the upload library passes as custom
				// variables. The length is sent in whole seconds.
				params.put("x:babyId", "" + MyApplication.getBabyId());
				params.put("x:type", "1");
				params.put("x:c_ext", ".amr");
				params.put("x:length", "" + recordSeconds / 1000);
				uploadManager.put(filePath, null, uploadToken.uploadToken,
						new UpCompletionHandler() {
							@Override
							public void complete(String key, ResponseInfo info,
									JSONObject obj) {
								// Success needs a null-free response with a success rescode, a
								// positive fileId and a non-empty fileUrl. Any other result,
								// including a JSON parse error, falls through to the error path
								// below.
								if (obj != null) {
									try {
										int rescode = obj.getInt("rescode");
										// The id is read as an int and widened to long.
										long fileId = obj.getInt("fileId");
										String fileUrl = obj
												.getString("fileUrl");
										if (rescode == RescodeType.SUCCESS && fileId > 0
												&& !StringUtil.isEmpty(fileUrl)) {
											resIdList.add(fileId);
											fileUrlMap.put(filePath, fileUrl);
											uploadVoiceFile(content);
											return;
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								dismissProgressDial();
								AsyncToast("上传语音文件出错");
								state = CreateState.IDLE;
								LogUtil.log("语音文件上传",
										"info:" + (info == null ? "null" : info
												.toString()));
							}
						}, new UploadOptions(params, null, false,
								new UpProgressHandler() {
									public void progress(String key, double percent) {
									}
								}, null));
			};
		}.start();
	}

	public void createDiary(final String content) {
		// Runs the network calls off the UI thread. Voice analytics are sent only when files were
		// uploaded, and an empty id list goes to the request as null.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// 录音
				if (resIdList.size() > 0) {
					if (!StringUtil.isEmpty(entry)) {
						UmengEvent.sendCountData(
								"voice_diary_edit_comeintype", entry);
					}
					UmengEvent.sendTimeData(
							"save_voice_diary_duration", recordSeconds);
					UmengEvent.sendCountData(
							"save_voice_diary_has_text",
							StringUtil.isEmpty(content) ? 0 : 1);
				}

				LocationInfo location = MyApplication.getLocation();
				RequestResult res = requestUtil.createDiary(
						MyApplication.getBabyId(), "", content, recordTimemillis,
						location != null ? location.address : "", "",
						resIdList.size() > 0 ? resIdList : null);
				// On success, each uploaded file is renamed to the download path FileUtil derives
				// from its URL. Files without a URL in fileUrlMap stay where they are.
				if (res.rescode == RescodeType.SUCCESS) {
					for (String filePath : voiceList) {
						String fileUrl = fileUrlMap.get(filePath);
						if (!StringUtil.isEmpty(fileUrl)) {
							File destFile = new File(filePath);
							File downFile = new File(FileUtil
									.getDownloadVoicePath(fileUrl));
							destFile.renameTo(downFile);
						}
					}

					// The fetch starts from the older of two timestamps: the per-baby one and the
					// global one. For example, per-baby 1000 and global 2000 fetch from 1000. The
					// global key is set to now before the fetch; the per-baby key is only advanced
					// when the fetch succeeds, using serverTime if positive, else now.
					long lastBabyUpdateTime = SharedPrefer.getLong(
							"com.ralmeza.brirenix.diary_last_refresh_time" + MyApplication.getBabyId(),
							0L).longValue();
					long lastCustomUpdateTime = SharedPrefer.getLong(
							"com.ralmeza.brirenix.diary_last_refresh_time", 0L).longValue();
					long lastRefreshTime = Math.min(lastBabyUpdateTime,
							lastCustomUpdateTime);
					long currentTime = System.currentTimeMillis();
					SharedPrefer.setLong("com.ralmeza.brirenix.diary_last_refresh_time",
							currentTime);

					DiaryResult result = requestUtil.getRecentDiaries(
							MyApplication.getBabyId(), lastRefreshTime);
					if (result.rescode == RescodeType.SUCCESS) {
						SharedPrefer
								.setLong(
										"com.ralmeza.brirenix.diary_last_refresh_time"
												+ MyApplication.getBabyId(),
										result.serverTime > 0 ? result.serverTime
												: currentTime);
					}

					// Everything that touches views or starts activities runs on the main thread.
					// The activity finishes after opening either the blinking editor or the day's
					// diary details.
					runOnUiThread(new Runnable() {
						public void run() {
							sendBroadcast(new Intent(
									"com.ralmeza.brirenix.refresh.action_create_new_diary"));
							Intent intent = new Intent();
							setResult(RESULT_OK, intent);

							dismissProgressDial();
							if (jumpPage == FinishJumpPage.BlinkingDiary) {
								Intent intent2 = new Intent(
										CreateDiaryActivity.this,
										BlinkingDiaryEditActivity.class);
								intent2.putExtra("content", diaryEdit.getText()
										.toString());
								intent2.putExtra("createTime", recordTimemillis);
								intent2.putExtra("type", "common_diary");
								startActivity(intent2);
							} else {
								Intent intent3 = new Intent(
										CreateDiaryActivity.this,
										DiaryDetailsActivity.class);
								intent3.putExtra("recordTime", recordTimemillis);
								intent3.putExtra("recordDate",
										DateUtil.getDateByTime(recordTimemillis));
								startActivity(intent3);
							}
							finish();
						}
					});

					UmengEvent.sendCountData("create_diary_count");
					if (T0Event.isT0()) {
						UmengEvent.sendCountData("t0_writeDiary");
					}
				} else {
					// Any non-success rescode shows the same message.
					runOnUiThread(new Runnable() {
						public void run() {
							dismissProgressDial();
							AsyncToast("字数超出限制");
						}
					});
				}

				// Set on the worker thread right after the UI work is posted, for both success and
				// failure.
				state = CreateState.IDLE;
			}
		}).start();

	}

	public void saveDiary() {
		// Counted before the guard, so every tap is counted, even during a running save.
		UmengEvent.sendCountData("common_diary_create_click");
		if (state == CreateState.WORKING) {
			return;
		}

		// Any running recording is paused before the text is read and the checks below are made.
		state = CreateState.WORKING;
		if (recorder.isRecording()) {
			recordPauseIV.callOnClick();
		}

		final String content = diaryEdit.getText().toString();

		// 如果有录音或者录音文件，但无文字提交
		if (StringUtil.isEmpty(content)
				&& (audioRecorderLL.getVisibility() == View.VISIBLE || voiceList
						.size() > 0)) {
			DialogUtil.getWXStringDialog(CreateDiaryActivity.this, "保存日记",
					"最好添加描述文字，方便以后查看哦！", "确定", "仅保存录音",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 弹出键盘
							state = CreateState.IDLE;
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									diaryEdit.setFocusable(true);
									diaryEdit.setFocusableInTouchMode(true);
									diaryEdit.requestFocus();
									InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
									imm.showSoftInput(diaryEdit, 0);
								}
							}, 100);
						}
					}, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (audioRecorderLL.getVisibility() == View.VISIBLE) {
								findViewById(R.id.finish_record_iv)
										.callOnClick();
							}
							uploadVoiceFile("");
						}
					}, false).show();
			return;
		}

		// 其他情况：先结束正在进行的录音
		if (audioRecorderLL.getVisibility() == View.VISIBLE) {
			findViewById(R.id.finish_record_iv).callOnClick();
		}

		// Nothing to save: the screen closes only if growth data was set, after a refresh
		// broadcast; otherwise it stays open and state returns to IDLE.
		if (StringUtil.isEmpty(content) && voiceList.size() <= 0) {
			if (hasSetGrowth) {
				sendBroadcast(new Intent(
						"com.ralmeza.brirenix.refresh.action_create_new_diary"));
				finish();
			}
			state = CreateState.IDLE;
			return;
		}

		uploadVoiceFile(content);
	}

	/**
	 * Splits seconds into hours, minutes and seconds, each padded to two digits by transfer.
	 * Example: 3725 gives 1, 2 and 5, so "01:02:05".
	 */
	public String getTimeString(int value) {
		int hour = value / 3600;
		int minute = value / 60 % 60;
		int second = value % 60;
		return transfer(hour) + ":" + transfer(minute) + ":"
				+ transfer(second);
	}

	public String transfer(int value) {
		return value >= 10 ? value + "" : "0" + value;
	}

	/**
	 * Polls every 100 ms while the recorder reports recording, adding 100 to recordSeconds after
	 * each sleep. The label is refreshed when the count is an exact multiple of 1000, so once per
	 * second. When the loop ends, the label shows the paused state with the final time.
	 */
	public class UpdateRecordStatusThread extends Thread {
		@Override
		public void run() {
			while (recorder.isRecording()) {

				// At 120 seconds the recording is finished here, and the file is added to
				// voiceList on the UI thread in the same way as finish_record_iv.
				if ((recordSeconds / 1000) >= MAX_VOICE_DURATION) {
					final boolean merged = recorder.finishRecord();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!merged) {
								AsyncToast("录音失败");
								return;
							}
							voiceList.add(recorder.getTempAudioPath());
							voiceRL.setVisibility(View.VISIBLE);
							durationTV.setText(recordSeconds / 1000 + "\"");
							audioRecorderLL.setVisibility(View.GONE);
						}
					});
				}

				if ((recordSeconds % 1000) == 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							int value = recordSeconds / 1000;
							recordTV.setText("录制中 " + getTimeString(value));
						}
					});
				}

				try {
					Thread.sleep(100);
					// An interrupted sleep skips this increment, so that tick does not count.
					recordSeconds += 100;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					int value = recordSeconds / 1000;
					recordTV.setText("暂停中 " + getTimeString(value));
				}
			});
		}
	}
}
