/*
 * Sends analytics events to the server's /api/v1/dot endpoint without blocking the caller. Each
 * call starts its own thread. That thread builds a JSON body holding the action and the game id
 * from UserSession, posts it through HttpApi and logs the response. The second form also merges a
 * map of extra fields into the body and into the log line. Any failure is only printed, so callers
 * get no result or error back.
 */
package com.ixtatec.josdk;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class EventReporter {

    /**
     * Returns as soon as the thread starts, so events from separate calls may reach the server in
     * any order.
     */
    public static void reportEvent(final String action) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("action", action);
                    params.put("gameId", UserSession.getInstance().getGameId());

                    String result = HttpApi.getInstance().post("/api/v1/dot", params.toString());

                    Logger.d("<event_manager_action> %s   %s",action,result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void reportEvent(final String action, final Map<String, String> eventData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject params = new JSONObject();
                    params.put("action", action);
                    params.put("gameId", UserSession.getInstance().getGameId());

                    StringBuffer logBuffer = new StringBuffer();
                    logBuffer.append("action:" + action);
                    logBuffer.append("   gg_sdk:" + DeviceInfo.sdkChannel);

                    // Extra event data is sent with the request and echoed into the log line
                    if (eventData != null) {
                        Iterator<Map.Entry<String, String>> it = eventData.entrySet().iterator();
                        while (it.hasNext()) {
                            Map.Entry<String, String> entry = it.next();
                            // Extra entries are added after action and gameId, so a map key named
                            // "action" or "gameId" replaces those values in the body.
                            params.put(entry.getKey(), entry.getValue());

                            logBuffer.append("  " + entry.getKey() + ":" + entry.getValue());
                        }
                    }

                    String result = HttpApi.getInstance().post("/api/v1/dot", params.toString());

                    Logger.d("<event_manager_action> %s   %s",logBuffer.toString() ,result);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

}
