/*
 * Holds an attachment's type and URL-decoded location, read from a JSON object by fromJson.
 */
package com.ralvetro.kecportal.model;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment implements Serializable {

    Attachment() { }

    private String type;
    private String location;

    /**
     * Both keys must exist or null is returned. Badly percent-encoded location text still returns
     * the object, with location left null. Well-formed text is decoded, so "a%20b.pdf" becomes "a
     * b.pdf".
     */
    Attachment fromJson(JSONObject jo) {
        try {
            this.type = jo.getString("type");
            try {
                this.location = URLDecoder.decode(jo.getString("location"), "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getLocation() {
        return location;
    }

    public String getType() {
        return type;
    }

}
