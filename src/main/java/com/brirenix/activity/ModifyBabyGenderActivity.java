/*
 * Offers two gender choices in a list sized to fit them, with the index stored under "babyGender"
 * preselected. Tapping a different row sends the new index to the server on a worker thread. On
 * success the worker stores the index in SharedPrefer, updates the BabyTable row and broadcasts a
 * baby-info change; on failure it shows a toast. Either way the progress dialog is dismissed and
 * the activity finishes. Tapping the row already selected does nothing.
 */
package com.brirenix.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brirenix.BaseActivity;
import com.brirenix.MyApplication;
import com.brirenix.adapter.SelectItemAdapter;
import com.brirenix.bean.Baby;
import com.brirenix.db.BabyTable;
import com.brirenix.db.SharedPrefer;
import com.brirenix.net.RequestUtil;
import com.ralmeza.brirenix.R;

import java.util.Arrays;
import java.util.List;

public class ModifyBabyGenderActivity extends BaseActivity{
    public static final String ItemStringList = "itemStringList";
    public static final String SelectedItemIndex = "selectedItemIndex";
	private LinearLayout backLl;
	private ListView selectItemsLv;
	/**
	 * Row index into itemList (0 for the first entry, 1 for the second); the same number is sent,
	 * stored and written to the Baby row.
	 */
	private int mSelectedItem = 0;
	SelectItemAdapter selectItemAdapter;
	private List<String> itemList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before getViews, because the adapter is built with this selection.
		mSelectedItem = SharedPrefer.getInt("babyGender", 0);
		// Built before getViews, which sizes the list and creates the adapter from it.
		itemList = Arrays.asList(new String[]{"男","女"});
		setContentView(R.layout.activity_custom_item_select);
		getViews();
		setViews();
		
	}

	@Override
	protected void getViews() {
		backLl = (LinearLayout) findViewById(R.id.back_ll);
		selectItemsLv = (ListView) findViewById(R.id.relation_info);
		TextView topTv = (TextView)findViewById(R.id.top_rl_tv);
		topTv.setText("选择宝宝性别");
		// Fallback of 150 px, used when the dimension lookup throws.
		int itemHeight = 150;
		try {
			itemHeight = getResources().getDimensionPixelOffset(R.dimen.relative_item_height);
		} catch (Exception e) {
		}
		selectItemAdapter = new SelectItemAdapter(this, itemList, 
				mSelectedItem);
		selectItemsLv.setAdapter(selectItemAdapter);
		ViewGroup.LayoutParams param2 = selectItemsLv.getLayoutParams();
		// Height is rows times item height plus one pixel per row; with 150 px that is 2 × 151 =
		// 302 px.
		param2.height = itemList.size()*(itemHeight+1);
		selectItemsLv.setLayoutParams(param2);
		selectItemsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				if (mSelectedItem != position) {
					// Assigned before the thread starts; the worker reads this field for the
					// request, the preference and the Baby row.
					mSelectedItem = position;
					final ProgressDialog procDialog = ProgressDialog.show(
							ModifyBabyGenderActivity.this, "请等待...", "修改宝宝信息", true);
					new Thread(new Runnable() {
						@Override
						public void run() {
							RequestUtil requestUtil = new RequestUtil();
							int result = requestUtil.modifyBabyGender(
									MyApplication.getBabyId(), mSelectedItem);
							// A result of 0 counts as success; only then are the preference and
							// the database row changed.
							if (result == 0) {
								SharedPrefer.setInt("babyGender",
										mSelectedItem);
								Baby baby = BabyTable.getBaby(MyApplication
										.getBabyId());
								baby.gender = mSelectedItem;
								BabyTable.updateBaby(baby);
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										sendBroadcast(new Intent(
												"com.ralmeza.brirenix.babies.action_baby_info_change"));
									}
								});
								Log.d("genderdev", "modify gender:mSelecteditem"
										+ mSelectedItem);
							}else{
								runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										toastString("修改宝宝信息失败");
									}
								});
								
							}
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									procDialog.dismiss();
								}
							});
							// Called from the worker after the dismiss is queued, whether or not
							// the request succeeded.
							ModifyBabyGenderActivity.this.finish();
						}
					}).start();
				}
			}
		});
		backLl.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ModifyBabyGenderActivity.this.finish();
			}
		});
	}

	@Override
	protected void setViews() {
	}
    
}
