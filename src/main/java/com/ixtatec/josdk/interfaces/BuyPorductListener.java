/*
 * Purchase callback; PluginActivity sends rc 0 on success, 1 on failure.
 */
package com.ixtatec.josdk.interfaces;

public interface BuyPorductListener {

    void onBuyItemSuccess(int rc, String orderId, String price, String amount);
    void onBuyItemFail(int rc, String msg);
}
