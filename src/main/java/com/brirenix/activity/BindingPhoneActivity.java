/*
 * Collects a country code and phone number, checks them, and opens VerificationCodeActivity for a
 * result with both values as extras. The China code 86 needs an 11-digit number that passes a
 * mobile-format check, while any other code only needs to be a valid country code. When the
 * verification screen returns result code 2, this screen closes too. getViews must run before
 * setViews, because the click listeners use the fields that getViews fills.
 */
package com.brirenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.bean.Baby;
import com.brirenix.common.UtilTool;
import com.brirenix.db.BabyTable;
import com.brirenix.util.CountryCodeUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

public class BindingPhoneActivity extends BaseActivity{
	
	private Button nextBTN;
	
	private LinearLayout backLL;
	
	private EditText areaET;
	
	private EditText numberET;
	private TextView bingdingTV;
	
	/**
	 * Request code passed to startActivityForResult; onActivityResult ignores it and only checks
	 * resultCode.
	 */
	private int GET_CODE_REQUEST = 0x3c2;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_binding_phone);
		getViews();
		setViews();
	}
	
	
	@Override
	protected void getViews() {
		backLL = (LinearLayout) findViewById(R.id.back_ll);
		nextBTN = (Button) findViewById(R.id.next_btn);
		areaET = (EditText) findViewById(R.id.area_number_et);
		numberET = (EditText) findViewById(R.id.phone_number_et);
		bingdingTV = (TextView) findViewById(R.id.mobile_binding_tv);
		// The baby may be null, which keeps the default prompt. Only when the logged-in user
		// created the current baby is the prompt replaced with a longer text containing the baby's
		// name, set at 13dip with 10/12 dip side margins. The cast assumes the TextView sits in a
		// RelativeLayout.
		Baby baby =BabyTable.getBaby(MyApplication.getBabyId());
		if(baby!=null && baby.creator==MyApplication.getLoginUserId()){
			bingdingTV.setText("绑定手机能保证你的账号安全，"
									+ "随时找回宝宝照片视频！你是" + MyApplication.getBabyName() + "宝宝创始人，拥有最高权限，请务必绑定手机以保障账号安全。");
			bingdingTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
			bingdingTV.setLineSpacing(0,1.1f);
			RelativeLayout.LayoutParams lps = (RelativeLayout.LayoutParams) bingdingTV.getLayoutParams();
			lps.leftMargin = UtilTool.dipTopx(10);
			lps.rightMargin = UtilTool.dipTopx(12);
			bingdingTV.setLayoutParams(lps);
		}
	}

	@Override
	protected void setViews() {
		backLL.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		nextBTN.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String areaNum = areaET.getText().toString();
				// The normalized code is written back into the field, so the user sees the value
				// that was checked and sent.
				areaNum = StringUtil.delete0InCountry(areaNum);
				areaET.setText(areaNum);
				if ("86".equals(areaNum)) {
					if (numberET.getText().length() == 11) {
						if(StringUtil.isCNMobileValid(numberET.getText().toString())){
							Intent intent = new Intent();
							intent.setClass(BindingPhoneActivity.this, VerificationCodeActivity.class);
							// For example "86" becomes "+86" in the "country" extra.
							String country = "+" + areaNum;
							intent.putExtra("country", country);
							intent.putExtra("phoneNUM", numberET.getText().toString());
							startActivityForResult(intent,GET_CODE_REQUEST);
						}else{
							toastString("手机号码格式错误，请输入正确的手机号码哦");
						}
					} else {
						toastString("请输入11位手机号码");
					}
				} else {
					// For non-86 codes the number's length and format are not checked here; only
					// the "+"-prefixed code is.
					if (CountryCodeUtil.isCountryCodeValid("+" + areaNum)) {
						Intent intent = new Intent();
						intent.setClass(BindingPhoneActivity.this, VerificationCodeActivity.class);
						String country = "+" + areaNum;
						intent.putExtra("country", country);
						intent.putExtra("phoneNUM", numberET.getText().toString());
						startActivityForResult(intent,GET_CODE_REQUEST);
					} else {
						toastString("国家代码不正确哦，请重新输入");
					}
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than 2 leaves this screen open so the user can try again.
		if(resultCode == 2){
			finish();
		}
	}
}
