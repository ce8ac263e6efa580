/*
 * Parses a message-list reply: the envelope gives rc, msg and data, and data gives an optional
 * showMsg and a list of MessageItem. Fields are read with the opt methods, so absent keys give
 * defaults and absent objects or arrays leave their fields null.
 */
package com.ixtatec.josdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageListResponse {
    private MessageListData data;
    private String msg;
    private int rc;

    public MessageListResponse(JSONObject json){
        msg = json.optString("msg");
        rc = json.optInt("rc");
        JSONObject jsonObject = json.optJSONObject("data");
        if(jsonObject!=null){
            data = new MessageListData(jsonObject);
        }
    }

    public MessageListData getData(){
        return this.data;
    }

    public int getRc(){
        return this.rc;
    }


    public static class MessageListData{
        private ShowMessage showMsg;
        /**
         * A raw List that holds only MessageItem objects, so callers cast on read.
         */
        private List msgs;

        public MessageListData(JSONObject json){
            JSONObject jsonObject = json.optJSONObject("showMsg");
            if(jsonObject!=null){
                showMsg = new ShowMessage(jsonObject);
            }
            JSONArray jsonArray = json.optJSONArray("msgs");
            // With no "msgs" array the list stays null rather than empty, so callers of getMsgs
            // must check for null.
            if(jsonArray!=null){
                msgs = new ArrayList();
                for(int i=0;i<jsonArray.length();i++){
                    // Each element must be a JSON object. For any other element optJSONObject
                    // returns null, the MessageItem constructor then throws, and the whole parse
                    // fails.
                    msgs.add(new MessageItem(jsonArray.optJSONObject(i)));
                }
            }

        }

        /**
         * Returns the internal list itself, not a copy.
         */
        public List getMsgs(){
            return msgs;
        }

        public static class ShowMessage{
            private String msg;
            private boolean isShow;
            public ShowMessage(JSONObject json){
                msg = json.optString("msg");
                isShow = json.optBoolean("isShow");
            }
        }

        public static class MessageItem{
            private String target;
            private String title;
            private int msgId;
            private int mtype;
            private String date;
            private String desc;
            public MessageItem(JSONObject json){
                target = json.optString("target");
                title = json.optString("title");
                // msgId and mtype fall back to 0 when missing.
                msgId = json.optInt("msgId");
                mtype = json.optInt("mtype");
                date = json.optString("date");
                desc = json.optString("desc");
            }
            public String getTarget(){
                return this.target;
            }

            public String getTitle(){
                return this.title;
            }

            public int getMtype(){
                return this.mtype;
            }
            public String getDesc(){
                return this.desc;
            }

        }
    }
}
