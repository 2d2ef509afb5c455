/*
 * Builds a notification from a portal JSON object, filling title, body, id and, when an eventDate
 * key exists, the event type and date. Each key is read only when present, so missing keys keep
 * the non-empty defaults. A JSONException is printed and swallowed, so the constructor always
 * returns, keeping whatever fields were set before the failure.
 */
package com.ralvetro.kecportal.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("CanBeFinal")
public class Notification {
    /**
     * Every field defaults to a non-null value, so a notification with no keys still shows empty
     * text. type stays "normal" unless eventDate is present.
     */
    public String title = "", body = "", type = "normal", id = "", eventDate = "";

    public Notification(JSONObject jo) {
        try {
            if (jo.has("_id")) {
                id = jo.getString("_id");
            }
            // When both keys exist, topic overwrites _id, so id then holds the topic.
            if (jo.has("topic")) {
                id = jo.getString("topic");
            }
            if (jo.has("batch")) {
                String batch = jo.getString("batch");
            }
            if (jo.has("username")) {
                String username = jo.getString("username");
            }
            if (jo.has("title")) {
                title = jo.getString("title");
            }
            if (jo.has("body")) {
                body = jo.getString("body");
            }
            // If read or delete is present but not an array, the exception ends parsing, leaving
            // eventDate and type at their defaults.
            if (jo.has("read")) {
                JSONArray read = jo.getJSONArray("read");
            }
            if (jo.has("delete")) {
                JSONArray deleteBy = jo.getJSONArray("delete");
            }
            // An _v that cannot be read as an int, or a time value that is not an object, also
            // throws here and skips the eventDate read below.
            if (jo.has("_v")) {
                int v = jo.getInt("_v");
            }
            if (jo.has("time")) {
                JSONObject jtime = jo.getJSONObject("time");
                if (jtime.has("created_time")) {
                    String created_time = jtime.getString("created_time");
                }
            }
            if (jo.has("eventDate")) {
                // The presence of any eventDate key marks the notification as an event.
                type = "event";
                // type is assigned before eventDate is read, so if this read throws, type is
                // already event while eventDate keeps its empty default.
                eventDate = jo.getString("eventDate");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
