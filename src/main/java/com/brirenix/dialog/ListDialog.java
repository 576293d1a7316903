/*
 * Shows a dialog with an optional title and one tappable row per item string. Builder.create
 * inflates a row for each item and attaches a listener that runs the Runnable at the same index,
 * if there is one, and then dismisses. show_state records whether show() has been called since the
 * last dismiss.
 */
package com.brirenix.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brirenix.util.StringUtil;
import com.ralmeza.brirenix.R;

public class ListDialog extends Dialog{
    public static final int Dialog_UnShow=0;
    public static final int Dialog_Showing=1;
    private int show_state=Dialog_UnShow;
    
    public ListDialog(Context context, int theme) {
        super(context, theme);
    }
    
    public ListDialog(Context context) {
        super(context);
    }
    
    @Override
    public void show() {
        this.show_state = Dialog_Showing;
        super.show();
    }
    
    @Override
    public void dismiss() {
        this.show_state = Dialog_UnShow;
        super.dismiss();
    }
    
    public int getDialogState() {
        return this.show_state;
    }
    
    public static class Builder {
        private Context context;
        /**
         * This defaults to false, so unless setCancelable(true) is called the dialog cannot be
         * dismissed with the back key.
         */
        private boolean cancelable = false;
        
        private String title;
        private String[] items;
        private Runnable[] callbacks;
        
        public Builder(Context context) {
            this.context = context;
        }
        
        /**
         * Replaces the Context that create() uses for inflating views and building the dialog.
         */
        public void setContext(Context context) {
            this.context = context;
        }
        
        public void setTitle(String title) {
            this.title = title;
        }
        
        public void setItems(String[] items) {
            this.items = items;
        }
        
        public void setCallbacks(Runnable[] callbacks) {
            this.callbacks = callbacks;
        }
        
        public void setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
        }
        
        public ListDialog create() {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final ListDialog dialog = new ListDialog(context, R.style.Dialog);
            View view = inflater.inflate(R.layout.dialog_list, null);
            
            final LinearLayout contnetLL = (LinearLayout) view.findViewById(R.id.content_ll);
            LinearLayout titleLL = (LinearLayout) view.findViewById(R.id.title_ll);
            // When the title is null or empty, the whole title block is hidden rather than shown
            // empty.
            if (StringUtil.isEmpty(title)) {
                titleLL.setVisibility(View.GONE);
            } else {
                TextView titleTV = (TextView) view.findViewById(R.id.title_tv);
                titleTV.setText(title);
            }
            
            // items must be non-null here. An empty array produces a dialog with no rows.
            for(int i = 0; i < items.length; ++i){
                View item = inflater.inflate(R.layout.dialog_list_item, null);
                TextView itemContentTV = (TextView) item.findViewById(R.id.content_tv);
                itemContentTV.setText(items[i]);
                // The index is copied into a final local so that each listener keeps its own row
                // number.
                final int index = i;
                itemContentTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Rows beyond the callbacks array, or rows with a null entry, only
                        // dismiss. For example, with 3 items and 2 callbacks, tapping the third
                        // row runs nothing.
                        if (callbacks.length > index && callbacks[index] != null ) {
                            callbacks[index].run();
                        }
                        dialog.dismiss();
                    }
                });
                // The last row's divider is hidden so that no separator is drawn below the final
                // item.
                if (i == items.length - 1) {
                    item.findViewById(R.id.line_v).setVisibility(View.GONE);
                }
                contnetLL.addView(item);
            }
            
            dialog.setContentView(view);
            dialog.setCancelable(cancelable);
            return dialog;            
        }
    }
}
