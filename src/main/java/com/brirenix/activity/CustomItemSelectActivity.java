/*
 * Generic single-choice picker. The caller passes strings under ItemStringList and the current
 * index under SelectedItemIndex. The list is sized to show every row, and tapping a row returns
 * its position under SelectedItemIndex with RESULT_OK, then closes. The back row closes without
 * setting a result.
 */
package com.brirenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brirenix.BaseActivity;
import com.brirenix.adapter.SelectItemAdapter;
import com.ralmeza.brirenix.R;

import java.util.List;

public class CustomItemSelectActivity extends BaseActivity {

    /**
     * These keys are shared with callers for both the incoming extras and the returned result.
     */
    public static final String SelectedItemIndex = "selectedItemIndex";
    public static final String ItemStringList = "itemStringList";
    
    private LinearLayout backLl;
    private ListView selectItemsLv;

    private int mSelectedItem = 0;
    private List<String> itemList;
    SelectItemAdapter selectItemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = this.getIntent();
        // Read before getViews, which builds the adapter from them. The caller must supply
        // ItemStringList, because getViews calls itemList.size().
        mSelectedItem = intent.getIntExtra(SelectedItemIndex, 0);
        itemList = intent.getStringArrayListExtra(ItemStringList);
        setContentView(R.layout.activity_custom_item_select);
        getViews();
        setViews();
    }

    @Override
    protected void getViews() {
        backLl = (LinearLayout) this.findViewById(R.id.back_ll);

        selectItemsLv = (ListView) findViewById(R.id.relation_info);
        
        // 150 px is used if the dimension lookup throws.
        int peritem = 150;
        try {
            peritem = this.getResources().getDimensionPixelOffset(R.dimen.relative_item_height);
        } catch (Exception e) {
        }
        
        // 设置listview
        selectItemAdapter = new SelectItemAdapter(this, itemList, mSelectedItem);
        selectItemsLv.setAdapter(selectItemAdapter);
        ViewGroup.LayoutParams param = selectItemsLv.getLayoutParams();
        // Each row gets peritem plus 1 px; for example, 4 rows at 150 px give a list height of 4 ×
        // 151 = 604 px.
        param.height = itemList.size() * (peritem + 1);
        selectItemsLv.setLayoutParams(param);
        selectItemsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                mSelectedItem = position;
                // The adapter's highlight is updated before finishing, so the chosen row is marked
                // during the close.
                selectItemAdapter.mSelectedItemIndex = mSelectedItem;
                selectItemAdapter.notifyDataSetChanged();

                Intent intent = new Intent();
                intent.putExtra(SelectedItemIndex, mSelectedItem);
                // The index returned is the tapped position in itemList.
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        this.backLl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing without setResult leaves the caller with RESULT_CANCELED.
                CustomItemSelectActivity.this.finish();
            }
        });

    }

    @Override
    protected void setViews() {
    }

}
