/*
 * Lets the user enter phone numbers for up to six family relations of the current baby, typed or
 * picked from the device contacts, and sends them to the server in one request. The intent's
 * "relation" extra (0–5) hides the row for that relation; only the other rows get their EditTexts
 * and contact-pick listeners, so later loops check bVisible before touching phoneEt. The invite
 * button checks for duplicates on the UI thread, may show a gift dialog, and then calls
 * addRelationsNow. That method validates and submits on a worker thread and posts UI changes back
 * with runOnUiThread. Rows that succeed are disabled so a retry resends only the rest, and a run
 * with no errors ends by finishing or by jumping to LoginTransitionActivity, depending on addBaby.
 */
package com.brirenix.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.analytics.T0Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.AddRelItem;
import com.brirenix.bean.AddRelationResult;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.bean.SingleAddRelResult;
import com.brirenix.common.RelationType;
import com.brirenix.common.RescodeEnum;
import com.brirenix.common.RescodeType;
import com.brirenix.db.RelativesTable;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.dialog.SetFamilyDialog;
import com.brirenix.net.RequestUtil;
import com.brirenix.popupwind.NewAccountInvitePopupWindow;
import com.brirenix.util.MobileValidationUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;
import java.util.List;

public class SetFamilyAccountActivity extends BaseActivity {

    private Button btnInvite;
    private LinearLayout ifLL;
    private InputMethodManager imm;
    private AddRelationResult result; 
    /**
     * Six rows indexed by relation 0–5. The index is also the contact-pick request code and the
     * relation sent in AddRelItem, and SingleAddRelResult.relation is used to index back into this
     * array.
     */
    ItemResId[] itemResList = new ItemResId[]{ 
    	          new ItemResId(R.id.plus_tv0,R.id.area_number_et0,R.id.phone_et0,R.id.contact_ll0),
    	          new ItemResId(R.id.plus_tv1,R.id.area_number_et1,R.id.phone_et1,R.id.contact_ll1),
    	          new ItemResId(R.id.plus_tv2,R.id.area_number_et2,R.id.phone_et2,R.id.contact_ll2),
    	          new ItemResId(R.id.plus_tv3,R.id.area_number_et3,R.id.phone_et3,R.id.contact_ll3), 
    	          new ItemResId(R.id.plus_tv4,R.id.area_number_et4,R.id.phone_et4,R.id.contact_ll4), 
    	          new ItemResId(R.id.plus_tv5,R.id.area_number_et5,R.id.phone_et5,R.id.contact_ll5)
    	        };
    private RequestUtil requestUtil = new RequestUtil();
    /**
     * 99 lies outside 0–5, so onActivityResult can tell this code apart from contact picks; it is
     * only logged there.
     */
    private int smsActivityCode = 99;
    private boolean addBaby=false;
    /**
     * Gets each added relation's name plus a one-character suffix; the popup drops the final
     * character before showing the list.
     */
    private String addedRelativeString="";
    private String babyName = "";
    /**
     * -1 means not yet recorded; only the first click that passes the duplicate check sets it. For
     * example, if the first click has 1 number and the gift dialog appears, and the user then
     * fills two more and clicks again, primaryFilledPhones stays 1 while finallyInvitedPhones
     * becomes 3.
     */
    private int primaryFilledPhones = -1;
    private int finallyInvitedPhones = 0;
    private boolean giftAlertShow = false;
    /**
     * Guards the invite click handler; every branch resets it before the handler returns.
     */
    boolean isWorking = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_family_member);
		getViews();
		setViews();
		init();
	}
	
	@Override
	protected void getViews() {
		btnInvite = (Button) findViewById(R.id.set_btn);
		ifLL = (LinearLayout) findViewById(R.id.sf_ll);
	}
	
	
	private void init(){

		addBaby=getIntent().getBooleanExtra("addBaby", false);
		babyName = getIntent().getStringExtra("babyName");
		String remark=getIntent().getStringExtra("remark");
		((TextView)findViewById(R.id.set_family_tips_tv)).setText(remark+"\u4f60\u597d\uff01\u5f00\u901a\u5bb6\u4eba\u624b\u673a\u8d26\u53f7\uff0c\u5168\u5bb6\u4e00\u8d77\u770b\u5b9d\u5b9d\u3002");
		// Defaults to 0 when the extra is missing, which hides row 0.
		int relation = getIntent().getIntExtra("relation", 0);
		if (relation >= 0 && relation <= 5){ 
			// A hidden row keeps null EditTexts, and every loop below skips it.
			itemResList[relation].bVisible = false;
			switch (relation) {
				case 0:
					findViewById(R.id.item0_rl).setVisibility(View.GONE);
					break;
				case 1:
					findViewById(R.id.item1_rl).setVisibility(View.GONE);
					break;
				case 2:
					findViewById(R.id.item2_rl).setVisibility(View.GONE);
					break;
				case 3:
					findViewById(R.id.item3_rl).setVisibility(View.GONE);
					break;
				case 4:
					findViewById(R.id.item4_rl).setVisibility(View.GONE);
					break;
				case 5:
					findViewById(R.id.item5_rl).setVisibility(View.GONE);
					break;
			}
			for (int i = 0; i <= 5; i++){
				if (itemResList[i].bVisible){
					itemResList[i].areaET = (EditText)findViewById(itemResList[i].areaEtId);
					itemResList[i].phoneEt = (EditText)findViewById(itemResList[i].numberEtId);

					// Final copy of i for the listener; it comes back as requestCode in
					// onActivityResult to say which row to fill.
					final int requestCode = i; 
					findViewById(itemResList[i].contactLlId).setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);//直接进入手机中的通讯录界面
                            try {
                                startActivityForResult(contactIntent, requestCode);
                            } catch (ActivityNotFoundException e) {
                                Toast.makeText(SetFamilyAccountActivity.this, "\u672a\u627e\u5230\u901a\u8baf\u5f55\uff0c\u60a8\u4e5f\u53ef\u4ee5\u624b\u52a8\u8f93\u5165\u7535\u8bdd\u53f7\u7801", Toast.LENGTH_LONG).show();
                            }
						}
					});
				}  				
			}
			imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			// Tapping the container hides the soft keyboard. getCurrentFocus can return null, and
			// the empty catch swallows any exception from this.
			ifLL.setOnClickListener(new OnClickListener() { 
				@Override
				public void onClick(View v) {
					try {
						boolean isOpen = imm.isActive();
						if (isOpen){
							imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}catch(Exception e){

					}
					
				}
			});
		}else{
			toastString("relation\u53c2\u6570\u9519\u8bef");
		}
	}
	
	@Override
	protected void setViews() {
		btnInvite.setOnClickListener(new OnClickListener() { 
			@Override
			public void onClick(View v) { 
				if (!isWorking){
					isWorking = true;
					// Collect the filled phone numbers of visible items and reject duplicates
					boolean error = false;
					int validPhoneCount = 0;
					ArrayList<String > phoneList = new ArrayList<String>();
					// Only text of exactly 11 characters is counted and checked for duplicates;
					// shorter or longer text is ignored here but is still submitted by
					// addRelationsNow if it is non-empty. For example, two rows with the same
					// 11-digit number set error on the second one.
					for (int i = 0; i <= 5; i++){
						if (itemResList[i].bVisible){
							String mobile = itemResList[i].phoneEt.getText().toString();
							if (!StringUtil.isEmpty(mobile)){
								if (mobile.length() == 11){
									boolean duplicate = false;
									for(String tmp : phoneList){
										if (mobile.equals(tmp)){
											error = true;
											duplicate = true;
											break;
										}
									}
									if (!duplicate){
										phoneList.add(mobile);
										validPhoneCount ++;
									}
								}else if (mobile.length() < 11){
									continue;
								}
							}
						}
					}
					if (error){
						isWorking = false;
						toastString("\u5bb6\u4eba\u624b\u673a\u53f7\u7801\u586b\u5199\u91cd\u590d\uff0c\u8bf7\u786e\u8ba4");
					}else{
						finallyInvitedPhones = validPhoneCount;
						// Records the count from the first attempt only, so addRelationsNow can
						// measure how many numbers were added after the gift dialog.
						if (primaryFilledPhones < 0) {
							primaryFilledPhones = validPhoneCount;
						}
						// With at most one counted number and not in addBaby mode, the dialog
						// decides what happens next. Its first callback only records an analytics
						// event, while the second records one and submits.
						if (validPhoneCount <= 1 && !addBaby) {
							giftAlertShow = true;
							if (T0Event.isT0()) {
								UmengEvent.sendCountData("t0_giftAlertShow");
							}
							SetFamilyDialog dlg = DialogUtil.getSetFamilyDialog(SetFamilyAccountActivity.this, babyName, new Runnable() {
								@Override
								public void run() {
									if (T0Event.isT0()) {
										UmengEvent.sendCountData("t0_giftAlertClickGotoOpen");
									}
								}
							}, new Runnable() {
								@Override
								public void run() {
									if (T0Event.isT0()) {
										UmengEvent.sendCountData("t0_giftAlertClick");
									}
									addRelationsNow();
								}
							}, false);
							dlg.show();
							isWorking = false;
						} else {
							addRelationsNow();
							isWorking = false;
						}
					}
				}
			}
		});
	}
	
	/**
	 * Sends analytics derived from the counters, then shows a progress dialog and does validation,
	 * the request and result handling on a new thread. EditText text is read on that thread.
	 */
	private void addRelationsNow(){
		if (T0Event.isT0() && finallyInvitedPhones >= 1) {
			UmengEvent.sendCountData("t0_oneKeyInviteRelations", "" + finallyInvitedPhones);
        }
		if (T0Event.isT0() && !giftAlertShow) {
			UmengEvent.sendTimeData("t0_noGiftAlertBringRelation", primaryFilledPhones);
		}
		// Using the counts from the primaryFilledPhones example (1 then 3), this reports 2 numbers
		// brought in by the gift dialog.
		if (T0Event.isT0() && giftAlertShow && finallyInvitedPhones-primaryFilledPhones > 0) {
			UmengEvent.sendTimeData("t0_giftAlertBringRelation", finallyInvitedPhones-primaryFilledPhones);
		}
		// Covers a first click with no numbers counted and a later click with some.
		if (T0Event.isT0() && primaryFilledPhones == 0 && finallyInvitedPhones > 0) {
			UmengEvent.sendCountData("t0_giftAlertBringFamily");
		}
		showProgressDial("\u8bf7\u7a0d\u5019..");
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean hasError = false;
				ArrayList<AddRelItem> relList = new ArrayList<AddRelItem>();
				for (int i = 0; i <= 5; i++){ 
					// Rows disabled after an earlier successful add fail isEnabled, so a retry
					// sends only the rows still pending.
					if (itemResList[i].bVisible && itemResList[i].phoneEt.isEnabled()){
						final String area = itemResList[i].areaET.getText().toString();
						String mobile = itemResList[i].phoneEt.getText().toString();
						if (!StringUtil.isEmpty(mobile)){
							// Area code and number are joined with a leading plus: area "86" and
							// mobile "13800000000" give "+8613800000000".
							mobile = "+"+area+mobile; 
							// The callbacks report which check failed; because this runs on the
							// worker thread, each posts its toast through runOnUiThread.
							MobileValidationUtil.MobileValidationResult result = MobileValidationUtil.checkMobileNumValidity(mobile,
									new MobileValidationUtil.onValidationCallback() {
										@Override
										public void onPrefixError() {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													toastString("\u624b\u673a\u53f7\u7801\u683c\u5f0f\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\uff0c\u56fd\u9645\u624b\u673a\u53f7\u7801\u5fc5\u987b\u4ee5+\u5f00\u5934\u54e6");
												}
											});
										}

										@Override
										public void onMobileNumberError() {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													toastString("\u624b\u673a\u53f7\u7801\u683c\u5f0f\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165");
												}
											});
										}

										@Override
										public void onCountryCodeError() {
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													toastString("\u56fd\u5bb6\u4ee3\u7801\u4e0d\u6b63\u786e\u54e6\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165");
												}
											});
										}
									});
							// The first invalid number stops the whole submission, and nothing is
							// sent, not even rows that already passed validation.
							if (!result.isValid) {
								dismissProgressDial();
								return;
							} else {
								relList.add(new AddRelItem(i, result.mobile, RelationType.getRelation(i), result.country));
							}
						}
					}
				}
				if (relList.size()>0){
					// Stored in the field, because the UI-thread runnable below reads
					// result.rescode after this thread moves on.
					result = requestUtil.addFullRel(MyApplication.getBabyId(),relList);
					if (result.rescode == RescodeType.SUCCESS){
						for (final SingleAddRelResult relRes : result.relResultList){
							if (relRes.rescode == RescodeType.SUCCESS){
								runOnUiThread(new Runnable() {
									public void run() {
										// Disabling the number field and the contact picker locks
										// the row and makes the isEnabled check skip it on a
										// retry.
										itemResList[relRes.relation].phoneEt.setEnabled(false);
										findViewById(itemResList[relRes.relation].contactLlId).setEnabled(false);
									}
								});
								addedRelativeString = addedRelativeString + RelationType.getRelation(relRes.relation) + "\u3001";
							}else{
								hasError = true;
								runOnUiThread(new Runnable() { 
									@Override
									public void run() { 
										switch (relRes.rescode){
											case RescodeType.RELATION_ALREADY_EXIST:
											{
												toastString(RelationType.getRelation(relRes.relation)+"\u5df2\u7ecf\u52a0\u5165\uff0c\u4e0d\u80fd\u518d\u6dfb\u52a0");
											}
											break;
											case RescodeType.USER_RELATION_ALREADY_EXIST:
											{
												toastString(relRes.mobile+"\u5f53\u524d\u5df2\u7ecf\u662f\u5b9d\u5b9d\u7684\u5bb6\u4eba\uff0c\u4e0d\u9700\u8981\u6dfb\u52a0");
											}
											break;
											default:
										    {
										    	toastString("\u5f00\u901a"+RelationType.getRelation(relRes.relation)+"\u8d26\u53f7\u9519\u8bef:"+RescodeEnum.getMsg(relRes.rescode));
										    }
										}
									}
								});
							}
						} 
					}else{
						hasError = true;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								switch(result.rescode){ 
								default:
								{
									toastString(RescodeEnum.getMsg(result.rescode));
								}
							}
							}
						});
					}  
				}  
				// hasError is set by any failed relation or by an overall failure, and it blocks
				// navigation so the user stays on the screen to correct and resend. When relList
				// is empty, no request is made and the flow goes straight on.
				dismissProgressDial();
				if (!hasError) {
					// Empty when nothing was added in this or an earlier run, for example when
					// every number field was blank; then the activity leaves without the popup.
					if (!StringUtil.isEmpty(addedRelativeString)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The substring drops the trailing suffix character added in the
								// loop above.
								final NewAccountInvitePopupWindow popWind = new NewAccountInvitePopupWindow(SetFamilyAccountActivity.this,
										addedRelativeString.substring(0, addedRelativeString.length() - 1),
										babyName, "");
								View.OnClickListener qqInvite = new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										popWind.dismiss();
										if (addBaby) {
											SetFamilyAccountActivity.this.finish();
										} else {
											jumpToTransitionActivity();
										}
									}
								};
								// Closing the popup through this listener leaves the screen the
								// same way as the no-popup path.
								popWind.setOnClickListener(qqInvite);
								popWind.showAtLocation(SetFamilyAccountActivity.this.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
							}
						});
					} else {
						if (addBaby) {
							finish();
						} else {
							jumpToTransitionActivity();
						}
					}
				}
			}
		}).start();
	}

	/**
	 * Posts to the UI thread, so the worker thread can call it too. It starts
	 * LoginTransitionActivity with createBaby=true and finishes this activity.
	 */
	public void jumpToTransitionActivity(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent gotoTransit = new Intent(SetFamilyAccountActivity.this, LoginTransitionActivity.class);
				gotoTransit.putExtra("createBaby", true);
				startActivity(gotoTransit);
				finish();
			}
		});
	}
	
	  @Override
	  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		  super.onActivityResult(requestCode, resultCode, data);
		  try {
			  // Codes 0–5 are contact picks for that row. The outer catch swallows any exception
			  // here, such as null data when no contact comes back.
			  if (requestCode >= 0 && requestCode <= 5) {
				  if (resultCode == Activity.RESULT_OK) {
					  Uri contactData = data.getData();
					  CursorLoader cursorLoader = new CursorLoader(SetFamilyAccountActivity.this, contactData, null, null, null, null);
					  // loadInBackground is called directly, so the query runs on the UI thread;
					  // the finally block closes the cursor.
					  Cursor cursor = cursorLoader.loadInBackground();
					  try {
					  if (cursor != null && cursor.moveToFirst()) {
						  String phone = getContactPhone(cursor);
						  phone = StringUtil.normalizePhoneNum(phone);
						  boolean relaExist = false;
						  // The number counts as existing if a stored relative of this baby with
						  // status other than Status_Delete has it, or if a visible row already
						  // holds it.
						  List<RelativeInfo> relaList = RelativesTable.getExistRelatives(MyApplication.getBabyId());
						  for (int rela = 0; rela <= 5; rela++) {
							  for (RelativeInfo info : relaList) {
								  if (info.userInfo.mobile.equals(phone)) {
									  if (info.status != RelativeInfo.Status_Delete) {
										  relaExist = true;
									  }
								  }
							  }
						  }
						  for (int i = 0; i <= 5; i++) {
							  if (itemResList[i].bVisible) {
								  String etPhone = itemResList[i].phoneEt.getText().toString();
								  // An empty phone never matches a row, so a contact without a
								  // number still clears the target row's text.
								  if (!StringUtil.isEmpty(phone) && etPhone.equals(phone)) {
									  relaExist = true;
								  }
							  }
						  }
						  // Fills only the row whose contact button started the pick; a match
						  // shows a toast and leaves the row unchanged.
						  if (!relaExist) {
							  itemResList[requestCode].phoneEt.setText(phone);
						  } else {
							  toastString(phone + "\u5df2\u7ecf\u8bbe\u7f6e\u8fc7");
						  }
					  }
					  } finally {
						  if (cursor != null && !cursor.isClosed()) {
							  cursor.close();
						  }
					  }
				  }
			  } else if (requestCode == smsActivityCode) {
				  Log.d("zxf", "resultCode:" + resultCode);
			  }
		  } catch (Exception e) {
			  
		  }

	  }
	  
	  /**
	   * Reads HAS_PHONE_NUMBER from the picked contact, then queries the Phone table by contact
	   * id; the loop overwrites phoneNumber, so the last number found wins. Returns an empty
	   * string when there is no number or any exception occurs.
	   */
	  private String getContactPhone(Cursor cursor) {
		  String phoneNumber = "";
		  try {
			  int phoneColumn = cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER);
			  int phoneNum = cursor.getInt(phoneColumn);
			  if (phoneNum > 0) {
				  int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
				  String contactId = cursor.getString(idColumn);
				  Cursor phones = getContentResolver().query(Phone.CONTENT_URI, null, Phone.CONTACT_ID + "=?", new String[]{contactId}, null);
				  try {
				  if (phones.moveToFirst()) {
					  while (!phones.isAfterLast()) {
						  int index = phones.getColumnIndex(Phone.NUMBER);
						  int typeindex = phones.getColumnIndex(Phone.TYPE);
						  phones.getInt(typeindex);
						  phoneNumber = phones.getString(index);
						  phones.moveToNext();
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
		  } catch (Exception bex) {
			  phoneNumber = "";
		  }
		  return phoneNumber;
	  }
	
	@Override
	public void onBackPressed() {
		// Back press shows a confirm dialog instead of leaving. The given listener finishes when
		// in addBaby mode or else jumps to LoginTransitionActivity; the other button has no
		// listener.
		DialogUtil.getWXStringDialog(this,"\u6e29\u99a8\u63d0\u793a","\u8981\u653e\u5f03\u5f00\u901a\u5bb6\u4eba\u624b\u673a\u53f7\u7801\u5417\uff1f","\u4ee5\u540e\u5f00\u901a","\u73b0\u5728\u5f00\u901a", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (addBaby){
					SetFamilyAccountActivity.this.finish();
				}else{
					jumpToTransitionActivity();
				}
			}
		},null,false).show();
	}

	/**
	 * View ids for one row plus its EditTexts, which init binds only when bVisible stays true.
	 */
	public class ItemResId{
		boolean bVisible = true;
		EditText phoneEt = null;
		EditText areaET = null;
		int plusId, areaEtId, numberEtId, contactLlId;
		public ItemResId(int plus,int areaId,int etId,int contactId){
			this.plusId = plus;
			this.areaEtId = areaId;
			this.numberEtId = etId;
			this.contactLlId = contactId;
		}
	}

}
