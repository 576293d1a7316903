/*
 * Screen where a signed-in user either creates a new baby account from a name, birthday, sex and
 * relation, or joins an existing baby's family with an invite code. The IsCreateMode extra picks
 * which of the two panels is shown and what the single button does. Both submissions send their
 * network calls on a plain background thread and report back through runOnUiThread, toasts and
 * dialogs. A state enum stops a second tap while a request is running. Sex and relation are picked
 * in CustomItemSelectActivity and come back through onActivityResult as indexes into the local
 * arrays. The add_baby extra decides the ending: adding another baby finishes and broadcasts a
 * baby-change intent, while first-time setup writes the chosen baby into SharedPrefer and moves on
 * to the next screen.
 */
package com.brirenix.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.analytics.T0Event;
import com.brirenix.analytics.UmengEvent;
import com.brirenix.bean.Baby;
import com.brirenix.bean.BabyInfo;
import com.brirenix.bean.BabyResult;
import com.brirenix.bean.JoinBaby;
import com.brirenix.bean.PageState;
import com.brirenix.bean.RequestState;
import com.brirenix.common.RelationType;
import com.brirenix.common.RescodeType;
import com.brirenix.db.BabyTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.login.Login;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;
import com.ralmeza.relation.BabyUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Handles every tap itself through onClick, except the logout button, which gets its own listener.
 */
public class CreateBabyAccountActivity extends BaseActivity implements
		View.OnClickListener {
	
	/**
	 * Intent extra key read in onCreate; true, which is also the default when the extra is absent,
	 * opens the create panel, and false opens the invite-code panel.
	 */
	public static final String IsCreateMode = "isCreateMode";

	/**
	 * The picked position becomes relationIndex, which is sent to createBaby, passed to
	 * SetFamilyAccountActivity and used to index this array for the label, so the order matters.
	 */
	private final String[] members = new String[] {"妈妈","爸爸","爷爷","奶奶","外公","外婆"};
	/**
	 * sexIndex is a position in this array and is sent as the sex value in createBaby.
	 */
	private final String[] sexOpt = new String[] {"男", "女"};
	private int tabIndex = 0; // 0: 创建账号 1：已有邀请码

	private EditText nameET;
	private TextView birthTV;
	private EditText inviteCodeET;
	private Button registerBtn;
	private TextView headerTV;
	private TextView unLoginBtn;
    private ProgressDialog progressDialog;

	/**
	 * Set to the current time by init() and replaced by the picker's date; register() checks the
	 * birthday text, not this value, so a date must be picked before submitting.
	 */
	private long birthTimemillis = 0;
	private int relationIndex = 0;
	private int sexIndex = 0;
    private TextView sexStringTv;
    private TextView relationStringTv;
    /**
     * Request codes for the two CustomItemSelectActivity launches; onActivityResult uses them to
     * tell the sex and relation replies apart.
     */
    private final int SexRequestCode = 99;
    private final int RelationRequestCode = 999;


	private RequestUtil requestUtil;
	private ArrayList<String> mRelationStrList;
    private ArrayList<String> mSexStrList;
	private Handler handler;
    private DatePickerDialog birthPickerDialog;
    private DatePickerDialog.OnDateSetListener birthPickerCallback;
    private boolean createMode;
    /**
     * From the add_baby extra; true when one more baby is added to an account, which changes how
     * both flows end and what Back does.
     */
    private boolean addBaby = false;
    /**
     * Set after a failed createBaby call and not cleared elsewhere here, so after one failure the
     * one-hour shortcut in registerBaby is skipped while this screen lives.
     */
    private boolean createFailed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        handler = new Handler();

		this.setContentView(R.layout.activity_create_baby_account_new);

        addBaby  = getIntent().getBooleanExtra("add_baby", false);

		// The arrays are copied into lists because CustomItemSelectActivity receives them as
		// ArrayList extras.
		mRelationStrList = new ArrayList<String>();

		for(String s : members){
			mRelationStrList.add(s);
		}
		
		mSexStrList = new ArrayList<String>();
		for(String s : sexOpt)
			mSexStrList.add(s);

		this.getViews();
		this.setViews();

        // Read after getViews and setViews because both switch methods write to headerTV and
        // registerBtn.
        createMode = getIntent().getBooleanExtra(IsCreateMode, true);

		if(createMode) {
			switchToCreateAccount();
			if (T0Event.isT0()) {
				UmengEvent.sendCountData("t0_openCreateBaby");
			}
		}else{
			switchToInviteCode();
		}

		// requestUtil is created here, after the views, and is used only by later taps.
		init();

	}

	@Override
	protected void getViews() {
		registerBtn = (Button) findViewById(R.id.register_btn);
		nameET = (EditText) this.findViewById(R.id.name_et);
		inviteCodeET = (EditText) this.findViewById(R.id.invite_code_et);
		birthTV = (TextView) this.findViewById(R.id.birth_tv);
        sexStringTv = (TextView)this.findViewById(R.id.sex_tv);
        // Shows the first option before any choice is made, matching sexIndex's start value of 0.
        sexStringTv.setText(sexOpt[sexIndex]);
		headerTV = (TextView) this.findViewById(R.id.top_rl_tv);
		unLoginBtn = (TextView) findViewById(R.id.un_login_btn);
		// The logout button starts hidden, though setViews still gives it a listener.
		unLoginBtn.setVisibility(View.GONE);
        relationStringTv = (TextView)this.findViewById(R.id.relation_string_tv);

        // One dialog is reused for every progress message on this screen.
        progressDialog = new ProgressDialog(this);
	}

	@Override
	protected void setViews() {
		registerBtn.setOnClickListener(this);

        findViewById(R.id.choose_date_ll).setOnClickListener(this);
        findViewById(R.id.choose_sex_rl).setOnClickListener(this);
        findViewById(R.id.back_ll).setOnClickListener(this);
        findViewById(R.id.relation_rl).setOnClickListener(this);
		unLoginBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Dialog dialog = DialogUtil.getWXStringDialog(
                        CreateBabyAccountActivity.this, "退出登录", "是否退出登录？", "确定",
						"取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
                                showProgressDialog("正在退出");
								// Logout runs off the main thread, then returns to it to close the
								// progress dialog, open the login screen, finish this one and
								// broadcast the finish action.
								new Thread() {
									public void run() {
										Login.unLoginForCreateBaby();
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dismissProgressDialog();
                                                startActiAndFinish(NewLoginActivity.class);
                                                sendBroadcast(new Intent("com.brirenix.activity.addbabyactivity.finish_action"));
                                            }
                                        });
									}
								}.start();
							}
						}, null, false);
				dialog.show();
			}
		});
	}

	private void init() {
		Calendar cal = Calendar.getInstance();
		birthTimemillis = cal.getTimeInMillis();

		this.requestUtil = new RequestUtil();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

        case R.id.back_ll:
            onBackPressed();
            break;

		case R.id.choose_date_ll:
			selectBirthPicker();
			break;

        case R.id.choose_sex_rl:
            selectSexItem();
            break;

        case R.id.relation_rl:
            selectRelationItem();
            break;

		case R.id.register_btn:
			// tabIndex picks the button's action: 0 creates a baby and any other value submits the
			// invite code.
			if (tabIndex == 0)
				register();
			else
				verifyCode();
			break;

		default:
			break;
		}
	}

	private void switchToCreateAccount() {
		this.findViewById(R.id.create_account_ll).setVisibility(View.VISIBLE);
		this.findViewById(R.id.invite_code_rl).setVisibility(View.GONE);
		headerTV.setText("创建宝宝账号");
		registerBtn.setText("下一步");
		tabIndex = 0;
	}

	private void switchToInviteCode() {
		this.findViewById(R.id.create_account_ll).setVisibility(View.GONE);
		this.findViewById(R.id.invite_code_rl).setVisibility(View.VISIBLE);
        // The create tips block is hidden only here; switchToCreateAccount leaves it as the layout
        // sets it.
        this.findViewById(R.id.create_tips_rl).setVisibility(View.GONE);
		headerTV.setText("已有邀请码");
		registerBtn.setText("下一步");
		tabIndex = 1;
	}

    private String getDuplicateWarningString(String babyName) {
        return "你已经创建了一个" + babyName + "宝宝了，不能再创建同名宝宝哦";
    }


	private RegisterState state = RegisterState.IDLE;

	private void register() {
		// Stops a second submission while a createBaby request is still running on its thread.
		if (state == RegisterState.WORKING) {
			Toast.makeText(CreateBabyAccountActivity.this, "正在注册",
					Toast.LENGTH_SHORT).show();
			return;
		}
		final String name = nameET.getText().toString();
        boolean canceledName = false;
		if (StringUtil.isEmpty(name)) {
			Toast.makeText(this, "宝宝名字不能为空！", Toast.LENGTH_SHORT).show();
            return;
		} else {
            // 汉字按3个字符计，其他按1个字符计
            int length = 0;
            char[] nameChar = name.toCharArray();
            for (int i = 0; i < nameChar.length; i++) {
                // 0x4e00 to 0x9fa5 is the common CJK ideograph range. Each such char counts 3 and
                // every other char counts 1. For example, 小明Tom gives 3+3+1+1+1 = 9 and passes,
                // while six ideographs give 18 and exceed 15.
                if (nameChar[i] >= 0x4e00 && nameChar[i] <= 0x9fa5) {
                    length += 3;
                } else {
                    length += 1;
                }
            }
            if (length > 15) {
                Toast.makeText(this, "宝宝名字不能多于5个汉字或者15个英文字母！",
                        Toast.LENGTH_SHORT).show();
                // Sets a flag instead of returning, so the check below skips the rest of the
                // method.
                canceledName = true;
            }
        }

        if (!StringUtil.isEmpty(name) && !canceledName) {
            String birthDay = birthTV.getText().toString();
            if (!StringUtil.isEmpty(birthDay)) {
                // The duplicate check is local: the name is compared with every baby in BabyTable,
                // and a match ends with a dialog before any request is sent.
                ArrayList<Baby> babies = BabyTable.getAllBabies();
                for (Baby baby : babies) {
                    if (StringUtil.equal(baby.name, name)) {
                        Dialog dialog = DialogUtil.getWXStringDialog(this, "温馨提示", getDuplicateWarningString(name),
                                        "确定", null, null, null, false);
                        dialog.show();
                        return;
                    }
                }
                registerBaby(name);
                // The analytics event is sent as soon as the worker thread starts, before the
                // server has answered.
                if (T0Event.isT0()) {
                    UmengEvent.sendCountData("t0_createBaby");
                }
            } else {
                Toast.makeText(this, "宝宝生日不能为空！", Toast.LENGTH_SHORT).show();
            }
        }
    }

	private void registerBaby(final String name) {
        showProgressDialog("正在注册宝宝账号...");
		state = RegisterState.WORKING;

		new Thread() {
			public void run() {
				// Read on the worker thread when the request is made, so it uses the last values
				// set by onActivityResult.
				int sex =  CreateBabyAccountActivity.this.sexIndex;
				final BabyInfo info = requestUtil.createBaby(name, birthTimemillis, sex, relationIndex);
				// A null result means creation failed; the flag is reset so another tap can retry.
				if (info == null) {
					state = RegisterState.IDLE;
					AsyncToast("注册失败");
                    dismissProgressDialog();
                    createFailed = true;
					return;
				}

                // Add-baby shortcut, used when the server time is more than one hour (3,600,000
                // ms) past the baby's creation time. For example, a gap of 5,400,000 ms takes it:
                // the data is refreshed and the screen closes without opening
                // SetFamilyAccountActivity. The info != null test always holds here because of the
                // return above.
                if (addBaby && (info != null && (info.serverTime - info.createTime) > 1000 * 60 * 60)
                        && !createFailed) {
                    // Both fetches run synchronously on this worker thread before any UI update.
                    requestUtil.getBabyInfo(info.babyId);
                    requestUtil.getBabyDetail(info.babyId);
                    state = RegisterState.IDLE;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendBroadcast(new Intent("com.brirenix.activity.addbabyactivity.finish_action"));

                            if (addBaby) {
                                // This code is already on the UI thread, so the post only queues
                                // the info-change broadcast after the current runnable.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent("com.ralmeza.brirenix.babies.action_baby_info_change");
                                        intent.putExtra("babyId", info.babyId);
                                        sendBroadcast(intent);
                                    }
                                });
                            }

                            dismissProgressDialog();
                            finish();
                        }
                    });
                    return;
                }

                // Normal path: refresh the new baby's info and detail before leaving the screen.
                requestUtil.getBabyInfo(info.babyId);
                requestUtil.getBabyDetail(info.babyId);

                // dismissProgressDialog posts to the UI thread itself, so it can be called
                // straight from the worker.
                dismissProgressDialog();

                state = RegisterState.IDLE;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendBroadcast(new Intent("com.brirenix.activity.addbabyactivity.finish_action"));


                        // First-time setup makes the new baby the current one and resets the
                        // cached info in MyApplication; adding a baby only announces the change by
                        // broadcast.
                        if (!addBaby) {
                            int babyId = info.babyId;
                            SharedPrefer.setInt("babyId", babyId);
                            SharedPrefer.setLong("birthMillis", birthTimemillis);
                            SharedPrefer.setString("babyName", name);
                            MyApplication.resetBabyInfo();
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Intent intent = new Intent("com.ralmeza.brirenix.babies.action_baby_info_change");
                                    intent.putExtra("babyId", info.babyId);
                                    sendBroadcast(intent);
                                }
                            });
                        }

                        // Both cases go on to family setup with the relation, the name and a
                        // remark made of the name followed by the relation text from RelationType.
                        Intent intent = new Intent(CreateBabyAccountActivity.this, SetFamilyAccountActivity.class);
                        intent.putExtra("relation", relationIndex);
                        intent.putExtra("babyName", name);
                        intent.putExtra("remark", name + RelationType.getRelation(relationIndex));

                        intent.putExtra("addBaby", addBaby);

                        startActivity(intent);
                        finish();

                    }
                });

				// Repeats the IDLE reset already made before posting to the UI thread.
				state = RegisterState.IDLE;

			};

		}.start();

	}

	/**
	 * Guards verifyCode against overlapping join requests in the same way RegisterState guards
	 * creation.
	 */
	private RequestState requestState = RequestState.IDLE;
	private int continualErrorTimes = 0;// 验证连续输错邀请码的次数

	private void verifyCode() {
		// A tap while a join request is running is ignored without a message.
		if (requestState == RequestState.REQUESTING)
			return;
		
		final String code = this.inviteCodeET.getText().toString();
		if (StringUtil.isEmpty(code)) {
			toastString("邀请码不能为空");
			return;
		}
		
		// Lock check: a time stored after repeated wrong codes blocks new tries for 5 minutes. For
		// example, stored at T and now T + 120000 gives 120000, below 300000, so the dialog shows;
		// at T + 300000 the check passes. With nothing stored, the default 0 makes the difference
		// the current epoch time, so nothing is blocked.
		long lockPassTime = System.currentTimeMillis() - SharedPrefer.getLong("com.ralmeza.verifycode.lock_verify_code_time", 0);
		if(lockPassTime < 5 * 60 * 1000 && lockPassTime > 0){
			Dialog dialog = DialogUtil.getWXStringDialog(this, "温馨提示", "你已连续输错3次，为保护宝宝的安全，请隔5分钟后再试。", "确定", null, null, null, false);
			dialog.show();
			return;
		}

		// Set on the UI thread before the worker starts, so a quick second tap is already
		// rejected.
		requestState = RequestState.REQUESTING;
		new Thread() {
			public void run() {
				try {
					requestState = RequestState.REQUESTING;
					final JoinBaby joinBaby = requestUtil
							.joinBaby(code, "");
					// Network errors return before the counter changes, so only answers from the
					// server count toward the lock.
					if (joinBaby.rescode == RescodeType.ERROR_REQ) {
						AsyncToast("网络错误");
						return;
					}

					// Counted for every server answer and cleared only on SUCCESS; BABY_TOO_MANY
					// keeps the count.
					continualErrorTimes ++;
					
					if (joinBaby.rescode == RescodeType.SUCCESS) {
						AsyncToast("加入家庭成功！");
                        BabyMainActivity.bNewJoinedBaby = true;
                        // 只有连续输错验证码才会显示密码锁
                        continualErrorTimes = 0;
                        
                        UmengEvent.sendCountData("invite_code_join_count");
					} else if (joinBaby.rescode == RescodeType.BABY_TOO_MANY) {
						AsyncToast("该账号已经拥有宝宝，现在登录");
					} else if (joinBaby.rescode == RescodeType.RELATION_ALREADY_EXIST){
                        CreateBabyAccountActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Dialog tipDialog = DialogUtil.getWXStringDialog(CreateBabyAccountActivity.this,"加入家庭失败",
                                        "宝宝的该亲友关系已经存在!", "确定", null, null, null, false);
                                tipDialog.show();
                            }
                        });
                    } else if (joinBaby.rescode == RescodeType.INVITE_CODE_EXPIRED){
                        CreateBabyAccountActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Dialog tipDialog = DialogUtil.getWXStringDialog(CreateBabyAccountActivity.this,"邀请码已过期","为了保护宝宝信息，邀请码半小时就失效哦。请告诉宝宝家人重新邀请吧。", "确定",
                                        null, null, null, false);
                                tipDialog.show();
                            }
                        });
                    } else if (joinBaby.rescode == RescodeType.INVITE_CODE_ERROR){
                        CreateBabyAccountActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Dialog inviteCodeWrongDialog = DialogUtil.getWXStringDialog(CreateBabyAccountActivity.this,"邀请码错误",
                                        "邀请码错误。", "确定", null, null, null, false);
                                inviteCodeWrongDialog.show();
                            }
                        });
                    }
					
					// Only failure codes stop here. The counter is reset only on success, so once
					// it reaches 3 every later failed answer writes a new lock time.
					if (joinBaby.rescode != RescodeType.SUCCESS && joinBaby.rescode != RescodeType.BABY_TOO_MANY) {
						//防止账号被穷举
						if(continualErrorTimes >= 3){
							SharedPrefer.setLong("com.ralmeza.verifycode.lock_verify_code_time", System.currentTimeMillis());
						}
						return;
					}

					// SUCCESS and BABY_TOO_MANY both reload the baby list; a failed or empty list
					// ends with a toast and no navigation.
					BabyResult result = requestUtil.getBabies();
					if (result.rescode != RescodeType.SUCCESS
							|| !result.hasData()) {
						AsyncToast("获取宝宝失败");
						return;
					}
					
					CreateBabyAccountActivity.this
					.runOnUiThread(new Runnable() {
						public void run() {
							sendBroadcast(new Intent("com.brirenix.activity.addbabyactivity.finish_action"));
						}
					});

                    // Adding a baby refreshes the joined baby's detail and invite data, announces
                    // the change and closes. First-time setup makes the first baby in the list
                    // current in SharedPrefer and moves on to LoginTransitionActivity.
                    if (addBaby) {
                        requestUtil.getBabyDetail(joinBaby.babyId);
                        BabyUtil.getInvateCalls();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent("com.ralmeza.brirenix.babies.action_baby_info_change");
                                intent.putExtra("babyId", joinBaby.babyId);
                                sendBroadcast(intent);
                                finish();
                            }
                        });
                    } else {
                        Baby baby = result.getFirstBaby();

                        SharedPrefer.setInt("babyId", baby.id);
                        SharedPrefer.setString("babyName", baby.name);
                        SharedPrefer.setLong("birthMillis", baby.birthday);
                        SharedPrefer.setString("albumCover", baby.albumCover);
                        SharedPrefer.setString("albumCoverKey",
                                baby.albumCoverKey);
                        AsyncStartActiAndFinish(LoginTransitionActivity.class);
                    }
				} catch (Exception e) {
					AsyncToast("服务器数据错误");
				} finally {
					requestState = RequestState.IDLE;
				}

			}
		}.start();
	}

	private void selectBirthPicker() {
        // The dialog below gets no OnDateSetListener, so its positive button reads the picker
        // directly.
        createBirthPickerCallback();
		Calendar cal = Calendar.getInstance();
		// The picker opens at the stored birth time, which is today until a date has been
		// confirmed.
		cal.setTimeInMillis(birthTimemillis);

        birthPickerDialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT, null,
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        birthPickerDialog.setCanceledOnTouchOutside(false);
		birthPickerDialog.setButton(AlertDialog.BUTTON_POSITIVE, "完成", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Clearing focus commits a value still being typed into the picker before it is
                // read.
                birthPickerDialog.getDatePicker().clearFocus();
                int year = birthPickerDialog.getDatePicker().getYear();
                int month = birthPickerDialog.getDatePicker().getMonth();
                int day = birthPickerDialog.getDatePicker().getDayOfMonth();

                // A fresh Calendar keeps the current time of day, so birthTimemillis holds the
                // chosen date at the current clock time, not midnight.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, day);
                CreateBabyAccountActivity.this.birthTimemillis = cal
                        .getTimeInMillis();

                // Gives a four-digit year and zero-padded two-digit month and day; any non-empty
                // text here is what register() requires.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                CreateBabyAccountActivity.this.birthTV.setText(sdf
                        .format(new Date(birthTimemillis)));

            }
        });
        birthPickerDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                birthPickerDialog.dismiss();
            }
        });
        birthPickerDialog.show();
	}

    /**
     * Builds the listener only once. It adds 1 to the month because Calendar months start at 0,
     * and it writes the text without zero padding.
     */
    private void createBirthPickerCallback() {
        if (birthPickerCallback == null) {
            birthPickerCallback = new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, year);
                    cal.set(Calendar.MONTH, monthOfYear);
                    cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    CreateBabyAccountActivity.this.birthTimemillis = cal
                            .getTimeInMillis();

                    CreateBabyAccountActivity.this.birthTV.setText(year
                            + "-" + (1 + monthOfYear) + "-"+ dayOfMonth);
                }
            };
        }
    }

    private void selectSexItem() {
        Intent intent = new Intent(this, CustomItemSelectActivity.class);
        // Sends the current index so the list opens with it selected; the reply comes back under
        // the same extra name.
        intent.putExtra("selectedItemIndex", sexIndex);
        intent.putExtra("itemStringList", mSexStrList);
        startActivityForResult(intent, SexRequestCode);
    }


    private void selectRelationItem() {
        Intent intent = new Intent(this, CustomItemSelectActivity.class);
        intent.putExtra("selectedItemIndex",relationIndex);
        intent.putExtra("itemStringList", mRelationStrList);
        startActivityForResult(intent, RelationRequestCode);
    }

    /**
     * Shows only while pageState reports the activity on screen, and must be called on the UI
     * thread, as both callers here do.
     */
    private void showProgressDialog(String msg){
        if (pageState == PageState.onScreen) {
            progressDialog.setMessage(msg);
            progressDialog.setCancelable(true);
            progressDialog.show();
        }
    }

    /**
     * Posts to the UI thread, so worker threads can call it; it does nothing if the dialog is not
     * showing.
     */
    private void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    /**
     * True when the birth time is not in the future.
     */
    private boolean checkBirthTimemillis() {
		Calendar cal = Calendar.getInstance();
		long nowtime = cal.getTimeInMillis();
		return birthTimemillis <= nowtime;
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker returns no data and keeps the old index, but the label is still
        // refreshed from the array.
        if (requestCode == SexRequestCode) {
            if (data != null) {
                sexIndex = data.getIntExtra("selectedItemIndex", sexIndex);
            }
            sexStringTv.setText(sexOpt[sexIndex]);
        } else if (requestCode == RelationRequestCode) {
            if (data != null) {
                relationIndex = data.getIntExtra("selectedItemIndex", relationIndex);
            }
            relationStringTv.setText(members[relationIndex]);
        } else if(resultCode == Activity.RESULT_OK){
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			intent.putExtras(bundle);
			this.setResult(Activity.RESULT_OK, intent);
			this.finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Creation states: WORKING from the start of registerBaby until its worker ends or fails.
	 */
	private enum RegisterState {
		IDLE, WORKING,
	}


    @Override
    public void onBackPressed() {
        // When adding a baby, Back just closes; in first-time setup it asks whether to log out.
        if (addBaby) {
            finish();
        } else {
            showConfirmDialog();
        }
    }

	private void prompt() {
		// Shows the intro dialog once: the flag is cleared before the dialog is shown, so it does
		// not appear again even if it is dismissed at once.
		boolean first = SharedPrefer.getBoolean("com.ralmeza.brirenix.guide.first_create_baby", true);
		if(first){
			SharedPrefer.setBoolean("com.ralmeza.brirenix.guide.first_create_baby", false);
			Dialog promptDialog = DialogUtil.getWXStringDialog(this, "", "口袋宝宝使用全国最专业的云服务，海量数据引擎，安全可靠；\n只有家人才能看到宝宝照片，最高强度保护用户隐私。", "确定", null, null, null, false);
			promptDialog.show();
		}
	}

    private void showConfirmDialog() {
        Dialog dialog = DialogUtil.getWXStringDialog(this,
                "", "确定退出当前账号吗？",
                "确定", "点错了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Logout runs on the UI thread here, unlike the background logout behind
                        // the hidden button. The destroy-all action is then broadcast, and login
                        // opens with CLEAR_TOP before this screen finishes.
                        Login.unLogin();
                        CreateBabyAccountActivity.this.runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent destroyMsg = new Intent(
                                                "com.ralmeza.brirenix.destroy.action_destroy_all");
                                        sendBroadcast(destroyMsg);
                                        Intent intent = new Intent(
                                                CreateBabyAccountActivity.this,
                                                NewLoginActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                    }
                }, null, true);
        dialog.show();
    }
}
