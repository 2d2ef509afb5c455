/*
 * Holds a tag's id and name, read from JSON by fromJson, plus a label that only setLabel changes.
 */
package com.ralvetro.kecportal.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Tag implements Serializable {
    private String id = "";
    private String name = "";
    private String label = "";

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * _id, name and username must all be present or null is returned, although username is not
     * kept. label is not touched here.
     */
    public Tag fromJson(JSONObject jo) {
        try {
            this.id = jo.getString("_id");
            this.name = jo.getString("name");
            String username = jo.getString("username");
            if (jo.has("__v")) {
                String version = jo.getString("__v");
            }
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
