/*
 * Shows the list from CountryCode.getCountryCodeList and returns the tapped entry's country_code
 * to the caller under the "country_code" extra with RESULT_OK. Leaving through the back row sets
 * no result, so the caller receives RESULT_CANCELED.
 */
package com.brirenix.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brirenix.BaseActivity;
import com.brirenix.adapter.CountryCodeAdapter;
import com.brirenix.bean.CountryCode;
import com.ralmeza.brirenix.R;

import java.util.List;

public class CountryAreaNumSelectActivity extends BaseActivity {

    private ListView listView;
    private LinearLayout backLinearLayout;
    
    /**
     * Kept as a field so the click listener maps a position into the same list the adapter
     * displays.
     */
    private List<CountryCode> codeList ; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_code_select);
        getViews();
        setViews();
        initData();
    }

    @Override
    protected void getViews() {
        backLinearLayout = (LinearLayout) findViewById(R.id.back_ll);
        listView = (ListView) findViewById(R.id.listview);
    }

    @Override
    protected void setViews() {
        backLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    
    private void initData(){
        codeList = CountryCode.getCountryCodeList();
        listView.setAdapter(new CountryCodeAdapter(this, codeList));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // position indexes codeList directly, which holds as long as the ListView has no
                // header views.
                intent.putExtra("country_code", codeList.get(position).country_code);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

}
