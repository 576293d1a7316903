/*
 * A picker overlay for face pendants: tapping pendantView swaps it for the horizontal pendant list
 * in controllerRL, and choosing an item, tapping the forbidden icon or touching bottomView swaps
 * back. A pick that is already loaded becomes currentPendant at once; otherwise a single
 * PendantDownThread downloads it in the background. When the thread ends, downSuccess makes the
 * item current only if it is still neareastPendant, the latest pick. The UI thread and the
 * download thread share currentPendant, neareastPendant and pendantDownThread.
 */
package com.brirenix.media.cool.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brirenix.media.cool.adapter.CoolPendantAdapter;
import com.brirenix.media.cool.bean.PendantItem;
import com.brirenix.media.cool.interfaces.OnCoolPendantChooseListener;
import com.brirenix.media.cool.module.CoolPendantFactory;
import com.brirenix.util.StringUtil;
import com.brirenix.util.ToastUtil;
import com.ralmeza.brirenix.R;

public class CoolPendantController extends RelativeLayout implements OnClickListener {
    private ImageView pendantView;
    private ImageView forbiddenView;
    private RelativeLayout controllerRL;
    private RecyclerView recyclerView;
    private View bottomView;
    /**
     * Built from CoolPendantFactory.getPendantList() in init; setCurrentPendant(String) also uses
     * it to look items up by type.
     */
    private CoolPendantAdapter adapter;
    
    /**
     * 当前的挂件
     */
    private PendantItem currentPendant;
    
    /**
     * 用来记录最新点击的挂件信息，正在下载的或差一个没有下载完成的
     */
    private PendantItem neareastPendant;
    
    /**
     * Told of every pick: the clicked item even before it is downloaded, currentPendant on a
     * bottomView touch, and null when the forbidden icon is tapped.
     */
    private OnCoolPendantChooseListener onCoolPendantChooseListener;
    
    /**
     * 挂件菜单显示时的回调
     */
    private OnCoolPendantMenuShowListener onCoolPendantMenuShowListener;

    public CoolPendantController(Context context) {
        super(context);
        init();
    }
    
    public CoolPendantController(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CoolPendantController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    public void setOnCoolPendantMenuShowListener(OnCoolPendantMenuShowListener onCoolPendantMenuShowListener) {
        this.onCoolPendantMenuShowListener = onCoolPendantMenuShowListener;
    }
    
    private void init(){
        View view = View.inflate(getContext(), R.layout.cool_pendant_controller, null);
        pendantView = (ImageView) view.findViewById(R.id.pendant_view);
        forbiddenView = (ImageView) view.findViewById(R.id.cool_pendant_fobidden);
        controllerRL = (RelativeLayout) view.findViewById(R.id.pendant_controller_rl);
        bottomView = view.findViewById(R.id.bottomView);
        recyclerView = (RecyclerView) view.findViewById(R.id.cool_pendant_recyclerview);
        
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        adapter = new CoolPendantAdapter(getContext(), CoolPendantFactory.getPendantList());
        adapter.setCallback(new CoolPendantAdapter.OnCoolPendantSelectListener() {
            
            @Override
            public void onSelectCoolPendant(PendantItem pendant) {
                pendantView.setVisibility(View.VISIBLE);
                controllerRL.setVisibility(View.GONE);
                // Recorded before any download starts, so downSuccess can later tell whether a
                // finished download is still the item the user wants.
                neareastPendant = pendant;
                if (pendant.loadSuccess()) {
                    currentPendant = pendant;
                }else {
                    // Only one download runs at a time. A second unloaded pick gets a toast and is
                    // not downloaded, but it has already replaced neareastPendant, so the running
                    // download's item will not become current when it ends.
                    if(pendantDownThread != null){
                        ToastUtil.shortToast("请等待上一个挂件下载完成后下载该挂件");
                    }else{
                        ToastUtil.shortToast("开始下载挂件资源");
                        pendantDownThread = new PendantDownThread(pendant);
                        pendantDownThread.start();
                    }
                }
                // The listener gets the pick whether or not it loaded, so it can receive an item
                // that is not (yet) currentPendant.
                if(onCoolPendantChooseListener != null){
                    onCoolPendantChooseListener.onSelectCoolPendant(pendant);
                }
            }
        });
        recyclerView.setAdapter(adapter);
        addView(view, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        pendantView.setOnClickListener(this);
        forbiddenView.setOnClickListener(this);
        // Any touch on bottomView closes the menu and re-sends currentPendant; returning false
        // leaves the event unconsumed.
        bottomView.setOnTouchListener(new OnTouchListener() {
            
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                pendantView.setVisibility(View.VISIBLE);
                controllerRL.setVisibility(View.GONE);
                if(onCoolPendantChooseListener != null){
                    onCoolPendantChooseListener.onSelectCoolPendant(currentPendant);
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pendant_view:
                pendantView.setVisibility(View.GONE);
                controllerRL.setVisibility(View.VISIBLE);
                if(onCoolPendantMenuShowListener != null){
                    onCoolPendantMenuShowListener.onPendantMenuShow();
                }
                break;
            case R.id.cool_pendant_fobidden:
                pendantView.setVisibility(View.VISIBLE);
                controllerRL.setVisibility(View.GONE);
                // Clearing neareastPendant too means a download still running will not make its
                // item current when it finishes.
                currentPendant = null;
                neareastPendant = null;
                if(onCoolPendantChooseListener != null){
                    onCoolPendantChooseListener.onSelectCoolPendant(null);
                }
                break;
            default:
                break;
        }
    }

    public void setOnCoolPendantChooseListener(OnCoolPendantChooseListener onCoolPendantChooseListener) {
        this.onCoolPendantChooseListener = onCoolPendantChooseListener;
    }
    
    /**
     * Only restores visibility; unlike the other close paths it notifies no listener.
     */
    public void hideMenu(){
        pendantView.setVisibility(View.VISIBLE);
        controllerRL.setVisibility(View.GONE);
    }

    public PendantItem getCurrentPendant() {
        return currentPendant;
    }

    public void setCurrentPendant(PendantItem currentPendant) {
        // Keeping neareastPendant in step stops an older download that finishes later from
        // replacing this choice.
        this.currentPendant = currentPendant;
        neareastPendant = currentPendant;
    }
    
    public void setCurrentPendant(String type) {
        // An empty type, or a type the adapter has no item for, leaves both fields unchanged.
        if(StringUtil.isEmpty(type)){
            return;
        }
        if(adapter != null){
            PendantItem item = adapter.getPendantItem(type);
            if(item != null){
                setCurrentPendant(item);
            }
        }
    }
    
    private void downSuccess(PendantItem pendantItem){
        // This runs on the download thread, from a finally block, so it runs even when downSource
        // throws. A failed item still becomes current if it is the latest pick. An item the user
        // has since replaced by a newer pick does not.
        if(neareastPendant == pendantItem){
            setCurrentPendant(pendantItem);
        }
    }
    
    /**
     * Non-null while a download runs. It is set on the UI thread in onSelectCoolPendant and
     * cleared on the download thread in run's finally block.
     */
    private PendantDownThread pendantDownThread;
    class PendantDownThread extends Thread{
        private PendantItem pendantItem;
        
        public PendantDownThread(PendantItem pendantItem) {
            super();
            this.pendantItem = pendantItem;
        }
        
        @Override
        public void run() {
            super.run();
            try {
                // An item that loaded in the meantime is not downloaded again, but downSuccess
                // still runs.
                if(!pendantItem.loadSuccess()){
                    pendantItem.downSource();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }finally{
                downSuccess(pendantItem);
                // Cleared only after downSuccess, so a new download can start only after the
                // previous result has been applied.
                pendantDownThread = null;
            }
        }
    }
    
    public interface OnCoolPendantMenuShowListener{
        public void onPendantMenuShow();
    }
}
