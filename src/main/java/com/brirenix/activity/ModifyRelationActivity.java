/*
 * Shows one family member's relation to the current baby, lets it be edited, and offers member
 * actions. init reads the "remark" and "userid" extras and compares userId with the logged-in
 * user, the baby's creator and the viewer's RelativesTable entry. From that it decides which of
 * the exit, delete, reinform, delete-baby and edit controls to show. onClick dispatches each
 * button. Every server action runs on a new thread between showProgressDial and
 * dismissProgressDial. On success it either broadcasts a relation change or sets RESULT_OK with an
 * "exit" extra, then finishes; on failure it posts a toast. userId, remark and requestUtil are
 * shared by all handlers.
 */
package com.brirenix.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.bean.Baby;
import com.brirenix.bean.RelativeInfo;
import com.brirenix.common.RescodeEnum;
import com.brirenix.common.RescodeType;
import com.brirenix.db.BabyTable;
import com.brirenix.db.RelativesTable;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.net.RequestUtil;
import com.brirenix.popupwind.InvitePopupWindow_new;
import com.brirenix.share.SocialShareUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.RelationUtil;

import java.util.List;

/**
 * 修改关系界面
 *
 */
public class ModifyRelationActivity extends BaseActivity implements
		View.OnClickListener {
	private EditText relationEdit;
	private LinearLayout backLl;
	private Button btnConfirm;
	private Button btnDeleteBaby;
	private Button btnDelete;
	private Button btnExit, btnReinform;
	private LinearLayout remindLL;

	private int userId;
	private RequestUtil requestUtil = new RequestUtil();
	/**
	 * Label passed in by the caller; it forms the edit hint and is joined to the baby name in the
	 * invite popup title.
	 */
	private String remark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_relation);
		getViews();
		setViews();
		init();
	}

	@Override
	protected void getViews() {
		relationEdit = (EditText) findViewById(R.id.relation_et);
		backLl = (LinearLayout) findViewById(R.id.back_ll);
		btnConfirm = (Button) findViewById(R.id.btn_ok);
		btnExit = (Button) findViewById(R.id.btn_exit);
		remindLL = (LinearLayout) findViewById(R.id.remind_ll);
		btnDelete = (Button) findViewById(R.id.btn_delete);
		btnReinform = (Button) findViewById(R.id.btn_reinform);
		btnDeleteBaby = (Button) findViewById(R.id.btn_delete_baby);
	}

	@Override
	protected void setViews() {
		backLl.setOnClickListener(this);
		btnConfirm.setOnClickListener(this);
		// Confirm stays disabled until the watcher sees a non-empty relation within 18 by
		// StringUtil.getStringCharLength.
		btnConfirm.setEnabled(false);
		btnConfirm.setAlpha(0.5f);
		relationEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				String str = relationEdit.getText().toString();
				if (StringUtil.isEmpty(str)) {
					btnConfirm.setEnabled(false);
					btnConfirm.setAlpha(0.5f);
				} else {
					if (StringUtil.getStringCharLength(str) > 18) {
						btnConfirm.setEnabled(false);
						btnConfirm.setAlpha(0.5f);
					} else {
						btnConfirm.setEnabled(true);
						btnConfirm.setAlpha(1);
					}
				}
			}

		});

		btnExit.setOnClickListener(this);
		btnDelete.setOnClickListener(this);
		btnReinform.setOnClickListener(this);
		btnDeleteBaby.setOnClickListener(this);
	}

	/**
	 * 初始化
	 * 
	 */
	private void init() {
		Intent intent = getIntent();
		remark = intent.getStringExtra("remark");
		// userId is the member being edited and is 0 when the extra is missing. The viewing user
		// is MyApplication.getLoginUserId().
		userId = intent.getIntExtra("userid", 0);

		// baby may be null; every visibility check that reads baby.creator guards against that.
		Baby baby = BabyTable.getBaby(MyApplication.getBabyId());

		if (userId == MyApplication.getLoginUserId() && baby != null
				&& userId != baby.creator) {
			// Shown only when the viewer is editing their own entry and is not the baby's creator.
			btnExit.setVisibility(View.VISIBLE); // 非创建者可退出
		} else {
			btnExit.setVisibility(View.GONE);
		}
		// The viewer's own relation row; its relationType gates the delete, edit and reinform
		// controls below.
		RelativeInfo optRelativeInfo = RelativesTable.getRelativeInfo(
				MyApplication.getLoginUserId(), MyApplication.getBabyId());

		// 被操作者不是本人也不是创建者，且操作者关系类型不大于1或为创建者时，可以删除
		if (userId != MyApplication.getLoginUserId()
				&& baby != null && userId != baby.creator
				&& (optRelativeInfo.relationType <= 1 || MyApplication
						.getLoginUserId() == baby.creator)) {
			// For example, a viewer with relationType 3 who is not the creator fails both
			// permission terms, so this stays hidden even for another non-creator member.
			btnDelete.setVisibility(View.VISIBLE);
		} else {
			btnDelete.setVisibility(View.GONE);
		}
		// 关系类型大于1且不是创建者，不能修改关系
		if (optRelativeInfo.relationType > 1
				&& (baby == null || baby.creator != optRelativeInfo.userId)) {
			// The whole editing area is hidden, leaving only the action buttons.
			remindLL.setVisibility(View.GONE);
			relationEdit.setVisibility(View.GONE);
			btnConfirm.setVisibility(View.GONE);
		}
		RelativeInfo optedRelativeInfo = RelativesTable.getRelativeInfo(
				userId, MyApplication.getBabyId());
		// 操作者关系类型不大于5或为创建者，并且被操作者状态为1时，能够提醒
		if (!(RelativesTable.getRelativeInfo(MyApplication.getLoginUserId(),
				MyApplication.getBabyId()).relationType <= 5 || (baby != null && MyApplication.getLoginUserId() == baby.creator))
				|| !(optedRelativeInfo.status == RelativeInfo.Status_Invite)) {
			// Hidden when the viewer has relationType above 5 and is not the creator, or when the
			// member's status is anything other than Status_Invite.
			btnReinform.setVisibility(View.GONE);
		} else {
			btnReinform.setVisibility(View.VISIBLE);
		}
		// 既是创建者 又是被操作者，并且有多个宝宝
		List<Baby> allbabys = BabyTable.getAllBabies();
		if (MyApplication.getLoginUserId() == userId
				&& baby != null && userId == baby.creator && allbabys != null
				&& allbabys.size() > 1) {
			// Shown only to the creator viewing their own entry while at least two babies exist
			// locally.
			btnDeleteBaby.setVisibility(View.VISIBLE);
		} else {
			btnDeleteBaby.setVisibility(View.GONE);
		}
		String def = remark;
		if (StringUtil.isEmpty(remark)) {
			// Without a remark, the hint falls back to RelationUtil's name for the edited member.
			def = RelationUtil.getName(getApplicationContext(), userId);
		}
		relationEdit.setHint(def + "的关系修改");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_ll:
			onBackPressed();
			break;
		case R.id.btn_ok:
			// The text is not rechecked here; the watcher only enables this button for valid
			// input.
			final String relation = relationEdit.getText().toString();
			showProgressDial("修改亲属关系中..");
			Thread requestThread = new Thread(new Runnable() {
				@Override
				public void run() {
					int rescode = requestUtil.modifyRelation(
							MyApplication.getBabyId(), userId, relation);
					// On success, the broadcast and finish run on the worker thread.
					// dismissProgressDial runs after either branch.
					if (rescode == RescodeType.SUCCESS) {
						Intent intent = new Intent("com.ralmeza.brirenix.babies.action_relation_change");
						sendBroadcast(intent);
						finish();
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(ModifyRelationActivity.this,
										"修改关系出错", Toast.LENGTH_SHORT).show();
							}
						});
					}
					dismissProgressDial();
				}
			});
			requestThread.start();
			break;
		case R.id.btn_reinform:
			reinformMember();
			break;
		case R.id.btn_exit:
			exitFamily();
			break;
		case R.id.btn_delete:
			deleteMember();
			break;
		case R.id.btn_delete_baby:
			confirmDeleteBaby();
			break;
		}
	}

	/**
	 * 确保解除了所有他人的关联 才可以删除个人宝宝
	 * 
	 */
	private void confirmDeleteBaby() {
		// Any other relative whose status is not Status_Delete blocks deletion with an info
		// dialog. For example, one invited relative is enough to stop it.
		List<RelativeInfo> rs = RelativesTable.getRelatives(MyApplication
				.getBabyId());
		if (rs != null) {
			for (RelativeInfo ri : rs) {
				if (ri.userId != MyApplication.getLoginUserId()
						&& ri.status != RelativeInfo.Status_Delete) {
					Dialog msgDialog = DialogUtil.getWXStringDialog(this, "温馨提示",
							"删除其他关联家人后，才能删除此宝宝", "确认", null, null, null, true);
					msgDialog.show();
					return;
				}
			}

		}

		// Deletion happens only after a second confirmation dialog; cancel does nothing.
		final String babyName = MyApplication.getBabyName();
		DialogUtil.getWXStringDialog(this, "删除宝宝", "你确认要删除" + babyName
				+ "么？删除后此宝宝照片视频等所有信息将被清除", "确认删除", "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteBaby();
					}
				}, null, false).show();
	}

	/**
	 * 删除个人宝宝
	 * 
	 */
	private void deleteBaby() {
		// On success, RESULT_OK is returned with "exit" set to true, so the starting activity
		// receives it through onActivityResult. On failure, RescodeEnum maps the code to a toast
		// message.
		showProgressDial("请稍候...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final int rescode = requestUtil.deleteBaby(MyApplication
						.getBabyId());
				if (rescode == RescodeType.SUCCESS) {
					Intent intent = new Intent();
					intent.putExtra("exit", true);
					// 把返回数据存入Intent
					setResult(RESULT_OK, intent);
					finish();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							toastString(RescodeEnum.getMsg(rescode));
						}
					});
				}
				dismissProgressDial();
			}
		}).start();
	}

	/**
	 * 退出家庭
	 * 
	 */
	private void exitFamily() {
		// The confirm dialog names the baby twice. Confirming calls exitBaby for the logged-in
		// user and returns the same RESULT_OK/"exit" result as deleteBaby.
		final String babyName = MyApplication.getBabyName();
		DialogUtil.getWXStringDialog(this, "解除宝宝关系", "你真的要与" + babyName
				+ "宝宝解除关系吗？解除后不能再看到" + babyName + "的任何信息",
				"确定解除关系", "取消", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProgressDial("请稍候...");
						new Thread(new Runnable() {
							@Override
							public void run() {
								final int rescode = requestUtil
										.exitBaby(MyApplication.getBabyId());
								if (rescode == RescodeType.SUCCESS) {
									Intent intent = new Intent();
									intent.putExtra("exit", true);
									// 把返回数据存入Intent
									setResult(RESULT_OK, intent);
									finish();
								} else {
									runOnUiThread(new Runnable() {
										public void run() {
											// Only the no-permission code gets its own message;
											// any other failure shows the raw code.
											switch (rescode) {
											case RescodeType.NO_PERMISSION_TO_MODIFY_RELATION:
												toastString("没有操作权限");
												break;
											default:
												toastString("错误码"+rescode);
											}
										}
									});
									
								}
								dismissProgressDial();
							}
						}).start();
					}
				}, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}, false).show();
	}

	/**
	 * 删除成员
	 * 
	 */
	private void deleteMember() {
		// Removes the edited member (userId), not the viewer, from the current baby. On success it
		// broadcasts a relation change like the edit path does.
		DialogUtil.getWXStringDialog(this, "删除家庭成员", "删除后此账号将解除与宝宝的关系，无法再来看宝宝",
				"确定删除", "取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showProgressDial("删除中...");
						new Thread(new Runnable() {
							@Override
							public void run() {
								final int rescode = requestUtil
										.deleteRelation(userId,
												MyApplication.getBabyId());

								if (rescode == RescodeType.SUCCESS) {
									Intent intent = new Intent("com.ralmeza.brirenix.babies.action_relation_change");
									sendBroadcast(intent);
									finish();
								} else {
									runOnUiThread(new Runnable() {
										public void run() {
											switch (rescode) {
											case RescodeType.NO_PERMISSION_TO_MODIFY_RELATION:
												toastString("没有操作权限");
												break;
											default:
												toastString("错误码"+rescode);
										}}
									});
								}
								dismissProgressDial();
							}
						}).start();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}, false).show();

	}

	/**
	 * 提醒成员
	 * 
	 */
	private void reinformMember() {
		// The invitation text and phone number come from the edited member's row, not the
		// viewer's.
		final RelativeInfo optedRelativeInfo = RelativesTable.getRelativeInfo(
				userId, MyApplication.getBabyId());
		final InvitePopupWindow_new popWind = new InvitePopupWindow_new(this,
				MyApplication.getBabyName() + remark, remark,
				optedRelativeInfo.userInfo.mobile);

		// The download URL depends on the member's relationType. It fills the invite template for
		// QQ and WeChat, while SMS uses the short link instead.
		final String downloadUrl = SocialShareUtil
				.getInviteDownloadUrl(optedRelativeInfo.relationType);
		View.OnClickListener qqClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SocialShareUtil
						.getInstance()
						.qqInvate(
								ModifyRelationActivity.this,
								downloadUrl,
								String.format(
										SocialShareUtil.getInviteContent(
												optedRelativeInfo.relationType,
												optedRelativeInfo.remark),
										downloadUrl));

			}
		};
		View.OnClickListener weixinInvate = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SocialShareUtil.getInstance().weixinInvate(
						ModifyRelationActivity.this,
						downloadUrl,
						String.format(
								SocialShareUtil.getInviteContent(
										optedRelativeInfo.relationType,
										optedRelativeInfo.remark), downloadUrl),
						null);
			}
		};

		View.OnClickListener smsSendLsn = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens an SMS app addressed to the member's mobile with the formatted invite
				// prefilled; nothing is sent automatically.
				Uri smsToUri = Uri
						.parse("smsto:" + optedRelativeInfo.userInfo.mobile);
				Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
				intent.putExtra(
						"sms_body",
						String.format(SocialShareUtil.getInviteContent(
								optedRelativeInfo.relationType,
								optedRelativeInfo.remark), SocialShareUtil
								.getShortLink()));
				startActivity(intent);
			}
		};

		View.OnClickListener menuBackLsn = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popWind.dismiss();
				// Closing the popup also finishes this screen.
				finish();
			}
		};
		// The four listeners are passed in the order QQ, WeChat, SMS, back.
		popWind.setOnClickListener(qqClickListener, weixinInvate, smsSendLsn,
				menuBackLsn);
		popWind.showAtLocation(getWindow().getDecorView(),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
}
