/*
 * A canvas view that draws face-tracked pendants and effect items, and ends each onDraw with
 * invalidate so it redraws continuously. Face rects arriving through setCoolPendant are smoothed
 * against the previous frame's rect and scaled from screen to view coordinates. Face pendants are
 * drawn only while the last face update is under 500 ms old. Type 1 pendants marked alwaysShow are
 * drawn on every frame with an empty rect, and the effect items are drawn last, on top.
 */
package com.brirenix.media.cool.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.brirenix.media.cool.CoolItem;
import com.brirenix.media.cool.bean.CoolPendant;
import com.brirenix.media.cool.bean.PendantItem;

import java.util.ArrayList;
import java.util.List;

public class CoolView extends View {
    private List<CoolItem> coolItemList;
    /**
     * Public so that CoolSelectView can size the effect items it builds to this view.
     */
    public int width, height;
    private Rect screenRect;
    private Rect faceRect;
    private PendantItem pendantItem;
    /**
     * Comes from pendantItem.getCoolPendants(); null when no pendant item is set.
     */
    private ArrayList<CoolPendant> coolPendantList;
    /**
     * onDraw stops drawing face pendants once 500 ms pass without a new face rect.
     */
    private long lastFaceTime = 0;
    /**
     * The smoothed face rect from the previous frame. It is reset to null whenever face pendants
     * are not drawn, so the next face starts unsmoothed.
     */
    private Rect lastRect;

    public CoolView(Context context) {
        super(context);
        init();
    }

    public CoolView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CoolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {

    }
    
    /**
     * Reloads pendants only when the item itself changes; it leaves the face rect and its time
     * alone.
     */
    public void setCoolPendant(PendantItem pendantItem){
        if(this.pendantItem != pendantItem){
            this.pendantItem = pendantItem;
            if(pendantItem == null){
                coolPendantList = null;
            }else {
                coolPendantList = pendantItem.getCoolPendants();
            }
        }
    }

    /**
     * The pendant list is reloaded when the item changes, or while it lacks pendants that were
     * still downloading when it was loaded. The face rect and the time it arrived are stored for
     * onDraw.
     */
    public void setCoolPendant(Rect screenRect, Rect faceRect, PendantItem pendantItem) {
        if(this.pendantItem != pendantItem || (coolPendantList != null && coolPendantList.size() < pendantItem.pendants.size())){
            this.pendantItem = pendantItem;
            if(pendantItem == null){
                coolPendantList = null;
            }else {
                coolPendantList = pendantItem.getCoolPendants();
            }
        }
        if(faceRect == null || faceRect == null){
            return;
        }
        this.faceRect = faceRect;
        this.screenRect = screenRect;
        this.lastFaceTime = System.currentTimeMillis();
    }

    public void setCoolItemList(List<CoolItem> coolItemList) {
        this.coolItemList = coolItemList;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // One timestamp is shared by every pendant and item drawn in this frame.
        long time = System.currentTimeMillis();
        final int viewWidth = width;
        final int viewHeight = height;
        
        if(screenRect != null && faceRect != null && coolPendantList != null && coolPendantList.size() > 0 && time - lastFaceTime < 500){
            int centerX = faceRect.centerX();
            int centerY = faceRect.centerY();
            int w = faceRect.width();
            int h = faceRect.height();
            int  appZoomAmount = 8;//这个值越大，表明之前的人脸位置占比越大，反之越小
            int jitterRadius = 5;//抖动半径限制值，单位像素，位移小于该值时才做平滑
            // If the centre moved under 5 px on both axes, the new rect is blended 8 parts old to
            // 1 part new. For example, a last centerX of 100 and a new one of 104 give (800 + 104)
            // / 9 = 100 in integer math; larger moves snap to the new rect.
            if(lastRect == null){
                lastRect = new Rect(faceRect);
            }else if(Math.abs(centerX - lastRect.centerX()) < jitterRadius && 
                    Math.abs(centerY - lastRect.centerY()) < jitterRadius){
                centerX = (lastRect.centerX() * appZoomAmount + centerX) / (appZoomAmount + 1);
                centerY = (lastRect.centerY() * appZoomAmount + centerY) / (appZoomAmount + 1);
                w = (lastRect.width() * appZoomAmount + w) / (appZoomAmount + 1);
                h = (lastRect.height() * appZoomAmount + h) / (appZoomAmount + 1);
                lastRect.set(centerX - w / 2, centerY - h / 2, w / 2 + centerX, h / 2 + centerY);
            }else{
                lastRect.set(faceRect);
            }
            // Scales from screen to view coordinates; for example, with a screen width of 1080, a
            // view width of 540 and left at 200, left becomes 100.
            final int left = lastRect.left * viewWidth / screenRect.width();
            final int top = lastRect.top * viewHeight / screenRect.height();
            final int right = lastRect.right * viewWidth / screenRect.width();
            final int bottom = lastRect.bottom * viewHeight / screenRect.height();
            for (int i = 0; i < coolPendantList.size(); i++) {
                CoolPendant cp = coolPendantList.get(i);
                // These are skipped here because the loop below draws them whether or not a face
                // is present.
                if(cp.type == 1 && cp.alwaysShow){
                    continue;
                }
                cp.drawPendant(canvas, new Rect(left, top, right, bottom), time);
            }
        }else {
            lastRect = null;
        }
        
        if(coolPendantList != null){
            for (int i = 0; i < coolPendantList.size(); i++) {
                CoolPendant cp = coolPendantList.get(i);
                if(cp.type == 1 && cp.alwaysShow){
                    cp.drawPendant(canvas, new Rect(), time);
                }
            }
        }
        
        if (coolItemList != null) {
            for (int i = 0; i < coolItemList.size(); i++) {
                CoolItem item = coolItemList.get(i);
                item.draw(canvas, viewWidth, time, getContext());
            }
        }
        // Requests the next frame, so pendants and items keep drawing with fresh timestamps.
        invalidate();
    }
}
