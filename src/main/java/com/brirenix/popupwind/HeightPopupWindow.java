/*
 * Shows a full-screen form for entering a baby's height and weight for one date and submitting
 * them. The constructor stores the date and the prefill values. getView then binds the widgets,
 * and setView fills them: history from BabyGrowthTable.getLastTimeBabyGrowth for that date, the
 * date and age labels, the prefilled inputs and all listeners. Submit validates both inputs and
 * sends them through RequestUtil on a worker thread. On success it writes the same values to
 * BabyGrowthTable and reports to the host, which must be a CreateDiaryActivity for the casts to
 * succeed. useShrinkMode animates the widgets' top margins.
 */
package com.brirenix.popupwind;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brirenix.MyApplication;
import com.brirenix.activity.CreateDiaryActivity;
import com.brirenix.bean.BabyAge;
import com.brirenix.bean.BabyGrowth;
import com.brirenix.common.RescodeType;
import com.brirenix.db.BabyGrowthTable;
import com.brirenix.net.RequestUtil;
import com.brirenix.util.DateUtil;
import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class HeightPopupWindow extends PopupWindow {
	/**
	 * context
	 */
	private Activity context = null;
	/**
	 * LayoutInflater
	 */
	LayoutInflater inflater = null;
	private View mMenuView;
	private TextView babyTitleTV;
	private TextView currentDateTV;
	private TextView cmTagTV;
	private TextView kgTagTV;
	private RequestUtil requestUtil;
	/**
	 * This is a prefill value, and the string "0" counts as no value, which leaves the field
	 * empty.
	 */
	private String initHeight;
	private String initWeight;
	private EditText weightET;
	private EditText heightET;
	private Button submitBtn;
	/**
	 * This is the record date in epoch milliseconds, formatted as yyyy-MM-dd for the history
	 * lookup, the date label and the submitted record.
	 */
	private long dateMillis;
	/**
	 * Created in the constructor, so it posts to the looper of the building thread; build the
	 * popup on the main thread so the posted UI work runs there.
	 */
	private Handler handler;
	private LinearLayout heightLL;
	private LinearLayout weightLL;
	private ImageView bigHeadIV;
	private View topDummyView;
	public HeightPopupWindow(Activity contextA, long dateMilli,String initH, String initW) {
		super();
		this.context = contextA;
		handler = new Handler();
		requestUtil = new RequestUtil();
		dateMillis = dateMilli;
		initHeight = initH;
		initWeight = initW;
		inflater = (LayoutInflater) this.context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.height_weight_popup, null);
		
		// getView must run first, because setView reads every field that getView assigns.
		getView();
		setView();
		
		setContentView(mMenuView);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		setFocusable(true);
		setAnimationStyle(R.style.AppBaseTheme);
		ColorDrawable dw = new ColorDrawable();
		setBackgroundDrawable(dw);
	}
	
	/**
	 * The history block picks one of three displays: nothing when there is no usable record, two
	 * lines when both stored values are set, or one line when only one is set.
	 */
	private void setView(){
		babyTitleTV.setText(MyApplication.getBabyName()+"身高体重记录");
		SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
		// DateFormat.format accepts a Number as epoch milliseconds, so the long is formatted
		// directly in the default time zone.
		String date = dateFmt.format(dateMillis);
		BabyGrowth bg = BabyGrowthTable.getLastTimeBabyGrowth(MyApplication.getBabyId(), date);
		if (bg != null){ 
			String historyHeight = StringUtil.FormatAsDecimal(bg.height,2);
			String historyWeight = StringUtil.FormatAsDecimal(bg.weight,2);
			boolean invalidHeight = StringUtil.equal(historyHeight, "0");
			boolean invalidWeight = StringUtil.equal(historyWeight, "0");
			if (invalidHeight && invalidWeight){
				firstShowGrowth();
			}else{
				((TextView)mMenuView.findViewById(R.id.first_record_tv)).setVisibility(View.INVISIBLE);
				((TextView)mMenuView.findViewById(R.id.record_date_tv)).setText(calcDateDistance(bg.date, date, dateFmt));
			}
			// Example: a stored height with weight "0" makes invalidWeight true, so the single
			// line shows the height followed by " cm". When both are "0" this branch still writes
			// the single line, but firstShowGrowth has already hidden it.
			if (invalidHeight || invalidWeight){
				((TextView)mMenuView.findViewById(R.id.record_height_tv)).setVisibility(View.INVISIBLE);
				((TextView)mMenuView.findViewById(R.id.record_weight_tv)).setVisibility(View.INVISIBLE);
				((TextView)mMenuView.findViewById(R.id.record_single_tv)).setText(invalidWeight?historyHeight+" cm":historyWeight+" kg");
			}else{
				((TextView)mMenuView.findViewById(R.id.record_height_tv)).setText(historyHeight+" cm");
				((TextView)mMenuView.findViewById(R.id.record_weight_tv)).setText(historyWeight+" kg");
				((TextView)mMenuView.findViewById(R.id.record_single_tv)).setVisibility(View.INVISIBLE);
			}
		}else{
			firstShowGrowth();
		}
		
		
		
		// The fixed offsets depend on the yyyy-MM-dd pattern: the year is at 0-4, the month at 5-7
		// and the day at 8-10.
		String year = date.substring(0, 4);
		String monthOfYear = date.substring(5, 7);
		String dayOfMonth = date.substring(8, 10);
		currentDateTV.setText("今天是"+year+"年"+monthOfYear+"月"+dayOfMonth+"日");
		
		BabyAge currentBabyAge = DateUtil.getCurrentBabyAge(dateMillis);
		// Dates before birth get a fixed label instead of the string from getDayString2.
		if (currentBabyAge.beforeBirth()){
			((TextView)mMenuView.findViewById(R.id.baby_age_tv)).setText("出生前");
		}else{
			((TextView)mMenuView.findViewById(R.id.baby_age_tv)).setText(currentBabyAge.getDayString2());
		}
		// Both unit tags start hidden and appear only beside a non-empty prefill that is not "0",
		// or once the user types.
		cmTagTV.setVisibility(View.INVISIBLE);
		kgTagTV.setVisibility(View.INVISIBLE);
		if (!StringUtil.equal(initHeight,"0")){
			heightET.setText(initHeight);
			cmTagTV.setVisibility(StringUtil.isEmpty(initHeight)?View.INVISIBLE:View.VISIBLE);
		}else{
			cmTagTV.setVisibility(View.INVISIBLE);
		}
		// A tap anywhere in the row asks the input method to show the keyboard for the height
		// field.
		heightLL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager inputManager = (InputMethodManager) heightET.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        inputManager.showSoftInput(heightET, 0); 
			}
		});
		// The tag follows the field length: it appears at the first character and hides again when
		// the field is cleared.
		heightET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				cmTagTV.setVisibility(s.length()>0?View.VISIBLE:View.INVISIBLE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		if (!StringUtil.equal(initWeight,"0")){
			weightET.setText(initWeight);
			kgTagTV.setVisibility(StringUtil.isEmpty(initWeight)?View.INVISIBLE:View.VISIBLE);
		}else{
			kgTagTV.setVisibility(View.INVISIBLE);
		}
		weightLL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				InputMethodManager inputManager = (InputMethodManager) weightET.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		        inputManager.showSoftInput(weightET, 0); 
			}
		});
		weightET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				kgTagTV.setVisibility(s.length()>0?View.VISIBLE:View.INVISIBLE);
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		submitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String strHeight = heightET.getText().toString();
				String strWeight = weightET.getText().toString();
				final String heightStr = ValidateBabyGrowth(strHeight);
				final String weightStr = ValidateBabyGrowth(strWeight);
				// Submission is rejected only when both values are invalid. With one valid value
				// the other is sent as 0; for example, height "80" with an empty weight sends 80
				// and 0.
				if (StringUtil.equal(heightStr, "0") && StringUtil.equal(weightStr, "0")){
					Toast.makeText(context, "身高体重输入不正确", Toast.LENGTH_SHORT).show();
				}else{
					// The request runs on a new thread, and every UI change afterwards goes back
					// through handler.
					new Thread(new Runnable() {
						@Override
						public void run() {
							
							// A fresh SimpleDateFormat is built here because that class is not
							// thread-safe and this code runs off the main thread.
							SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
							String date = dateFmt.format(new Date(dateMillis));
							float height = 0;
							// An empty string leaves the value at 0, and "0" also parses to 0, so
							// an omitted measurement is sent as 0.
							if (!StringUtil.isEmpty(heightStr)){
								height = Float.parseFloat(heightStr);
							}
							float weight = 0;
							if (!StringUtil.isEmpty(weightStr)){
								weight = Float.parseFloat(weightStr);
							}
							final int rescode = requestUtil.updateGrowth(MyApplication.getBabyId(), date, height, weight);
							// Only a SUCCESS code writes the record to BabyGrowthTable, so the
							// local copy changes only after the request was accepted.
							if (rescode == RescodeType.SUCCESS){
								BabyGrowthTable.updateBabyGrowth(new BabyGrowth(MyApplication.getBabyId(), date, height, weight, MyApplication.getLoginUserId(), System.currentTimeMillis()));
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										((CreateDiaryActivity)context).toastString("提交成功");
										((CreateDiaryActivity)context).setHeightWeightTV(heightStr, weightStr);
										// The keyboard is hidden through the content view's window
										// token before the popup goes away.
										InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
										imm.hideSoftInputFromWindow(mMenuView.getWindowToken(), 0);
										// The broadcast carries update_weight_height set to true,
										// telling receivers of this action that growth values
										// changed.
										Intent intent = new Intent("com.ralmeza.brirenix.refresh" + ".action_create_new_diary");
										intent.putExtra("update_weight_height", true);
										context.sendBroadcast(intent);
										dismiss();
										
									}
								});
							}else{
								// On any other code the popup shows the code and still dismisses,
								// so the entered values are discarded.
								handler.post(new Runnable() {
									
									@Override
									public void run() {
										((CreateDiaryActivity)context).toastString("提交失败，错误码："+rescode);
										dismiss();
									}
								});
								
							}
						}
					}).start();
				}
			}
		});
		
		((RelativeLayout)mMenuView.findViewById(R.id.popup_layout)).setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// A down or move touch on the popup background hides the keyboard for both fields.
				if (event.getAction() == MotionEvent.ACTION_MOVE ||
						event.getAction() == MotionEvent.ACTION_DOWN){
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);    
					imm.hideSoftInputFromWindow(heightET.getWindowToken(), 0);
					imm.hideSoftInputFromWindow(weightET.getWindowToken(), 0);
				}
				// Returning true consumes every touch that reaches this listener, so the layout's
				// own touch handling never sees it.
				return true;
			}
		});
	}
	
	/**
	 * Each cast must match the view type the layout declares for that id, or a ClassCastException
	 * is thrown.
	 */
	private void getView(){
		babyTitleTV = (TextView)mMenuView.findViewById(R.id.baby_title_tv);
		currentDateTV = (TextView)mMenuView.findViewById(R.id.current_date_tv);
		cmTagTV = (TextView)mMenuView.findViewById(R.id.cm_tv);
		kgTagTV = (TextView)mMenuView.findViewById(R.id.kg_tv);
		weightET = (EditText)mMenuView.findViewById(R.id.baby_weight_tv);
		heightET = (EditText)mMenuView.findViewById(R.id.baby_height_tv);
		submitBtn = (Button)mMenuView.findViewById(R.id.submit_height_weight_btn);
		heightLL = (LinearLayout)mMenuView.findViewById(R.id.baby_height_ll);
		weightLL = (LinearLayout)mMenuView.findViewById(R.id.baby_weight_ll);
		bigHeadIV = (ImageView)mMenuView.findViewById(R.id.big_head_iv);
		topDummyView = mMenuView.findViewById(R.id.top_dummy_view);
	}
	
	 /**
	  * Counts whole days from startDate to endDate and turns the count into a label. A count of 0
	  * gives the fixed today text, and a start two days earlier gives "2" plus the suffix. A start
	  * after the end gives an empty string, and so does unparsable input, because the catch keeps
	  * s at "".
	  */
	 public String calcDateDistance(String startDate,String endDate,SimpleDateFormat dateFmt) {  
		  Calendar cal =Calendar.getInstance();  
		  String s = "";
		try {  
		  cal.setTime(dateFmt.parse(startDate));  
		  long time1 = cal.getTimeInMillis();                   
		  cal.setTime(dateFmt.parse(endDate));  
		  long time2 = cal.getTimeInMillis();         
		  // 1000 * 3600 * 24 = 86,400,000 ms per day, which fits in an int. The quotient
		  // is rounded, so a 23- or 25-hour day across a daylight saving change counts as one.
		  long between_days = Math.round((time2 - time1) / (1000.0 * 3600 * 24));  
		  if (between_days < 0){
			  s="";
		  }else if(between_days == 0){  
		      s = "今天";  
		  }else{
		      s = String.valueOf(between_days) + "天前";   
		  }			
		} catch (ParseException e) {}  
		return s;
	 }

	/**
	 * Hides the four history labels when there is no usable record. first_record_tv keeps its
	 * layout visibility, because only setView's other branch hides it.
	 */
	private void firstShowGrowth() {
		((TextView)mMenuView.findViewById(R.id.record_date_tv)).setVisibility(View.INVISIBLE);
		((TextView)mMenuView.findViewById(R.id.record_height_tv)).setVisibility(View.INVISIBLE);
		((TextView)mMenuView.findViewById(R.id.record_weight_tv)).setVisibility(View.INVISIBLE);	
		((TextView)mMenuView.findViewById(R.id.record_single_tv)).setVisibility(View.INVISIBLE);	
	}
	
	/**
	 * 判断宝宝身高体重的值是否合法，合法时返回保留两位小数的值，否则返回"0"
	 * @param height
	 */
	private String ValidateBabyGrowth(String height){
		// Double.valueOf throws on null or unparsable text, and the catch leaves 0.0. So "abc", ""
		// and "-3" all return "0", and "NaN" also fails the greater-than-zero test.
		double heightDouble=0.0;
		try{ 
			heightDouble=Double.valueOf(height); 
		}catch(Exception ex){} 
		return heightDouble > 0 ? StringUtil.FormatAsDecimal(heightDouble, 2): "0";
	}
	
	
	/**
	 * 生成收缩动画
	 * @param isSmallSize  是否收缩，否则按相反比例放大
	 */
	public void useShrinkMode(boolean isSmallSize){
		// Shrinking divides each top margin by 5, and expanding divides by 0.2, which is the same
		// as multiplying by 5. A margin of 50 goes to 10 and back to 50. Integer truncation breaks
		// the round trip for some values: 7 becomes 1 and then 5. Two shrinks in a row compound,
		// so 50 becomes 10 and then 2.
		float shrinkRate = 5.0f;
		if (!isSmallSize){
			shrinkRate = 1/shrinkRate;
		}
		AnimatorSet animator = new AnimatorSet();
		animator.playTogether(
				createShrinkAnimator(babyTitleTV, shrinkRate),
				createShrinkAnimator(currentDateTV, shrinkRate),
				createShrinkAnimator(cmTagTV, shrinkRate),
				createShrinkAnimator(kgTagTV, shrinkRate),
				createShrinkAnimator(submitBtn, shrinkRate),
				createShrinkAnimator(heightLL, shrinkRate),
				createShrinkAnimator(weightLL, shrinkRate)
				);
		animator.setDuration(100);
		animator.start();
	}
	
	/**
	 * 对现有的View的topMargin做收缩动画
	 * @param view
	 * @param shrinkRate
	 * @return
	 */
	private ValueAnimator createShrinkAnimator(final View view, final float shrinkRate){
		// The cast requires the view's layout params to be MarginLayoutParams. The start value is
		// the margin when the animator is created, not when it starts.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		ValueAnimator valueAnime = ValueAnimator.ofInt(params.topMargin, (int)(params.topMargin/shrinkRate));
		valueAnime.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				int currentValue = (Integer) animation.getAnimatedValue();
				ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();  
				marginLayoutParams.topMargin = currentValue;
				// Setting the params again on each frame makes the changed margin take effect
				// through a new layout pass.
				view.setLayoutParams(marginLayoutParams);
			}
		});
		return valueAnime;
	}
	
	/**
	 * View放大缩小动画
	 * @param view
	 * @param puffRate
	 * @return
	 */
	private ValueAnimator createPuffAnimation(final View view, final float puffRate){
		ObjectAnimator anime;
		if (puffRate > 1){
			anime = ObjectAnimator.ofFloat(view, "puffValue", 1.0f, 1/puffRate);
		}else{
			anime = ObjectAnimator.ofFloat(view, "puffValue", puffRate, 1.0f);
		}
		anime.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			public void onAnimationUpdate(ValueAnimator animation) {
				float puffValue = (Float) animation.getAnimatedValue();
				view.setScaleX(puffValue);
				view.setScaleY(puffValue);
			}
		});
		return anime;
	}
	
}
