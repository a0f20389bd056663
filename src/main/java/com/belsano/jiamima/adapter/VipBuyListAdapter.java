/*
 * Binds membership purchase options to rows and marks one chosen row. The chosen row gets a fixed
 * checked background and fixed press color. Other rows get a selector background and color state
 * lists, so they still react to touch. setSelectedPosition stores the choice and rebinds the list.
 * Optional version and summary texts are hidden when empty.
 */
package com.belsano.jiamima.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsano.jiamima.R;
import com.belsano.jiamima.adapter.base.BaseListAdapter;
import com.belsano.jiamima.adapter.base.ViewHelper;
import com.belsano.jiamima.data.VipBuyInfo;

import java.util.List;

public class VipBuyListAdapter extends BaseListAdapter<VipBuyInfo> {
    /**
     * -1 matches no position, so no row is marked until setSelectedPosition is called.
     */
    private int selectedPosition = -1;

    public VipBuyListAdapter(Context context, List<VipBuyInfo> list) {
        super(context, list);
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_vip_center, null);
        }
        LinearLayout ll_vip_panel = ViewHelper.findView(convertView, R.id.ll_vip_panel);
        TextView tv_vip_vision = ViewHelper.findView(convertView, R.id.tv_vip_vision);
        TextView tv_vip_summary = ViewHelper.findView(convertView, R.id.tv_vip_summary);
        TextView tv_vip_title = ViewHelper.findView(convertView, R.id.tv_vip_title);
        TextView tv_vip_sale = ViewHelper.findView(convertView, R.id.tv_vip_sale);
        TextView tv_vip_price = ViewHelper.findView(convertView, R.id.tv_vip_price);

        VipBuyInfo vipBuyInfo = getData().get(position);

        // Both branches set the background and all three colors, so a recycled row never keeps the
        // checked look. Example: after choosing row 2, row 2 uses the checked drawable and rows 0
        // and 1 use the selectors.
        if (selectedPosition == position) {
            ll_vip_panel.setBackgroundResource(R.drawable.ico_vip_checked);
            tv_vip_vision.setTextColor(context.getResources().getColor(R.color.vip_press_color));
            tv_vip_title.setTextColor(context.getResources().getColor(R.color.vip_press_color));
            tv_vip_price.setTextColor(context.getResources().getColor(R.color.vip_press_color));
        } else {
            ll_vip_panel.setBackgroundResource(R.drawable.btn_vip_selector);
            // The version text uses a different gray selector from the title and price.
            tv_vip_vision.setTextColor(context.getResources().getColorStateList(R.color.text_vip_gray_selector));
            tv_vip_title.setTextColor(context.getResources().getColorStateList(R.color.text_vip_main_selector));
            tv_vip_price.setTextColor(context.getResources().getColorStateList(R.color.text_vip_main_selector));
        }

        tv_vip_title.setText(vipBuyInfo.getVipTitle());
        // The sale text color is never changed here, so it keeps whatever the layout gives it in
        // both states.
        tv_vip_sale.setText(vipBuyInfo.getVipSale());
        tv_vip_price.setText(vipBuyInfo.getVipPrice());

        // Empty version or summary text removes that view from the layout instead of leaving a
        // blank line.
        if (!TextUtils.isEmpty(vipBuyInfo.getVipVision())) {
            tv_vip_vision.setVisibility(View.VISIBLE);
            tv_vip_vision.setText(vipBuyInfo.getVipVision());
        } else {
            tv_vip_vision.setVisibility(View.GONE);
        }

        if (!TextUtils.isEmpty(vipBuyInfo.getVipSummary())) {
            tv_vip_summary.setVisibility(View.VISIBLE);
            tv_vip_summary.setText(vipBuyInfo.getVipSummary());
        } else {
            tv_vip_summary.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * No range check is done: a position outside the list marks no row, just like -1.
     */
    public void setSelectedPosition(int position) {
        this.selectedPosition = position;
        // notifyDataSetChanged rebinds every visible row, which clears the checked look from the
        // previously chosen row.
        this.notifyDataSetChanged();
    }
}
