/*
 * Parses a news reply into rc, msg and an optional NewsData that holds a news count, a last
 * timestamp and a showMsg. Absent keys read as 0 or empty strings, and absent objects stay null.
 */
package com.ixtatec.josdk;

import org.json.JSONObject;

public class NewsResponse {
    private NewsData data;
    private int rc;
    private String msg;

    public NewsResponse(JSONObject json ){
        msg = json.optString("msg");
        rc = json.optInt("rc");
        JSONObject jsonObject = json.optJSONObject("data");
        // getData returns null when "data" is missing, so check for null before calling getNews.
        if(jsonObject!=null){
            data = new NewsData(jsonObject);
        }
    }

    public NewsData getData(){
        return this.data;
    }

    public int getRc(){
        return this.rc;
    }

    public static class NewsData{
        private int news;
        private int lastTs;
        private ShowMessage showMsg;
        public NewsData(JSONObject json){
            news = json.optInt("news");
            // lastTs is kept as an int and has no getter.
            lastTs = json.optInt("lastTs");
            JSONObject jsonObject = json.optJSONObject("showMsg");
            if(jsonObject!=null){
                showMsg = new ShowMessage(jsonObject);
            }

        }

        public int getNews(){
            return this.news;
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
