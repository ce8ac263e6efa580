/*
 * Turns a login reply's JSON into nested objects: the envelope holds a return code and a message,
 * data holds tokens and a profile, and the profile holds user fields. Every field is read with the
 * opt methods, so a missing key becomes 0, an empty string or false instead of throwing, and a
 * missing nested object leaves its field null. Callers reach nested values through getData and
 * getProfile and must check each result for null.
 */
package com.ixtatec.josdk;

import org.json.JSONObject;

public class LoginResponse {
    private int returnCode;
    private LoginData data;
    private String msg;



    public LoginResponse(JSONObject json){
        msg = json.optString("msg");
        // The server key is "rc". getRc returns it, or 0 when it is absent.
        returnCode = json.optInt("rc");
        JSONObject jsonObject = json.optJSONObject("data");
        // data stays null when "data" is missing or is not an object.
        if(jsonObject!=null){
            data = new LoginData(jsonObject);
        }
    }

    public LoginData getData(){
        return data;
    }

    public int getRc(){
        return this.returnCode;
    }


    public static class LoginData{
        private UserProfile profile;
        private ShowMessage showMsg;
        private String quickId;
        private String gameToken;
        /**
         * gameToken and quickId come back as empty strings, not null, when they are absent.
         */
        public LoginData(JSONObject json){
            gameToken = json.optString("gameToken");
            quickId = json.optString("quickId");
            JSONObject jsonObject = json.optJSONObject("profile");
            if(jsonObject!=null){
                profile = new UserProfile(jsonObject);
            }
            jsonObject = json.optJSONObject("showMsg");
            if(jsonObject!=null){
                showMsg = new ShowMessage(jsonObject);
            }
        }

        public String getQuickId(){
            return this.quickId;
        }

        public UserProfile getProfile(){
            return profile;
        }
        public String getGameToken(){
            return this.gameToken;
        }
        /**
         * Reads the profile eagerly into typed fields and also keeps the source object, for fields
         * that have no getter.
         */
        public static class UserProfile{
            private int adfreeExpire;
            private int showId;
            private int gender;
            private int exp;
            private String avatarUrl;
            private String invitedCode;
            private String lvIcon;
            private String nickIcon;
            private int birthday;
            private String jobName;
            //level
            private int lv;
            private int score;
            private String location;
            private String lvTitle;
            private String sign;
            private String nickname;
            private int nameChanged;
            private int expNeed;
            private JSONObject json;
            public UserProfile(JSONObject json){
                // Stored by reference, so getJson returns the same object the parser was given,
                // and a change to either shows in both.
                this.json = json;
                // Any numeric field that is missing or can't be read as a number becomes 0.
                adfreeExpire = json.optInt("adfreeExpire");
                // showId is what DeviceInfo sends as "uid".
                showId = json.optInt("showId");
                gender = json.optInt("gender");
                exp = json.optInt("exp");
                avatarUrl = json.optString("avatarUrl");
                invitedCode = json.optString("invitedCode");
                lvIcon = json.optString("lvIcon");
                nickIcon = json.optString("nickIcon");
                birthday = json.optInt("birthday");
                jobName = json.optString("jobName");
                lv = json.optInt("lv");
                score = json.optInt("score");
                location = json.optString("location");
                expNeed = json.optInt("expNeed");
                lvTitle = json.optString("lvTitle");
                nameChanged = json.optInt("nameChanged");
                sign = json.optString("sign");
                nickname = json.optString("nickname");
            }

            public int getShowId(){
                return this.showId;
            }

            public String getAvatarUrl(){
                return this.avatarUrl;
            }

            public String getNickname(){
                return this.nickname;
            }
            public JSONObject getJson(){
                return this.json;
            }

        }

        /**
         * optBoolean gives false when "isShow" is missing. This object has no getters.
         */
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
