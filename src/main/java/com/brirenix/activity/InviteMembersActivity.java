/*
 * Shows the current baby's name, gender and birth date with the list of its family members, and
 * lets permitted users edit the baby's details or invite relatives. onCreate binds the views and
 * click handlers, shows the baby info, builds the member list from the local table on a background
 * thread, asks the server for the baby detail, and then rebuilds the list again. A receiver
 * registered in onCreate redraws the list or the baby info when the matching broadcasts arrive.
 * Child screens are opened with request code 999, and onActivityResult reads an "exit" flag from
 * their result. The hasModifyAuthor and birthTimemillis fields are shared between the UI thread
 * and the worker threads.
 */
package com.brirenix.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.bean.Baby;
import com.brirenix.bean.PageState;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.bitmap.CommonBitmapUtil;
import com.brirenix.common.ChineseCalendar;
import com.brirenix.common.RelationType;
import com.brirenix.db.BabyTable;
import com.brirenix.db.RelativesTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.dialog.WXDialog;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.DateUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.view.RelativeListLinearlayout;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class InviteMembersActivity extends BaseActivity implements OnClickListener {
	private boolean isRefreshRelationList;
	private TextView familyMembersTV;
	private RelativeListLinearlayout relativesLL;
	private RelativeLayout otherRL;
	private TextView titleLL;
	private RelativeLayout babyBirthRL;
	private TextView babyNameTV;
	private RelativeLayout babyNameRL;
	private TextView babyGenderTV;
	private RelativeLayout babyGenderRL;
	private TextView babyBirthTV;
	private LinearLayout calendarLL;
	private TextView calendarTV;
	private ImageView calendarIV;
	/**
	 * Set by initRelativeInfo once the relatives are loaded, so the name, gender and birth rows do
	 * nothing if tapped before that load finishes.
	 */
	private boolean hasModifyAuthor = false;
	private LinearLayout backLL;
	private LinearLayout newsLL;
	private Button inviteFamilyBTN;
	private DatePickerDialog birthPickerDialog;
	/**
	 * Epoch millis that seed the birth picker; loaded in initData and overwritten by the picker.
	 */
	private long birthTimemillis = 0;
	private DatePickerDialog.OnDateSetListener birthPickerCallback;
	private ImageView nameArrowIV;
	private ImageView genderArrowIV;
	private ImageView birthArrowIV;
	private BroadcastReceiver refreshReceiver = null;
	/**
	 * 0 shows the birth date in the solar calendar and 1 in the lunar calendar; onClick toggles it
	 * and setCalendarLl draws it.
	 */
	private int birthType = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relation_set_new);
		getViews();
		setViews();
		initData();
		registerRefreshBroadcast();
		overridePendingTransition(R.anim.anim_in_left_to_right, R.anim.anim_null);
	}

	@Override
	protected void getViews() {
		backLL=(LinearLayout)findViewById(R.id.back_ll);
		titleLL=(TextView)findViewById(R.id.title_tv);
		babyNameRL=(RelativeLayout)findViewById(R.id.baby_name_rl);
		babyGenderRL=(RelativeLayout)findViewById(R.id.baby_gender_rl);
		babyBirthRL=(RelativeLayout)findViewById(R.id.baby_birth_rl);
		nameArrowIV=(ImageView)findViewById(R.id.baby_name_arrow_iv);
		genderArrowIV=(ImageView)findViewById(R.id.baby_gender_arrow_iv);
		birthArrowIV=(ImageView)findViewById(R.id.baby_birth_arrow_iv);
		babyNameTV=(TextView)findViewById(R.id.baby_name_tv);
		babyGenderTV=(TextView)findViewById(R.id.baby_gender_tv);
		babyBirthTV=(TextView)findViewById(R.id.baby_birth_tv);
		calendarLL=(LinearLayout)findViewById(R.id.calendar_ll);
		calendarTV=(TextView)findViewById(R.id.calendar_tv);
		calendarIV=(ImageView)findViewById(R.id.calendar_iv);
		familyMembersTV=(TextView)findViewById(R.id.family_members_tv);
		relativesLL=(RelativeListLinearlayout)findViewById(R.id.relation_ll);
		inviteFamilyBTN=(Button)findViewById(R.id.invite_btn);
		newsLL=(LinearLayout) findViewById(R.id.message_list_ll);
		otherRL=(RelativeLayout)findViewById(R.id.add_other_relative_rl);
		// birthType is still its default 0 here, so the toggle starts on the solar label and icon.
		setCalendarLl(birthType);
	}

	@Override
	protected void setViews() {
		this.backLL.setOnClickListener(this);
		this.inviteFamilyBTN.setOnClickListener(this);
		this.babyNameRL.setOnClickListener(this);
		this.babyGenderRL.setOnClickListener(this);
		this.babyBirthRL.setOnClickListener(this);
		this.calendarLL.setOnClickListener(this);
		this.newsLL.setOnClickListener(this);
		this.otherRL.setOnClickListener(this);
		
	}
	/**
	 * The "babyBirth" preference is reset to solar before anything else runs. initRelativeInfo
	 * draws from local data right away, and refreshRelativeListView draws the list again after the
	 * server fetch.
	 */
	private void initData() {
		SharedPrefer.setInt("babyBirth", 0);
		setBabyInfo();
		initRelativeInfo();
		this.birthTimemillis = MyApplication.getBirthMillis();
		refreshRelativeListView();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.back_ll:
			finish();
			break;
		case R.id.invite_btn:
			startActi(InviteFamilyActivity.class);
			break;
		case R.id.message_list_ll:
			Intent intent = new Intent();
			intent.putExtra("isFromInviteFamily", true);
            intent.setClass(this, MessageListActivity.class);
            startActivity(intent);	
			break;
		case R.id.baby_name_rl://更改宝宝姓名
			if(hasModifyAuthor) startActi(ModifyBabyNameActivity.class);
			break;
		case R.id.baby_gender_rl://更改宝宝性别
			if(hasModifyAuthor) startActi(ModifyBabyGenderActivity.class);
			break;
		case R.id.baby_birth_rl://更改宝宝生日
			if(hasModifyAuthor) selectBirthPicker();
			break;
		case R.id.calendar_ll:
			// Flips between 0 and 1; any value other than 0 becomes 0. The new value is stored so
			// other code can read the current mode.
			this.birthType=this.birthType!=0?0:1;
			SharedPrefer.setInt("babyBirth", birthType);
			setCalendarLl(birthType);
			String birthDate = new SimpleDateFormat("yyyy年MM月dd日").format(new Date(MyApplication.getBirthMillis()));
			// The lunar text is derived from the formatted solar string, not from the millis, so
			// both modes start from the same "yyyy年MM月dd日" text.
			babyBirthTV.setText(birthType==0?birthDate:ChineseCalendar.calculateBirthdayChineseCalendar(birthDate));
			break;
		case R.id.add_other_relative_rl://添加其他关系
			Intent intent2 = new Intent(this, InviteOthersActivity.class);
			// 8 is passed for the extra "other" relation, while the six fixed slots pass their
			// index 0 to 5.
			intent2.putExtra("relation", 8);
			startActivityForResult(intent2, 999);
			break;
		}
	}
	/**
	 * Values other than 0 or 1 leave the label and icon unchanged.
	 */
	private void setCalendarLl(int birthtype){
		if (birthtype == 1) {
			calendarTV.setText("农历");
			calendarIV.setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(this, R.drawable.lunar_calendar));
		} else if (birthtype == 0) {
			calendarTV.setText("公历");
			calendarIV.setImageBitmap(CommonBitmapUtil.getRGB_565Bitmap(this, R.drawable.solar_calendar));
		}
	}
	
	/**
	 *设置宝宝信息
	 */
	private void setBabyInfo() {
		// Also called by the receiver after the baby info changes, so it always reads fresh values
		// from MyApplication and SharedPrefer.
		titleLL.setText(MyApplication.getBabyName()+"的家庭成员");
		babyNameTV.setText(MyApplication.getBabyName());
		// Gender preference 0 shows "男", and any other value shows "女".
		babyGenderTV.setText(SharedPrefer.getInt("babyGender", 0)==0?"男":"女");
		String birthDate = new SimpleDateFormat("yyyy年MM月dd日").format(new Date(MyApplication.getBirthMillis()));
		babyBirthTV.setText(birthDate);
		// Redrawing the baby info always resets the display to solar, even if the lunar mode was
		// selected before.
		this.birthType=0;
		setCalendarLl(this.birthType);
	}

	/**
	 * Database reads run off the UI thread; every view change is posted back with runOnUiThread.
	 */
	private void initRelativeInfo() {
		new Thread() {
			public void run() {
				final List<RelativeInfo> relativeList = RelativesTable
						.getExistRelatives(MyApplication.getBabyId());
				// Counted before the direct relatives are removed below, so the header shows the
				// total number of relatives.
				final int relativeCount = relativeList.size();
				
				final RelativeInfo userInfo = RelationUtil.getRelativeInfo(MyApplication.getBabyId());
				final Baby currentBaby = BabyTable.getBaby(MyApplication.getBabyId());
				// Without the caller's own relation or the baby record, the permission checks
				// below cannot run, so a dialog is shown and either button closes the screen.
				if(userInfo == null || currentBaby == null){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							WXDialog wxDialog = DialogUtil.getWXStringDialog(InviteMembersActivity.this, "错误", "数据错误，您可以尝试重新登录解决该问题",
									"确定", "取消",new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0,
												int arg1) {
											finish();
										}
									}, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface arg0,
												int arg1) {
											finish();
										}
									}, false);
							// The dialog is only shown while the page is on screen, to avoid
							// showing it for an activity that has left the foreground.
							if(pageState == PageState.onScreen){
								wxDialog.show();
							}
						}
					});
					return;
				}
				
				// Inviting is allowed for relation types 0 to 5 or for the baby's creator. Editing
				// the baby, checked on the next line, needs type 0 or 1 or the creator.
				final boolean inviteEnabled = ((userInfo.relationType <= 5 || currentBaby.creator == MyApplication.getLoginUserId()));
				
				hasModifyAuthor = (userInfo.relationType <= 1 || currentBaby.creator == MyApplication.getLoginUserId());
				// One slot per relation type 0 to 5. If two relatives share a type, the later one
				// in the list overwrites the earlier.
				final RelativeInfo[] directRelatives = new RelativeInfo[6];
				for (int i = 0; i < relativeList.size(); i++){
					RelativeInfo info = relativeList.get(i);
					if(info.relationType <= 5){
						directRelatives[info.relationType] = info;
						// After a removal, i is stepped back so the element that shifted into this
						// index is checked too. Example: types [2, 8, 0] put 2 into slot 2, keep
						// 8, put 0 into slot 0, and leave [8] as the extra relatives.
						relativeList.remove(i);
						i--;
					}
				}
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						nameArrowIV.setVisibility(hasModifyAuthor ? View.VISIBLE : View.GONE);
						genderArrowIV.setVisibility(hasModifyAuthor ? View.VISIBLE : View.GONE);
						birthArrowIV.setVisibility(hasModifyAuthor ? View.VISIBLE : View.GONE);
						inviteFamilyBTN.setVisibility(inviteEnabled ? View.VISIBLE : View.GONE);
						otherRL.setVisibility(inviteEnabled ? View.VISIBLE : View.GONE);
						familyMembersTV.setText("家庭成员："+relativeCount+"人");
						// A fresh set of rows is inflated on every run, so old rows are cleared
						// first.
						relativesLL.removeAllViews();
						
						// All six direct slots are always drawn, filled or empty, before the extra
						// relatives.
						for (int i = 0; i <= 5; i++){
							final int index = i;
							final RelativeItem directItem = getRelativeItem(MyApplication.getInstance());
							final RelativeInfo info = directRelatives[i];
							
							// An empty slot offers an invite ("开通") only when inviting is allowed;
							// otherwise it reads "未加入" with no arrow.
							if(info == null){
								directItem.selfView.setVisibility(View.GONE);
								directItem.relationTV.setText(RelationType.getRelation(i));
								directItem.platformTV.setText("");
								if(inviteEnabled){
									directItem.statusTV.setText("开通");
									directItem.statusTV.setTextColor(-14953349);
									directItem.arrowIV.setVisibility(View.VISIBLE);
								}else{
									directItem.statusTV.setText("未加入");
									directItem.statusTV.setTextColor(Color.GRAY);
									directItem.arrowIV.setVisibility(View.GONE);
								}
							}else{
								directItem.selfView.setVisibility(info.userId == MyApplication.getLoginUserId() ? View.VISIBLE : View.GONE);

								directItem.relationTV.setText(RelationType.getRelation(i));
								directItem.statusTV.setText(info.status == RelativeInfo.Status_Invite ? "已开通" : "已加入");
								directItem.statusTV.setTextColor(info.status == RelativeInfo.Status_Invite ? -14953349 : Color.GRAY);
								// The arrow shows for the caller's own row, for editors of type 0
								// or 1, for the creator, or for an invited entry when the caller's
								// type is 0 to 5.
								boolean clickable = info.userId == MyApplication.getLoginUserId() || userInfo.relationType <= 1 || MyApplication.getLoginUserId() == currentBaby.creator || (userInfo.relationType <= 5 && info.status == RelativeInfo.Status_Invite);
								directItem.arrowIV.setVisibility(clickable ? View.VISIBLE : View.GONE);
								// The phone number is shown when present; otherwise the platform
								// name derived from the platform code.
								directItem.platformTV.setText(StringUtil.isEmpty(info.userInfo.mobile) ? RelativeInfo.getPlatFormString(info.userInfo.platform) : info.userInfo.mobile);
							}
							//点击事件
							directItem.contentView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// The click rule is checked separately from the arrow: a
									// filled row opens ModifyRelationActivity for the caller's own
									// row, for anyone with edit rights, or for any invited entry.
									if (info == null) {
										if(inviteEnabled){
											Intent intent = new Intent(InviteMembersActivity.this, InviteOthersActivity.class);
											intent.putExtra("relation", index);
											startActivityForResult(intent, 999);
										}
									} else {
										if(info.userId == MyApplication.getLoginUserId()){
											//自己，直接进入该界面
											Intent intent = new Intent(InviteMembersActivity.this, ModifyRelationActivity.class);
											intent.putExtra("userid", info.userId);
											intent.putExtra("remark", info.remark);
											startActivityForResult(intent, 999);
										}else if(hasModifyAuthor  || info.status == RelativeInfo.Status_Invite){
											//允许修改该亲戚关系，或允许可见该用户信息
											Intent intent = new Intent(InviteMembersActivity.this, ModifyRelationActivity.class);
											intent.putExtra("userid", info.userId);
											intent.putExtra("remark", info.remark);
											startActivityForResult(intent, 999);
										}
									}
								}
							});
							relativesLL.addView(directItem.contentView);
						}
						
						// Only relatives with types above 5 are left here; they are labelled by
						// their remark instead of a relation name.
						for(int i = 0; i < relativeList.size(); i++){
							final RelativeItem item = getRelativeItem(MyApplication.getInstance());
							final RelativeInfo info = relativeList.get(i);
							item.selfView.setVisibility(info.userId == MyApplication.getLoginUserId() ? View.VISIBLE : View.GONE);

							item.relationTV.setText(info.remark);
							item.statusTV.setText(info.status == RelativeInfo.Status_Invite ? "已开通" : "已加入");
							item.statusTV.setTextColor(info.status == RelativeInfo.Status_Invite ? -14953349 : Color.GRAY);
							boolean clickable = info.userId == MyApplication.getLoginUserId() || userInfo.relationType <= 1 || MyApplication.getLoginUserId() == currentBaby.creator || (userInfo.relationType <= 5 && info.status == RelativeInfo.Status_Invite);
							item.arrowIV.setVisibility(clickable ? View.VISIBLE : View.GONE);
							item.platformTV.setText(StringUtil.isEmpty(info.userInfo.mobile) ? RelativeInfo.getPlatFormString(info.userInfo.platform) : info.userInfo.mobile);
							//点击事件
							item.contentView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									if(info.userId == MyApplication.getLoginUserId()){
										//自己，直接进入该界面
										Intent intent = new Intent(InviteMembersActivity.this, ModifyRelationActivity.class);
										intent.putExtra("userid", info.userId);
										intent.putExtra("remark", info.remark);
										startActivityForResult(intent, 999);
									}else if(hasModifyAuthor || info.status == RelativeInfo.Status_Invite){
										//允许修改该亲戚关系，或允许可见该用户信息
										Intent intent = new Intent(InviteMembersActivity.this, ModifyRelationActivity.class);
										intent.putExtra("userid", info.userId);
										intent.putExtra("remark", info.remark);
										startActivityForResult(intent, 999);
									}
								}
							});
							relativesLL.addView(item.contentView);
						}
					}
				});
			}
		}.start();
	}
	/**
	 * 得到亲戚列表项
	 */
	private static synchronized RelativeItem getRelativeItem(Context context) {
		RelativeItem item = new RelativeItem();
		View view = View.inflate(context, R.layout.relation_info_item_new, null);
		item.contentView = view;
		item.selfView = view.findViewById(R.id.myself_icon_v);
		item.relationTV = (TextView) view.findViewById(R.id.relation_remark);
		item.platformTV = (TextView) view.findViewById(R.id.login_status);
		item.arrowIV = (ImageView) view.findViewById(R.id.relation_invite);
		item.statusTV = (TextView) view.findViewById(R.id.invate_tv);
		item.contentView.setTag(item);
		return item;
	}

	/**
	 * Holds the child views of one inflated relative row so the builder can fill them without
	 * looking them up again.
	 */
	private static class RelativeItem {
		public View contentView;
		public TextView relationTV;
		public TextView platformTV;
		public ImageView arrowIV;
		public View selfView;
		public TextView statusTV;
	}

	@Override
	protected void onDestroy() {
		// Null only if registration never ran, which keeps unregisterReceiver from being called
		// without a registered receiver.
		if(refreshReceiver != null){
			unregisterReceiver(refreshReceiver);//资源回收
		}
		super.onDestroy();
	}

	
	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.anim_null, R.anim.anim_out_right_to_left);
		super.onPause();
	}

	/**
	 * Creates the receiver only once but registers it on every call; only onCreate calls this
	 * method.
	 */
	private void registerRefreshBroadcast() {
		if (refreshReceiver == null) {
			refreshReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					// The list-change action starts a server refresh. The "_refresh" action that
					// the refresh itself sends is not in this filter, so it does not trigger this
					// receiver again.
					if (StringUtil.equal(action, "com.ralmeza.brirenix.babies.action_relation_change")) {
						refreshRelativeListView();
					} else if(StringUtil.equal(action, "com.ralmeza.brirenix.babies.action_baby_info_change")){
						//宝宝信息修改广播
						setBabyInfo();
					}
				}
			};
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.ralmeza.brirenix.babies.action_relation_change");
		filter.addAction("com.ralmeza.brirenix.babies.action_baby_info_change");

		registerReceiver(refreshReceiver, filter);
	}

	/**
	 * 刷新当前宝贝亲戚列表
	 */
	private void refreshRelativeListView(){
		// Skips a new refresh while one is still in flight; the flag is cleared on the UI thread
		// after the list rebuild has started.
		if(!isRefreshRelationList){
			new Thread(new Runnable() {
				@Override
				public void run() {
					isRefreshRelationList = true;
					RequestUtil requestUtil = new RequestUtil();
					// Fetches the baby detail from the server. initRelativeInfo then reads the
					// relatives again from the local table.
					requestUtil.getBabyDetail(MyApplication.getBabyId());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent("com.ralmeza.brirenix.babies.action_relation_change_refresh");
							sendBroadcast(intent);
							initRelativeInfo();
							isRefreshRelationList = false;
						}
					});
				}
			}).start();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only results from screens opened with code 999 that return data are handled; other
		// results are ignored.
		if(requestCode == 999 && data != null){
			boolean exitBaby = data.getBooleanExtra("exit", false);
			if(exitBaby){
				Intent intent = new Intent("com.ralmeza.brirenix.babies.action_exit_baby");
				// Tells other screens which baby the user left before this screen closes.
				intent.putExtra("babyId", MyApplication.getBabyId());
				sendBroadcast(intent);
				finish();
			}
		}
	}
	/**
	 * 弹出生日选择器
	 */
	private void selectBirthPicker() {
		// The dialog below gets no date-set listener, so the chosen date is read from the picker
		// inside the "完成" handler.
		createBirthPickerCallback();
		Calendar calendar = Calendar.getInstance();
		// The picker opens on the stored birth date, or on the epoch when it is still 0.
		calendar.setTimeInMillis(birthTimemillis);
		
		birthPickerDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT,
																null, 
																calendar.get(Calendar.YEAR),
																calendar.get(Calendar.MONTH), 
																calendar.get(Calendar.DAY_OF_MONTH));
		birthPickerDialog.setCanceledOnTouchOutside(false);
		birthPickerDialog.setButton(Dialog.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Clearing focus commits a value still being typed into the picker before it is
				// read.
				birthPickerDialog.getDatePicker().clearFocus();
				// The time of day comes from the current moment; only year, month and day are
				// replaced. Both DatePicker and Calendar count months from 0.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, birthPickerDialog.getDatePicker().getYear());
				calendar.set(Calendar.MONTH, birthPickerDialog.getDatePicker().getMonth());
				calendar.set(Calendar.DAY_OF_MONTH, birthPickerDialog.getDatePicker().getDayOfMonth());
				// Set before the server call, so the next picker opens on this date even if the
				// change fails.
				birthTimemillis = calendar.getTimeInMillis();
				
				final ProgressDialog procDialog = ProgressDialog.show(InviteMembersActivity.this, "请等待...", "修改宝宝生日", true);
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						RequestUtil requestUtil = new RequestUtil();
						int result = requestUtil.modifyBabyBirthday(MyApplication.getBabyId(), birthTimemillis);
						// 0 means success. The new date is then saved to the preference, the app's
						// cached baby info and date cache, and the local baby table before the
						// broadcast.
						if (result == 0) {
							SharedPrefer.setLong("birthMillis", birthTimemillis);
							MyApplication.resetBabyInfo();
							DateUtil.clearCache();
							Baby baby = BabyTable.getBaby(MyApplication.getBabyId());
							baby.birthday = birthTimemillis;
							BabyTable.updateBaby(baby);
							
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The receiver in this activity handles this broadcast and
									// calls setBabyInfo to redraw the new date.
									sendBroadcast(new Intent("com.ralmeza.brirenix.babies.action_baby_info_change"));
								}
							});
						} else {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									toastString("修改宝宝生日失败");
								}
							});
						}
						
						// Posted after the success or failure runnable, so the progress dialog
						// closes in both cases.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								procDialog.dismiss();
							}
						});
					}
				}).start();
			}
		});
		birthPickerDialog.setButton(Dialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				birthPickerDialog.dismiss();
			}
		});
		
		birthPickerDialog.show();
	}

	/**
	 * Creates the listener only once. When it is called, it stores the picked date in
	 * birthTimemillis using the current time of day.
	 */
	private void createBirthPickerCallback() {
		if (birthPickerCallback == null) {
			birthPickerCallback = new DatePickerDialog.OnDateSetListener(){
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {

					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, monthOfYear);
					calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					birthTimemillis = calendar.getTimeInMillis();
				}
			};
		}
	}

}
