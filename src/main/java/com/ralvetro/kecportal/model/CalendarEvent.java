/*
 * Reads a calendar event's title, start and end from a JSON object in its constructor and exposes
 * them through getters. Other keys are read but only these three are kept.
 */
package com.ralvetro.kecportal.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CalendarEvent {

    private String title, start;
    private String end;

    /**
     * Each key is read only if present, so a missing one leaves its field null. Any JSONException,
     * such as delete holding a value that is not a boolean, ends parsing silently. Fields read
     * before the error keep their values.
     */
    public CalendarEvent(JSONObject jo) {
        try {
            if (jo.has("_id")) {
                String id = jo.getString("_id");
            }
            if (jo.has("title")) {
                title = jo.getString("title");
            }
            if (jo.has("start")) {
                start = jo.getString("start");
            }
            if (jo.has("end")) {
                end = jo.getString("end");
            }
            if (jo.has("allDay")) {
                String allDay = jo.getString("allDay");
            }
            if (jo.has("backgroundColor")) {
                String bgColor = jo.getString("backgroundColor");
            }
            if (jo.has("borderColor")) {
                String borderColor = jo.getString("borderColor");
            }
            if (jo.has("delete")) {
                boolean isDelete = jo.getBoolean("delete");
            }
            if (jo.has("expired")) {
                boolean expired = jo.getBoolean("expired");
            }
            if (jo.has("__v")) {
                int __v = jo.getInt("__v");
            }
            // time is inspected only when it is a JSON object, so a string or number there raises
            // no error.
            if (jo.has("time") && jo.get("time") instanceof JSONObject) {
                if (jo.getJSONObject("time").has("created_time")) {
                    String created_time = jo.getJSONObject("time").getString("created_time");
                }
            }

        } catch (JSONException ignored) {
        }
    }

    public String getEnd() {
        return end;
    }

    public String getStart() {
        return start;
    }

    public String getTitle() {
        return title;
    }
}
