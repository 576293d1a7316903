/*
 * Shows a six-row form in which each row stands for one relation type, and lets the user type a
 * phone number, or pick one from the contacts, for each row whose relative has not joined yet. The
 * filled rows are sent to the server in one batch request. init marks rows that are already
 * joined, using the relatives stored for the current baby. The invite button checks the input and
 * runs the request on a worker thread, posting view changes back with runOnUiThread. When at least
 * one relative is added, a popup offers qqInvate, weixinInvate and smsInvate, which read the nums
 * and smsContent state filled in earlier.
 */
package com.brirenix.activity;

import android.content.ActivityNotFoundException;
import android.content.CursorLoader;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.AddRelItem;
import com.brirenix.bean.AddRelationResult;
import com.brirenix.bean.InvateCode;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.bean.ServerConfig;
import com.brirenix.bean.SingleAddRelResult;
import com.brirenix.common.RelationType;
import com.brirenix.common.RescodeType;
import com.brirenix.db.RelativesTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.net.RequestUtil;
import com.brirenix.popupwind.InvitePopupWindow_new;
import com.brirenix.share.SocialShareUtil;
import com.brirenix.util.MobileValidationUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.List;

public class InviteFamilyActivity extends BaseActivity {
	
	private LinearLayout backLl;
	private Button btnInvite;
	
	/**
	 * Holds the view ids of one row plus its state. phoneEt and areaET are assigned only for rows
	 * not yet joined and stay null otherwise, so every loop that reads them checks joinStatus
	 * first.
	 */
	public class ItemResId{
		int plusId;
		int areaEtId;
		int numberEtId;
		int relaStatusTvId;
		int contactLlId;
		EditText phoneEt = null;
		EditText areaET = null;
		boolean joinStatus = false;
		
		public ItemResId(int plus, int areaId, int etId,int statusId,int contactId){
			plusId = plus;
			areaEtId = areaId;
			numberEtId = etId;
			relaStatusTvId = statusId;
			contactLlId = contactId;
		}
	}
	
	/**
	 * The array position 0..5 is also the relation type code: init compares it with
	 * RelativeInfo.relationType, and the submit loop passes it to RelationType.getRelation. Server
	 * results index back into this array by relation.
	 */
	ItemResId itemResList[] = {
			new ItemResId(R.id.plus_tv1, R.id.area_number_et1, R.id.phone_et0, R.id.invited_tv0, R.id.contact_ll0),
			new ItemResId(R.id.plus_tv2, R.id.area_number_et2, R.id.phone_et1, R.id.invited_tv1, R.id.contact_ll1),
			new ItemResId(R.id.plus_tv3, R.id.area_number_et3, R.id.phone_et2, R.id.invited_tv2, R.id.contact_ll2),
			new ItemResId(R.id.plus_tv4, R.id.area_number_et4, R.id.phone_et3, R.id.invited_tv3, R.id.contact_ll3),
			new ItemResId(R.id.plus_tv5, R.id.area_number_et5, R.id.phone_et4, R.id.invited_tv4, R.id.contact_ll4),
			new ItemResId(R.id.plus_tv6, R.id.area_number_et6, R.id.phone_et5, R.id.invited_tv5, R.id.contact_ll5),};
	
	private InputMethodManager imm;
	private InvateCode mInviteCode;
	private RequestUtil requestUtil = new RequestUtil();
	private AddRelationResult result;
	/**
	 * Message prefix built in init; qqInvate and weixinInvate append downLink to it.
	 */
	private String smsContent = "";
	private String downLink = "http://link.example/invite";
	/**
	 * Semicolon-terminated list of the mobiles added by the last submit, e.g. "a;b;". It is reset
	 * at the start of each submit and used as the smsto recipients in smsInvate.
	 */
	private String nums;
	/**
	 * Kept outside 0..5 so onActivityResult can tell the SMS result apart from contact picks,
	 * which use the row index as request code.
	 */
	private int smsActivityCode = 99;
	private TextView tipsTv;
	private  LinearLayout ifLL;
	private String code = null;
	private String relativeName;
	private String relativePhone;
	private int relation;
	/**
	 * Relation names added in this submit, each followed by "、". The popup trims the last
	 * separator, and the field is cleared once the popup is built.
	 */
	private String relativeTitle = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_invite_family_new);
		// Must run before setViews and init, because both dereference the views found here.
		getViews();
		setViews();
		init();
		UmengEvent.sendCountData("open_invite_family_count");
	}

	@Override
	protected void getViews() {
		btnInvite = (Button) findViewById(R.id.invite_btn);
		backLl = (LinearLayout) findViewById(R.id.back_ll);
		ifLL = (LinearLayout) findViewById(R.id.if_ll);
	}

	/**
	 * 初始话界面上的数据
	 */
	private void init() {

		// Replaces the field's initial value with the invite link from the server config.
		downLink = ServerConfig.getInvite_update_link();
		smsContent = "我把"+ MyApplication.getBabyName() + "的照片视频都传到“口袋宝宝”里了，帮全家开通了账号，你用自己手机号登录就可以看"+ MyApplication.getBabyName() +"啦，地址：";
		
		// For each relation index, the first non-deleted relative of that type marks the row as
		// joined. The status text shows the platform label, or the mobile when the label is empty.
		List<RelativeInfo> relaList =RelativesTable.getExistRelatives(MyApplication.getBabyId());
		for(int rela = 0;rela <= 5;rela++){
			for(RelativeInfo info:relaList){
				if(info.relationType == rela && info.status != RelativeInfo.Status_Delete){
					itemResList[rela].joinStatus = true;
					TextView tv = (TextView) findViewById(itemResList[rela].relaStatusTvId);
					String str = RelativeInfo.getPlatFormString(info.userInfo.platform);
					if(!StringUtil.isEmpty(str))
						tv.setText(str);
					else tv.setText(info.userInfo.mobile);
					break;
				}
			}
			
		}
		// Joined rows hide their inputs. Open rows hide the status text, cache their EditTexts and
		// open the contact picker with the row index as request code, so onActivityResult knows
		// which row to fill.
		for(int i = 0;i<=5;i++){
			if(itemResList[i].joinStatus){
				findViewById(itemResList[i].plusId).setVisibility(View.INVISIBLE);
				findViewById(itemResList[i].areaEtId).setVisibility(View.INVISIBLE);
				findViewById(itemResList[i].numberEtId).setVisibility(View.INVISIBLE);
				findViewById(itemResList[i].contactLlId).setVisibility(View.INVISIBLE);
			}else{
				findViewById(itemResList[i].relaStatusTvId).setVisibility(View.INVISIBLE);
				itemResList[i].phoneEt = (EditText) findViewById(itemResList[i].numberEtId);
				itemResList[i].areaET = (EditText) findViewById(itemResList[i].areaEtId);
				// A final copy is needed for the anonymous listener to capture the loop index.
				final int requestCode = i;
				findViewById(itemResList[i].contactLlId).setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						 Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);  
					     try{
					    	 startActivityForResult(intent, requestCode);
					     }catch(ActivityNotFoundException e){
					    	 Toast.makeText(InviteFamilyActivity.this,  "未找到通讯录，请联系客服，您也可以手动输入电话号码", Toast.LENGTH_LONG).show();
					     }
					}
				});
			}
		}
		
		imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		
		// Tapping the background hides the soft keyboard. Any exception, such as getCurrentFocus
		// returning null when nothing has focus, is swallowed.
		ifLL.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				try {
					boolean isOpen = imm.isActive();
					if(isOpen)
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} catch (Exception e) {
					
				}
			}
		});
		
		SharedPrefer.setBoolean("com.ralmeza.brirenix.guide.invite_family_opened", true);
		
		// Used only by qqInvate, so init must have run before a QQ share; each outcome shows a
		// short toast.
		snsListener = new UMShareListener() {

			@Override
			public void onResult(SHARE_MEDIA plat) {
				Toast.makeText(MyApplication.getInstance(), "邀请成功！", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onError(SHARE_MEDIA plat, Throwable t) {
				Toast.makeText(MyApplication.getInstance(), "邀请失败！", Toast.LENGTH_SHORT)
						.show();
			}

			@Override
			public void onCancel(SHARE_MEDIA plat) {
				Toast.makeText(MyApplication.getInstance(), "取消邀请！", Toast.LENGTH_SHORT).show();
			}
		};
	}
	
	@Override
	protected void setViews() {
		
		btnInvite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 // This first pass only checks whether some open row has a non-empty number, and
				 // counts the joined rows.
				 boolean hasNumber = false;
				 int joinCount = 0; 
				 for(int i = 0; i<=5; i++){
					 boolean joinStatus = itemResList[i].joinStatus;
					 if(!joinStatus){
							String phone = itemResList[i].phoneEt.getText().toString();
							if(!StringUtil.isEmpty(phone)){
								hasNumber = true;
							}
					 }else{
						 joinCount++;
					 }
				 }
				
				 // Three outcomes: all six rows joined gives an information dialog, no number
				 // entered gives an empty-number dialog, and otherwise the request runs on a
				 // worker thread.
				 if(joinCount >= 6){
					 DialogUtil.getWXStringDialog(InviteFamilyActivity.this,
							 "温馨提示", "您已开通所有家人，如还想开通其他亲友，请返回家庭成员页面并选择“添加其他家庭成员”",
							 "确定", null, null, null, true).show();
				 }else if(!hasNumber){
					 DialogUtil.getWXStringDialog(InviteFamilyActivity.this,
							 "温馨提示", "手机号码为空",
							 "确定", null, null, null, true).show();
				 }else{
					// The progress dialog is dismissed on both branches of the relList size check
					// below.
					showProgressDial("请稍候...");
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							nums = "";
							// The relatives are read again so that changes made since init are
							// seen.
							final List<RelativeInfo> relaList =RelativesTable.
									getExistRelatives(MyApplication.getBabyId());
							final ArrayList<AddRelItem> relList = new ArrayList<AddRelItem>();
							for(int i = 0; i<=5; i++){
								boolean joinStatus = itemResList[i].joinStatus;
								if(!joinStatus){
									String area = itemResList[i].areaET.getText().toString();
									String phone = itemResList[i].phoneEt.getText().toString();
									if(!StringUtil.isEmpty(phone)){
										// The country code is joined in front, e.g. area "86" and
										// phone "13800000000" become "+8613800000000" before
										// validation.
										phone = "+" + area + phone;
										// This checks whether this row's relation type is already
										// taken, not whether the number exists. If it is taken,
										// the row is switched to the joined state and is not
										// submitted.
										relaNum = hasExistRelatives(relaList, i);
										itemNum = i;
										// Final copies give the posted Runnable this iteration's
										// values, since the relaNum and itemNum fields are
										// overwritten on the next pass.
										final int existNum = relaNum;
										final int rowNum = itemNum;
										if(relaNum>-1){
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(InviteFamilyActivity.this, 
															relaList.get(existNum).remark + "已经加入家庭", Toast.LENGTH_SHORT).show();
													String str = RelativeInfo.getPlatFormString(
															relaList.get(existNum).userInfo.platform);
													if(!StringUtil.isEmpty(str))
														UpdateRelaListItem(rowNum, str);
													else UpdateRelaListItem(rowNum,
															relaList.get(existNum).userInfo.mobile);
												}
											});
										}else{
											// Each kind of format error is reported as its own
											// toast on the UI thread. Only valid numbers go into
											// the batch, with the parsed mobile and country and
											// the row index as relation.
											MobileValidationUtil.MobileValidationResult result = MobileValidationUtil.checkMobileNumValidity(
													phone, new MobileValidationUtil.onValidationCallback() {
														@Override
														public void onPrefixError() {
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	toastString("手机号码格式错误，请重新输入，国际手机号码必须以+开头哦");
																}
															});
														}
														@Override
														public void onMobileNumberError() {
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	toastString("手机号码格式错误，请重新输入");
																}
															});
														}
														@Override
														public void onCountryCodeError() {
															runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	toastString("国家代码不正确哦，请重新输入");
																}
															});
														}
													}
											);
											if(result.isValid){
												relList.add(new AddRelItem(i, result.mobile, RelationType.getRelation(i),result.country));
											}
										}
									}
								}
							}
	
							// One request carries all valid rows; it is skipped when none passed
							// validation.
							if(relList.size()>0){
								result = requestUtil.addFullRel(MyApplication.getBabyId(), relList);
								// Once the whole call succeeds, each item result is handled on its
								// own: successes extend nums and relativeTitle and lock their row,
								// while failures are mapped to toasts by result code.
								if(result.rescode == RescodeType.SUCCESS){
									final List<SingleAddRelResult> relResultList = result.relResultList;
									for(final SingleAddRelResult relRes : relResultList){
										if(relRes.rescode == RescodeType.SUCCESS){
											nums = nums + relRes.mobile +";";
											relativeTitle = relativeTitle+ RelationType.getRelation(relRes.relation)+"、";
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													// relRes.relation is used directly as an index into
													// itemResList, so the server must return a value in
													// 0..5.
													UpdateRelaListItem(relRes.relation,relRes.mobile);
												}
											});
										}else{
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													switch (relRes.rescode) {
													case RescodeType.RELATION_REMARK_TOO_LONG:
														toastString("称呼超过了限制长度");
														break;
													case RescodeType.USER_RELATION_ALREADY_EXIST:
														toastString(relRes.mobile+"当前已经是宝宝的家人，不需要添加");
														break;
													case RescodeType.RELATION_ALREADY_EXIST:
														toastString(RelationType.getRelation(relRes.relation)+"已经加入，不能再添加");
														break;
													default:
														toastString("错误码" + relRes.rescode);
														break;
													}
												}
											});
										}
									}
								}else{
									// The whole batch failed, so only the overall result code is
									// shown.
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											int errCode = result.rescode;
											toastString("错误码!" + result.rescode);
										}
									});
								}
								dismissProgressDial();
								// The popup appears only when at least one relative was added in
								// this submit.
								if(!relativeTitle.equals("")){
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
									        // Broadcast so that other screens listening for
									        // relation changes can reload.
									        Intent intent = new Intent("com.ralmeza.brirenix.babies.action_relation_change");
									        sendBroadcast(intent);
											// The substring drops the trailing separator, e.g.
											// "A、B、" becomes "A、B".
											final InvitePopupWindow_new popWind = new InvitePopupWindow_new(InviteFamilyActivity.this, 
													relativeTitle.substring(0, relativeTitle.length() - 1), "家人", "");
											relativeTitle = "";
											View.OnClickListener qqInvite = new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													qqInvate();
												}
											};
											View.OnClickListener wxInvite = new View.OnClickListener() {
												
												@Override
												public void onClick(View v) {
													weixinInvate();
												}
											};
											View.OnClickListener smsInvite = new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													smsInvate();
												}
											};
											View.OnClickListener back = new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													popWind.dismiss();
												}
											};
											// Wires the three share actions and the back button;
											// only back closes the popup here.
											popWind.setOnClickListener(qqInvite,wxInvite,smsInvite,back);
											popWind.showAtLocation(InviteFamilyActivity.this.getWindow().getDecorView(),
													Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
										}
									});
								}
							}else{
								dismissProgressDial();
							}
						}
					});
					thread.start();
				}
			}
		});
		backLl.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InviteFamilyActivity.this.onBackPressed();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);  
		try{
			// Request codes 0..5 are contact picks for the row with that index.
			if(requestCode >=0 && requestCode <= 5){
				// A cancelled pick changes nothing.
				if(resultCode ==RESULT_OK){
			        Uri contactData = data.getData();  
				    @SuppressWarnings("deprecation")
					CursorLoader cursorLoader = new CursorLoader(this,contactData,null,null,null,null);  
				    // loadInBackground is called directly, so the contact query runs synchronously
				    // on this thread.
				    Cursor cursor = cursorLoader.loadInBackground();   
				    try {
				    if (cursor != null && cursor.moveToFirst()) { 
					        String number = this.getContactPhone(cursor);   
					        // The number is normalized before it is compared with stored and typed
					        // numbers.
					        number = StringUtil.normalizePhoneNum(number);
					        boolean relaExist = false;
					        // A number already used by a non-deleted stored relative counts as
					        // taken.
					        List<RelativeInfo> relaList =RelativesTable.getExistRelatives(MyApplication.getBabyId());
							for(int rela = 0;rela <= 5;rela++){
								for(RelativeInfo info:relaList){
									if(info.userInfo.mobile.equals(number) && info.status != RelativeInfo.Status_Delete){
										relaExist = true;
									}
								}
							}
					        // A number already typed in any open row, including the target row,
					        // also counts as taken, so one number cannot fill two rows.
					        for(int i = 0; i<=5; i++){
								boolean joinStatus = itemResList[i].joinStatus;
								if(!joinStatus){
									String phone = itemResList[i].phoneEt.getText().toString();
									if(!StringUtil.isEmpty(number) && phone.equals(number)){
										relaExist = true;
									}
								}
							}
				        // The row is filled only when the number is new; otherwise a toast names
				        // the number.
				        if(!relaExist){
				        	 itemResList[requestCode].phoneEt.setText(number);   
				        }else{
							toastString(number+"已经是宝宝的家人");
				        }
				     }
				    } finally {
				        // The finally block closes the contact cursor whether or not reading it
				        // succeeded.
				        if (cursor != null) cursor.close();
				    }
				}
			}else if(requestCode == smsActivityCode){
				Log.d("dev", "resultCode:"+resultCode);
			}
		}catch(Exception e){
		}
    }
	
	 /**
	  * Returns "" when the contact has no phone, has no phone rows, or an exception occurs.
	  * Otherwise it walks the phone rows, keeping the last number seen, and stops at the first row
	  * of type 2. For example, rows home "111", type 2 "222", work "333" give "222", while rows
	  * home "111" and work "333" give "333".
	  */
	 private String getContactPhone(Cursor cursor) { 
			 try{
				int phoneColumn = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER); 
				
				int phoneNum = cursor.getInt(phoneColumn); 
				String phoneResult = ""; 
				if(phoneNum >0){ 
					int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);  
					String contactId = cursor.getString(idColumn); 
					// 获得联系人电话的cursor 
						Cursor phones =getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,null, 
								ContactsContract.CommonDataKinds.Phone.CONTACT_ID 
								+ "=?", new String[]{contactId}, null); 
						try {
						if (phones.moveToFirst()) { 
							// 遍历所有的电话号码 
							for (;!phones.isAfterLast();) { 
								int index = phones .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
								
								int typeindex= phones .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE); 
								int phone_type = phones.getInt(typeindex); 
								String phoneNumber= phones.getString(index);
								phoneResult = phoneNumber;
								 if(2 == phone_type){//mobile 
									 break;
								}
								 phones.moveToNext(); 
							} 
							// Closing here is guarded by isClosed, so the finally block does not
							// close the cursor twice.
							if(!phones.isClosed()) 
								phones.close(); 
							return phoneResult;
						}
						} finally {
							if(phones != null && !phones.isClosed())
								phones.close();
						}
				} 
		}catch(Exception e){}
		return ""; 
	}
	
	 /**
	  * Shares downLink with smsContent plus the link as text; the completion callback does
	  * nothing.
	  */
	 private void weixinInvate(){
			SocialShareUtil.getInstance().weixinInvate(this,
					downLink,smsContent+downLink, new SocialShareUtil.PostListenerCallback() {
				
				@Override
				public void onComplete() {
				}
			});
		}
	
	 
	/**
	 * Captures nums, then on the UI thread builds the message around the short link stored for
	 * this baby, falling back to the server invite link. It opens the SMS composer addressed to
	 * every added mobile.
	 */
	private void smsInvate(){
		showProgressDial("请稍候...");
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final String phoneNums = nums;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String shortLink = 
								SharedPrefer.getString("add_relation_short_link" + MyApplication.getBabyId(),
										ServerConfig.getInvite_update_link());
						final String shareContent = "Hi，我把" + MyApplication.getBabyName() +"的照片视频都传到“口袋宝宝”里了"
								+ "，帮你开通了账号，你安装后用手机号登录就可以了："
								+ shortLink;
						dismissProgressDial();
						// The recipient list comes from nums, e.g. "smsto:a;b;".
						Uri smsToUri = Uri.parse("smsto:"+phoneNums);
				    	Intent intent = new Intent(android.content.Intent.ACTION_SENDTO,smsToUri);
				    	intent.putExtra("sms_body",shareContent);
				    	startActivityForResult(intent, smsActivityCode);
				    	UmengEvent.sendCountData("invite_family_sent_count");
					}
				});
			}
		});
		thread.start();
	}
	/**
	 * Shares to QQ with a title, the message text, the launcher icon and downLink as the target
	 * URL. Results go to snsListener.
	 */
	private void qqInvate(){
		ShareAction shareAction = new ShareAction(InviteFamilyActivity.this)
		.setPlatform(SHARE_MEDIA.QQ)
		.setCallback(snsListener)
		.withTitle("口袋宝宝亲友邀请")
		.withText(smsContent+downLink)
		.withMedia(new UMImage(InviteFamilyActivity.this, R.drawable.ic_launcher))
		.withTargetUrl(downLink);
		shareAction.share();
	}
	
	private UMShareListener snsListener;
	/**
	 * Scratch values written by the submit loop for each row; the posted Runnables read their own
	 * final copies.
	 */
	private int relaNum;
	private int itemNum;
	 /**
	  * 遍历家庭成员，查看是否已经有这个家人
	  * @param rela
	  * @param relaType
	  * @return 恰好存在这个人返回这个人的数组地址，没有的话就是-1
	  */
	 private int hasExistRelatives(List<RelativeInfo> rela,int relaType){
		 // Returns the list index of the first non-deleted relative whose relation type equals the
		 // given row index, or -1 when there is none, including for an empty list.
		 for(int i = 0;i< rela.size();i++){
			RelativeInfo relaInfo = rela.get(i);
			if(relaInfo.relationType == relaType 
					&& relaInfo.status != RelativeInfo.Status_Delete){
				return i;
			}
		}
		return -1;
	 }
	 
	 /**
	  * Marks the row as joined, so later loops skip it, hides its inputs and shows the given text.
	  * In this code it is called only from Runnables posted with runOnUiThread.
	  */
	 private void UpdateRelaListItem(int relation,String mobile){
		    itemResList[relation].joinStatus = true;
		    findViewById(itemResList[relation].plusId).setVisibility(View.INVISIBLE);
			findViewById(itemResList[relation].areaEtId).setVisibility(View.INVISIBLE);
			findViewById(itemResList[relation].numberEtId).setVisibility(View.INVISIBLE);
			findViewById(itemResList[relation].contactLlId).setVisibility(View.INVISIBLE);
			TextView tv = (TextView) findViewById(itemResList[relation].relaStatusTvId);
			tv.setText(mobile);
			tv.setVisibility(View.VISIBLE);
	 }
}
