/*
 * Lets the user invite a relative to the current baby. The user enters a relationship label, a
 * country code and a phone number, either typed or taken from the contacts picker. The Next
 * button, enabled only through setInviteBtnEnable, checks these inputs, sends one add-relation
 * request on a worker thread and, on success, shows a popup whose buttons share an invite link
 * through QQ, a weixin helper or SMS. The relation, remark and mobileNum fields are set before the
 * request and read again by the share methods. Results from the contacts, country-code and
 * member-link screens come back through onActivityResult.
 */
package com.brirenix.activity;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.AddRelItem;
import com.brirenix.bean.AddRelationResult;
import com.brirenix.bean.Baby;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.bean.SingleAddRelResult;
import com.brirenix.common.RelationType;
import com.brirenix.common.RescodeEnum;
import com.brirenix.common.RescodeType;
import com.brirenix.db.BabyTable;
import com.brirenix.db.RelativesTable;
import com.brirenix.net.RequestUtil;
import com.brirenix.popupwind.InvitePopupWindow_new;
import com.brirenix.share.SocialShareUtil;
import com.brirenix.util.CountryCodeUtil;
import com.brirenix.util.StringUtil;
import com.brirenix.util.ToastUtil;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 邀请他人
 */
public class InviteOthersActivity extends BaseActivity implements OnClickListener {
	private EditText remarkEdit;
	private EditText phoneEdit;
	private Button btnNext;
	/**
	 * Relation type from the launching intent; values up to 5 map to a preset label through
	 * RelationType.getRelation.
	 */
	private int relation;
	private String remark;
	private LinearLayout backLl;
	private String mobileNum;
	private LinearLayout contactLL; //从联系人选择电话号的点击区域
	private LinearLayout associateOtherLL;//从宝宝其他成员添加
	private UMShareListener snsListener;
	private EditText countryCodeET;
	private String countryCode;
	/**
	 * Request code matched in onActivityResult for the country-code picker; it must differ from
	 * the contacts code 1 and the member-link code 99988.
	 */
	private final int REQUESTCODE_COUNTRY_CODE = 99292;
	private RequestUtil requestUtil = new RequestUtil();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_others);
		getViews();
		setViews();
		init();
		UmengEvent.sendCountData("open_invite_view_count");
	}
	@Override
	protected void getViews() {
		remarkEdit = (EditText) findViewById(R.id.remark_et);
		phoneEdit = (EditText) findViewById(R.id.mobile_et);
		btnNext = (Button) findViewById(R.id.next_btn);
		backLl = (LinearLayout) findViewById(R.id.back_ll);
		contactLL = (LinearLayout) findViewById(R.id.contact_ll);
		associateOtherLL = (LinearLayout) findViewById(R.id.associate_other_ll);
		countryCodeET = (EditText) findViewById(R.id.area_number_et);
	}
	
	private void init() {
		// Without a "relation" extra the type defaults to 8, which skips the preset branch and
		// leaves the label editable; e.g. a type of 3 fills the label from
		// RelationType.getRelation(3) and disables editing.
		relation = getIntent().getIntExtra("relation", 8);
		if(relation <= 5){
			remark = RelationType.getRelation(relation);
			remarkEdit.setText(remark);
			remarkEdit.setEnabled(false);
		}
		snsListener = new UMShareListener() {
			@Override
			public void onResult(SHARE_MEDIA platform) {
				Toast.makeText(MyApplication.getInstance(), "邀请成功！", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onError(SHARE_MEDIA platform, Throwable error) {
				Toast.makeText(MyApplication.getInstance(), "邀请失败！", Toast.LENGTH_SHORT).show();
			}
			
			@Override
			public void onCancel(SHARE_MEDIA platform) {
				Toast.makeText(MyApplication.getInstance(), "取消邀请！", Toast.LENGTH_SHORT).show();			
			}
		};
		// Reads the baby table off the main thread; the member-link area, hidden in setViews, is
		// shown only when at least two babies are stored, and a null list counts as zero.
		new Thread(){
			public void run() {
				ArrayList<Baby> babyList = BabyTable.getAllBabies();
				int size = babyList == null ? 0: babyList.size();
				if(size >= 2) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							associateOtherLL.setVisibility(View.VISIBLE);
						}
					});
				}
			};
		}.start();
	}
	@Override
	protected void setViews() {
		// The button starts disabled and half transparent; both text watchers below call
		// setInviteBtnEnable, so it turns on only once the label and phone pass its checks.
		btnNext.setEnabled(false);
		associateOtherLL.setVisibility(View.GONE);
		btnNext.setAlpha(0.5f);
		remarkEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				setInviteBtnEnable();
			}
		});
		phoneEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				setInviteBtnEnable();
			}
		});
	
		
		btnNext.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(final View view) {
				remark = remarkEdit.getText().toString();
				mobileNum = phoneEdit.getText().toString();
				// Blocks a second invite for a preset relationship: an existing relative whose
				// type is 5 or less and whose preset label equals the typed label stops the flow,
				// while relatives above type 5 are never compared.
				List<RelativeInfo> relaList = RelativesTable.getExistRelatives(MyApplication.getBabyId());
				for(final RelativeInfo relation : relaList){
					if(relation.relationType <= 5
							&& RelationType.getRelation(relation.relationType).equals(remark)){
						toastString("此家人已开通");
						return;
					}
				}
				// The country field holds digits only, so the plus sign is added here; e.g. "86"
				// becomes "+86", which is what CountryCodeUtil and AddRelItem receive.
				final String code = "+"+ countryCodeET.getText().toString();
				if(!CountryCodeUtil.isCountryCodeValid(code)) {
					toastString("请输入正确的国际区号");
					return;
				}
				if(StringUtil.equal(code, "+86")) {
					// For +86 only the length is checked, so a 10-digit entry is rejected while 11
					// or more pass; other codes need only a non-empty number.
					if(mobileNum.length() < 11) {
						toastString("请输入11位手机号码，国际手机号码请选择国际区号");
						return;
					}
				}else {
					if(StringUtil.isEmpty(mobileNum)) {
						toastString("手机号码不能为空");
						return;
					}
				}
				
				// Indeterminate spinner covering the network call; it is dismissed on the UI
				// thread as soon as the response arrives, before any result branch runs.
				final ProgressDialog procDialog = ProgressDialog.show(InviteOthersActivity.this,"", "请稍后...", true);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						ArrayList<AddRelItem> relList = new ArrayList<AddRelItem>();
						// This relation is the activity field, not the loop variable above, which
						// is out of scope here.
						AddRelItem addRelation = new AddRelItem(relation, mobileNum, remark, code);
						relList.add(addRelation);
						// Blocking request run on this worker thread; the list holds exactly one
						// item, which is why only the first per-item result is examined.
						final AddRelationResult result = requestUtil.addFullRel(MyApplication.getBabyId(), relList);
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								procDialog.dismiss();
							}
						});
						// Success needs both the overall rescode and the single item's rescode; an
						// item failure shows that item's message, while a null result list or null
						// item shows nothing.
						if(result.rescode == RescodeType.SUCCESS){
							if(result.relResultList!= null){
								final SingleAddRelResult addres = result.relResultList.get(0);
								if(addres != null){
									if(addres.rescode == RescodeType.SUCCESS){
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												// Cached relatives are cleared and the
												// relation-change broadcast is sent before the popup
												// opens, so other screens reload the new member even
												// if the user closes without sharing.
												RelationUtil.clearData(); //刷新本地家人缓存
												Intent intent = new Intent("com.ralmeza.brirenix.babies.action_relation_change");
												sendBroadcast(intent);
												InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
												// The keyboard is hidden using the Next button's
												// window token so it does not cover the bottom
												// popup.
												imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
												final InvitePopupWindow_new popWind = new InvitePopupWindow_new(InviteOthersActivity.this,
														MyApplication.getBabyName() + remark, remark, mobileNum);
												OnClickListener qqInvite = new OnClickListener() {
													
													@Override
													public void onClick(View v) {
														qqInvate();
													}
												};
												OnClickListener wxInvite = new OnClickListener() {
													
													@Override
													public void onClick(View v) {
														weixinInvate();
													}
												};
												OnClickListener smsInvite = new OnClickListener() {
													
													@Override
													public void onClick(View v) {
														smsInvate();
													}
												};
												OnClickListener back = new OnClickListener() {
													
													@Override
													public void onClick(View v) {
														// Closing the popup also finishes the activity,
														// since the add request has already succeeded.
														popWind.dismiss();
														finish();
													}
												};
												popWind.setOnClickListener(qqInvite, wxInvite, smsInvite, back);
												popWind.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
											}
										});
									}else{
										runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												toastString(RescodeEnum.getMsg(addres.rescode));
											}
										});
									}
								}
							}
						}else{
							runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									@SuppressWarnings("unused")
									int code = result.rescode;
									toastString(RescodeEnum.getMsg(result.rescode));
								}
							});
						}
					}
				}).start();
			}
        });
		backLl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		// 联系人、通讯录
		contactLL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
				try {
					startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(InviteOthersActivity.this,
							"未找到通讯录，请联系客服，您也可以手动输入电话号码", Toast.LENGTH_LONG).show();
				}
			}
		});
		//从其他成员加入
		associateOtherLL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String remark = remarkEdit.getText().toString();
				if(StringUtil.isEmpty(remark)) {
					toastString("请先填写亲友关系或名字");
				}else {
					Intent intent = new Intent(InviteOthersActivity.this, AssociateWithOtherMembersActivity.class);
					intent.putExtra("relation", relation);
					intent.putExtra("remark", remark);
					startActivityForResult(intent, 99988);
				}
			}
		});
	}
	
	/*
	 * 设置邀请按钮状态
	 */
	private void setInviteBtnEnable(){
		String remark = remarkEdit.getText().toString();
		String phone = phoneEdit.getText().toString();
		// Uses StringUtil.getStringCharLength rather than length(), so the 15 limit follows that
		// method's counting; an over-limit or empty label, or an empty phone, keeps the button
		// disabled and dimmed.
		if(StringUtil.isEmpty(remark) || StringUtil.getStringCharLength(remark) > 15){
			btnNext.setEnabled(false);
			btnNext.setAlpha(0.5f);
			return;
		}
		if(StringUtil.isEmpty(phone)){
			btnNext.setEnabled(false);
			btnNext.setAlpha(0.5f);
			return;
		}
		btnNext.setEnabled(true);
		btnNext.setAlpha(1f);
	}
	private void qqInvate(){
		// The download link depends on the relation type; it is substituted into the template from
		// getInviteContent through String.format and also used as the share target URL.
		String clickUrl = SocialShareUtil.getInviteDownloadUrl(relation);
		ShareAction action = new ShareAction(InviteOthersActivity.this);
		
		action.setPlatform(SHARE_MEDIA.QQ)
		.setCallback(snsListener)
		.withTitle("口袋宝宝亲友邀请")
		.withText(String.format(SocialShareUtil.getInviteContent(relation, remark), clickUrl))
		.withMedia(SocialShareUtil.getFamilyShareThumb(this))
		.withTargetUrl(clickUrl)
		.share();
	}
	private void weixinInvate(){
		String shareUrl = SocialShareUtil.getInviteDownloadUrl(relation);
		// The completion callback finishes the activity, so a completed weixin share ends the
		// invite flow, whereas the QQ callback only shows a toast.
		SocialShareUtil.getInstance().weixinInvate(this, shareUrl,
				String.format(SocialShareUtil.getInviteContent(relation, remark), shareUrl),
				new SocialShareUtil.PostListenerCallback() {
			
			@Override
			public void onComplete() {
				finish();
			}
		});
	}
	private void smsInvate(){
		try{
			// The smsto URI addresses the message to the number just invited, and sms_body fills
			// it with the invite text built around the short link; any failure, including no SMS
			// app, ends in a toast.
			Uri smsToUri = Uri.parse("smsto:" + mobileNum);
			Intent mIntent = new Intent(android.content.Intent.ACTION_SENDTO, smsToUri);
			mIntent.putExtra("sms_body", String.format(SocialShareUtil.getInviteContent(relation, remark), 
					SocialShareUtil.getShortLink()));   
			startActivity(mIntent);
		}
		catch(Exception e){
			ToastUtil.shortToast("找不到短信界面");
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled pickers change nothing, and any exception while handling a result is
		// swallowed, leaving the inputs as they were.
		if(resultCode == RESULT_OK) {
			try {
				switch (requestCode) {
					case 1: {
						// 读取通讯录
						Uri uri = data.getData();
						CursorLoader loader = new CursorLoader(InviteOthersActivity.this, uri, null, null, null, null);
						// The picked contact URI is queried synchronously on the main thread, and
						// only its first row is read.
						Cursor cursor = loader.loadInBackground();
						cursor.moveToFirst();
						String number = getContactPhone(cursor);
						cursor.close();
						handleTelNum(number);
						break;
					}
					case REQUESTCODE_COUNTRY_CODE: {
						handleCountryCode(data.getStringExtra("country_code"));
						break;
					}case 99988: {
						//刷新家人列表
						Intent intent = new Intent("com.ralmeza.brirenix.babies.action_relation_change");
						sendBroadcast(intent);
						// The member-link screen reported success, so after the relation-change
						// broadcast this screen closes too.
						finish();
						break;
					}
				}
				
			} catch (Exception e) {
			}
		}
		
		
	}

	/**
	 * 获取联系人电话
	 */
	private String getContactPhone(Cursor cursor) {
		String phoneNumber = "";
		try {
			// Only contacts whose HAS_PHONE_NUMBER is positive are looked up in the phone table by
			// contact id.
			int phoneColumn = cursor.getColumnIndex(Contacts.HAS_PHONE_NUMBER);
			int phoneNum = cursor.getInt(phoneColumn);
			if (phoneNum > 0) {
				// 获得联系人的ID号
				int idColumn = cursor.getColumnIndex(Contacts._ID);
				String contactId = cursor.getString(idColumn);
				// 获得联系人的电话号码
				Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=" + contactId,
						null, null);
				try {
				if (phones.moveToFirst()) {
					// Walks every number of the contact, keeping the last one read, and stops
					// early at type 2, the value of Phone.TYPE_MOBILE in the DATA2 column; e.g.
					// numbers of types 1, 2 and 3 yield the second.
					for (; !phones.isAfterLast(); phones.moveToNext()) {
						// 遍历所有电话号码
						int index = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA1);
						int typeindex = phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA2);
						int phone_type = phones.getInt(typeindex);
						phoneNumber = phones.getString(index);
						if (2 == phone_type) {
							break;
						}
					}
					if (!phones.isClosed()) {
						phones.close();
					}
				}
				} finally {
					if (phones != null && !phones.isClosed()) {
						phones.close();
					}
				}
			}
		} catch (Exception e) {
		}
		// Returns an empty string when the contact has no number or any lookup step throws.
		return phoneNumber;
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}
	
	/**
	 * 选择国际区号
	 */
	private void chooseCountryCode() {
		// The picked code comes back under REQUESTCODE_COUNTRY_CODE and is passed to
		// handleCountryCode.
		Intent intent = new Intent(this, CountryAreaNumSelectActivity.class);
		startActivityForResult(intent, REQUESTCODE_COUNTRY_CODE);
	}
	
	/**
	 * 处理国际区号
	 */
	private void handleCountryCode(String countryCode) {
		if(!StringUtil.isEmpty(countryCode) && CountryCodeUtil.isCountryCodeValid(countryCode)) {
			// The leading character is dropped because the field holds digits without the plus
			// that the Next handler prepends.
			countryCodeET.setText(countryCode.substring(1));
		}
	}
	
	/**
	 * 处理手机号码
	 */
	private void handleTelNum(String telNum) {
		String trimTelNum = StringUtil.trimPhoneNum(telNum);
		// 号码不为空
		if(!StringUtil.isEmpty(trimTelNum)) {
			// A detected code is treated as a prefix of the number: if it yields "+44" for
			// "+447700900", the field gets "44" and "7700900" goes through getNumberString into
			// the phone field.
			String code = CountryCodeUtil.getCountryCode(trimTelNum);
			// 带有国际区号
			if(!StringUtil.isEmpty(code)) {
				countryCodeET.setText(code.substring(1));
				trimTelNum = trimTelNum.substring(code.length());
			}
			phoneEdit.setText(StringUtil.getNumberString(trimTelNum));			
		}
	}
	
}
