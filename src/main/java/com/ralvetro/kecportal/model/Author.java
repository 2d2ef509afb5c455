/*
 * Holds a user's username, picture string, and first and last names, filled from a JSON object by
 * fromJson.
 */
package com.ralvetro.kecportal.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Author {
    private String username;
    private String dp = "";
    /**
     * Index 0 holds the first name and index 1 the last; an entry stays null when the JSON lacks
     * it.
     */
    private String names[] = new String[2];

    public Author() {
        this.username = "";
        this.dp = "";
        this.names = new String[2];
    }

    public String getDp() {
        return dp;
    }

    public String[] getNames() {
        return names;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Fills this instance in place and returns it, reading only the keys that are present. Returns
     * null for null input or a JSON error, for example when name is not an object. Fields set
     * before the error keep their values.
     */
    Author fromJson(JSONObject jo) {
        if (jo == null) {
            return null;
        }
        try {
            if (jo.has("_id")) {
                String id = jo.getString("_id");
            }
            if (jo.has("username")) {
                this.username = jo.getString("username");
            }
            if (jo.has("dp")) {
                this.dp = jo.getString("dp");
            }
            if (jo.has("name")) {
                if (jo.getJSONObject("name").has("first")) {
                    this.names[0] = jo.getJSONObject("name").getString("first");
                }
                if (jo.getJSONObject("name").has("last")) {
                    this.names[1] = jo.getJSONObject("name").getString("last");
                }
            }
            return this;

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
