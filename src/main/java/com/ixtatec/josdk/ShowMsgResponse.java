/*
 * Parses a reply whose data carries only an optional showMsg. Missing keys give 0 or empty
 * strings, and missing objects stay null.
 */
package com.ixtatec.josdk;

import org.json.JSONObject;

public class ShowMsgResponse {
    private int rc;
    private ShowMsgData data;
    private String msg;

    public ShowMsgResponse(JSONObject json){
        msg = json.optString("msg");
        rc = json.optInt("rc");
        JSONObject jsonObject = json.optJSONObject("data");
        if(jsonObject!=null){
            data = new ShowMsgData(jsonObject);
        }
    }


    /**
     * rc is the only value readable from outside, since msg and data have no getters.
     */
    public int getRc(){
        return this.rc;
    }


    public static class ShowMsgData{
        private ShowMessage showMsg;
        public ShowMsgData(JSONObject json){
            JSONObject jsonObject = json.optJSONObject("showMsg");
            if(jsonObject!=null){
                showMsg = new ShowMessage(jsonObject);
            }
        }

        public static class ShowMessage{
            private String msg;
            private boolean isShow;
            /**
             * isShow is false both when the server sends false and when the key is missing.
             */
            public ShowMessage(JSONObject json){
                msg = json.optString("msg");
                isShow = json.optBoolean("isShow");
            }
        }
    }
}
