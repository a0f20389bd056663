/*
 * Builds the plan list from five parallel string-array resources, taking entry i of each array for
 * plan i, and shows it in a ListView. A tap only moves the adapter's selection to that row.
 */
package com.belsano.jiamima.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belsano.jiamima.R;
import com.belsano.jiamima.adapter.VipBuyListAdapter;
import com.belsano.jiamima.data.VipBuyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * VIP 套餐列表，点击选中一个套餐。支付不在这里。
 */
public class VIPCenterFragmentActivty extends BaseActivityForPrivacy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip_center);
        toolbar_title.setText(R.string.vip_center);

        String[] titles = getResources().getStringArray(R.array.vip_titles);
        String[] sales = getResources().getStringArray(R.array.vip_sales);
        String[] prices = getResources().getStringArray(R.array.vip_prices);
        String[] visions = getResources().getStringArray(R.array.vip_visions);
        String[] summaries = getResources().getStringArray(R.array.vip_summaries);
        List<VipBuyInfo> plans = new ArrayList<>();
        // The titles array sets the count. The other four arrays need at least as many entries, or
        // the lookup throws ArrayIndexOutOfBoundsException; extra entries in them are ignored.
        for (int i = 0; i < titles.length; i++) {
            plans.add(new VipBuyInfo(titles[i], sales[i], prices[i], visions[i], summaries[i]));
        }

        // Declared final so the click listener reaches this same adapter instance.
        final VipBuyListAdapter vipAdapter = new VipBuyListAdapter(mContext, plans);
        ListView listView = (ListView) findViewById(R.id.lv_vip);
        listView.setAdapter(vipAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                vipAdapter.setSelectedPosition(position);
            }
        });
    }
}
