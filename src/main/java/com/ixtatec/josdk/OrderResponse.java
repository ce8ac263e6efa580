/*
 * Parses an order reply into rc, msg and an optional OrderData with an order id, a transaction id
 * and order info. The opt reads turn absent keys into empty strings or 0 and leave missing objects
 * null.
 */
package com.ixtatec.josdk;

import org.json.JSONObject;

public class OrderResponse {
    private String msg;
    private OrderData data;
    private int rc;

    public OrderResponse(JSONObject json){
        msg = json.optString("msg");
        rc = json.optInt("rc");
        JSONObject jsonObject = json.optJSONObject("data");
        if(jsonObject!=null){
            data = new OrderData(jsonObject);
        }
    }

    public OrderData getData(){
        return this.data;
    }

    public int getRc(){
        return this.rc;
    }

    public static class OrderData{
        private String orderId;
        private String transId;
        private String orderInfo;
        private ShowMessage showMsg;

        public OrderData(JSONObject json){
            orderId = json.optString("orderId");
            transId = json.optString("transId");
            // Unlike its neighbours, this key is in snake case: "order_info".
            orderInfo = json.optString("order_info");
            JSONObject jsonObject = json.optJSONObject("showMsg");
            // Without braces the if covers only the next statement, so showMsg stays null when it
            // is absent.
            if(jsonObject!=null)
            showMsg = new ShowMessage(jsonObject);
        }

        /**
         * orderId is "" rather than null when the reply lacks it.
         */
        public String getOrderId(){
            return this.orderId;
        }

        public String getOrderInfo(){
            return this.orderInfo;
        }

        public static class ShowMessage{
            private String msg;
            private boolean isShow;

            public ShowMessage(JSONObject json){
                msg = json.optString("msg");
                isShow = json.optBoolean("isShow");
            }
        }
    }
}
