/*
 * Shows the relatives of the current baby that are not yet among its existing relatives, and lets
 * the user link one of them under the remark passed in the intent. `initData` loads and filters on
 * a worker thread, then builds the adapter on the UI thread. Confirming a row's dialog calls
 * `linkRelation`. On another thread it sends `linkRel`. On success it refreshes the baby's details
 * and finishes with `RESULT_OK`; other result codes show a toast, and some of them close the
 * screen.
 */
package com.brirenix.activity;

import android.content.DialogInterface;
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
import com.brirenix.adapter.OtherFamilyMemberAdapter;
import com.brirenix.bean.BabyRelation;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.common.RescodeType;
import com.brirenix.db.RelativesTable;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.net.NetworkUtil;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;

import java.util.ArrayList;
import java.util.List;

public class AssociateWithOtherMembersActivity extends BaseActivity implements
		View.OnClickListener {
	private LinearLayout backLL;
	private ListView listView;
	private int relation;
	private String remark;
	ArrayList<BabyRelation> babyRelations;
	/**
	 * One `RequestUtil` instance serves both the link request and the detail refresh that follows
	 * it.
	 */
	private RequestUtil requestUtil=new RequestUtil();
	private TextView noMemberTV;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_associate_other_members);
		getViews();
		setViews();
		initData();
	}
	@Override
	protected void getViews() {
		backLL=(LinearLayout) findViewById(R.id.back_ll);
		listView=(ListView) findViewById(R.id.listview);
		noMemberTV=(TextView) findViewById(R.id.no_member_tv);
	}

	@Override
	protected void setViews() {
		backLL.setOnClickListener(this);
		listView.setDivider(new ColorDrawable(Color.argb(0xff, 0xd9, 0xd9,
				0xd9)));
		listView.setDividerHeight(1);
		listView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
	}

	private void initData() {
		relation=getIntent().getIntExtra("relation",8);
		// `remark` feeds the row description, the confirm dialog text, the `linkRel` request and
		// the result toasts.
		remark=getIntent().getStringExtra("remark");
		new Thread(){
			public void run() {
				babyRelations=RelativesTable.getBabyRelation(MyApplication.getBabyId());
				List<RelativeInfo> filterList=RelativesTable.getExistRelatives(MyApplication.getBabyId());
				// Removes from `babyRelations` each entry whose `userId` matches an existing
				// relative; without existing relatives the list stays whole.
				if(filterList!=null&&filterList.size()>0){
					for(int i=0;i<babyRelations.size();i++){
						int userId=babyRelations.get(i).userId;
						for(int j=0;j<filterList.size();j++){
							if(userId==filterList.get(j).userId){
								babyRelations.remove(i);
								// Removal shifts the next entry into index `i`, so stepping back
								// keeps it from being skipped. Example: [A,B,C] with A matched
								// gives `i`=-1, and the loop then checks B at index 0. The `break`
								// stops once one match is found.
								i--;
								break;
							}
						}
					}
				}
				// Adapter, list and the empty-state view are only touched on the UI thread.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(babyRelations.size()>0){
							// One description string is built here and handed to the adapter for
							// all rows.
							final String desc="TA是"+MyApplication.getBabyName()+"的"+remark;
							final OtherFamilyMemberAdapter ofma=new OtherFamilyMemberAdapter(AssociateWithOtherMembersActivity.this, babyRelations, desc, listView);
							listView.setAdapter(ofma);
							ofma.setCallback(new OtherFamilyMemberAdapter.ConfirmBtnCallback() {
								
								@Override
								public void callback(final int babyId, final int userId,final String name) {
									DialogUtil.getWXStringDialog(AssociateWithOtherMembersActivity.this, null, name+"也是"+MyApplication.getBabyName()+"的"+ remark	+"吗？点击确认完成关联", "取消", "确认", null, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The ids come from the tapped row through the
											// adapter's callback.
											linkRelation(babyId, userId);
										}
									}, true).show();
								}
							});
						}else{
							noMemberTV.setVisibility(View.VISIBLE);
						}
					}
				});
			};
		}.start();
	}

	@Override
	public void onClick(View v) {
		if(v==backLL){
			finish();
		}
	}
	public void linkRelation(final int targetBabyId, final int targetUserId){
		new Thread(){
			public void run() {
				super.run();
				// A connect type below 2 only shows a toast and sends no request.
				if (NetworkUtil.getConnectType() < 2) {
					AsyncToast("没有网络，请打开您的网络");
				} else {
					// The dialog stays up across the blocking `linkRel` call and is dismissed
					// before the result code is examined.
					showProgressDial("关联家人中...");
					int ret = requestUtil.linkRel(MyApplication.getBabyId(),
							targetUserId, targetBabyId, remark);
					dismissProgressDial();
					switch (ret) {
					case RescodeType.SUCCESS:
						// 关联亲人成功
						// 先更新指定宝宝的相关信息，再提示
						showProgressDial("更新亲友中...");
						requestUtil.getBabyDetail(MyApplication
								.getBabyId());
						dismissProgressDial();
						// The success toast, the result and `finish` all run on the UI thread.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								toastString("成功开通"+ remark	+"账号，系统将通知"	+ remark + "来看"
										+ MyApplication.getBabyName());
								Intent data = new Intent();
								setResult(RESULT_OK, data);
								finish();
							}
						});

						break;
					case RescodeType.ERROR_REQ:
						AsyncToast("没有网络，请打开您的网络");
						break;
					// Both codes mean this remark is already taken for the baby, so the screen
					// closes after the toast.
					case RescodeType.OTHER_RELATION_REMARK_ALREADY_EXIST:
					case RescodeType.RELATION_ALREADY_EXIST:
						// 该baby下已经有与输入关系相同的亲人
						AsyncToast(MyApplication.getBabyName() + "的"
								+ remark + "已经存在");
						AsyncFinish();
						break;
					// This case and `USER_RELATION_ALREADY_EXIST` keep the screen open so another
					// relative can be chosen.
					case RescodeType.USER_RELATION_NOT_EXIST:
						// 有删除关系后的添加
						AsyncToast("该亲友与该宝宝已解除关系，请重新选择！");
						break;
					case RescodeType.RELATION_REMARK_TOO_LONG:
						AsyncToast("亲友关系太长，请重新输入！");
						AsyncFinish();
						break;
					case RescodeType.USER_RELATION_ALREADY_EXIST:
						AsyncToast("该亲友与" + MyApplication.getBabyName()
								+ "已经是家人关系了，请重新选择！");
						break;
					// Unrecognised codes give no feedback and leave the screen open.
					default:
						break;
					}
				}
			}
		}.start();
	}
}
