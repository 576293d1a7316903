/*
 * Lets the user pick a new birthday for the current baby and, after confirming, sends it to the
 * server. birthTimemillis is the shared state: loaded from MyApplication, replaced by the date
 * picker's done button, shown in birthTV, and read by the confirm handler's worker thread. On
 * success the worker updates the preference, resets the app's baby info, clears the DateUtil
 * cache, rewrites the BabyTable row and broadcasts a baby-info change. On failure it shows a
 * toast. In both cases the progress dialog is dismissed and the activity finishes.
 */
package com.brirenix.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.bean.Baby;
import com.brirenix.db.BabyTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.dialog.DialogUtil;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.DateUtil;
import com.ralmeza.brirenix.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ModifyBabyBirthdayActivity extends BaseActivity {
	private LinearLayout backLl;
	private Button changeBtn;
	private TextView birthTV;
	/**
	 * Milliseconds of the chosen birthday; it is the value sent to the server.
	 */
	private long birthTimemillis = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_birthday);
		getViews();
		setViews();
		init();
	}

	private void init() {
		birthTimemillis = MyApplication.getBirthMillis();
		// Formatted as yyyy-MM-dd in the default time zone.
		birthTV.setText(new SimpleDateFormat("yyyy-MM-dd")
				.format(new Date(birthTimemillis)));
	}

	@Override
	protected void getViews() {
		backLl = (LinearLayout) findViewById(R.id.back_ll);
		changeBtn = (Button) findViewById(R.id.change_birthday_btn);
		birthTV = (TextView) findViewById(R.id.birth_tv);
		backLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ModifyBabyBirthdayActivity.this.finish();
			}
		});
		changeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showConfirmDialog();
			}
		});
		findViewById(R.id.choose_date_ll).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						selectBirthPicker();
					}
				});
	}

	private void showConfirmDialog() {
		// The question quotes birthTV's text, so it shows exactly the date currently displayed.
		DialogUtil
				.getWXStringDialog(
						ModifyBabyBirthdayActivity.this,
						"修改宝宝生日",
						"确定将宝宝生日修改为  "
								+ birthTV.getText().toString()
								+ " 吗？",
						"是的，我确定", "点错，不用改", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								final ProgressDialog procDialog = ProgressDialog
										.show(ModifyBabyBirthdayActivity.this,
												"请等待...", "修改宝宝生日", true);
								new Thread(new Runnable() {
									@Override
									public void run() {
										RequestUtil requestUtil = new RequestUtil();
										int result = requestUtil
												.modifyBabyBirthday(
														MyApplication
																.getBabyId(),
														birthTimemillis);
										// A result of 0 counts as success; the local copies are
										// only updated then.
										if (result == 0) {
											SharedPrefer
													.setLong("birthMillis",
															birthTimemillis);
											MyApplication.resetBabyInfo();
											DateUtil.clearCache();
											Baby baby = BabyTable
													.getBaby(MyApplication
															.getBabyId());
											baby.birthday = birthTimemillis;
											BabyTable.updateBaby(baby);
											runOnUiThread(new Runnable() {

												@Override
												public void run() {
													// The broadcast is sent from the UI thread via
													// runOnUiThread.
													sendBroadcast(new Intent(
															"com.ralmeza.brirenix.babies.action_baby_info_change"));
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
										runOnUiThread(new Runnable() {

											@Override
											public void run() {
												procDialog.dismiss();
											}
										});
										// Runs after the dismiss is queued, whether or not the
										// change succeeded.
										ModifyBabyBirthdayActivity.this
												.finish();
									}
								}).start();
							}
						}, null, false).show();
	}

	@Override
	protected void setViews() {

	}

	private DatePickerDialog.OnDateSetListener birthPickerCallback;

	private void selectBirthPicker() {
		createBirthPickerCallback();
		// The picker opens on the currently chosen birthday.
		Calendar birthdayCal = Calendar.getInstance();
		birthdayCal.setTimeInMillis(birthTimemillis);
		// The dialog gets no date listener; the chosen date is applied by the done button handler
		// below.
		birthPickerDialog = new DatePickerDialog(this,
				DatePickerDialog.THEME_HOLO_LIGHT, null,
				birthdayCal.get(Calendar.YEAR),
				birthdayCal.get(Calendar.MONTH),
				birthdayCal.get(Calendar.DAY_OF_MONTH));
		birthPickerDialog.setCanceledOnTouchOutside(false);
		birthPickerDialog.setButton(AlertDialog.BUTTON_POSITIVE, "完成",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing focus commits a value still being typed into a picker field
						// before year, month and day are read.
						birthPickerDialog.getDatePicker().clearFocus();
						// Only year, month and day are set, so the hour, minute and second keep
						// the current clock time and end up in birthTimemillis.
						Calendar datecal = Calendar.getInstance();
						datecal.set(Calendar.YEAR, birthPickerDialog
								.getDatePicker().getYear());
						// DatePicker and Calendar both count months from 0, so the month is copied
						// unchanged.
						datecal.set(Calendar.MONTH, birthPickerDialog
								.getDatePicker().getMonth());
						datecal.set(Calendar.DAY_OF_MONTH, birthPickerDialog
								.getDatePicker().getDayOfMonth());
						birthTimemillis = datecal.getTimeInMillis();
						SimpleDateFormat formater = new SimpleDateFormat(
								"yyyy-MM-dd");
						birthTV.setText(formater.format(new Date(
								birthTimemillis)));
					}
				});
		birthPickerDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						birthPickerDialog.dismiss();
					}
				});
		birthPickerDialog.show();
	}

	private DatePickerDialog birthPickerDialog;

	private void createBirthPickerCallback() {
		if (birthPickerCallback == null) {
			birthPickerCallback = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker view, int year,
						int monthOfYear, int dayOfMonth) {
					Calendar datecal = Calendar.getInstance();
					datecal.set(Calendar.YEAR, year);
					datecal.set(Calendar.MONTH, monthOfYear);
					datecal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					birthTimemillis = datecal.getTimeInMillis();
					birthTV.setText("" + year + "-" + (monthOfYear + 1) + "-"
							+ dayOfMonth);
				}
			};
		}
	}
}
