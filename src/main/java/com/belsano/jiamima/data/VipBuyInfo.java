/*
 * Read-only holder for one plan's five display strings, filled in constructor argument order.
 * VIPCenterFragmentActivty passes the titles, sales, prices, visions and summaries arrays in that
 * order, so swapping arguments swaps the shown texts.
 */
package com.belsano.jiamima.data;

/**
 * 一个 VIP 套餐。
 */
public class VipBuyInfo {
    private String vipTitle;
    private String vipSale;
    private String vipPrice;
    private String vipVision;
    private String vipSummary;

    public VipBuyInfo(String vipTitle, String vipSale, String vipPrice, String vipVision, String vipSummary) {
        this.vipTitle = vipTitle;
        this.vipSale = vipSale;
        this.vipPrice = vipPrice;
        this.vipVision = vipVision;
        this.vipSummary = vipSummary;
    }

    public String getVipTitle() {
        return vipTitle;
    }

    public String getVipSale() {
        return vipSale;
    }

    public String getVipPrice() {
        return vipPrice;
    }

    public String getVipVision() {
        return vipVision;
    }

    public String getVipSummary() {
        return vipSummary;
    }
}
