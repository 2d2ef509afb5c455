/*
 * Holds one subject's id, code and title, filled from a JSON object by parse.
 */
package com.ralvetro.kecportal.helper;

import org.json.JSONException;
import org.json.JSONObject;

public class Subject {
    /**
     * The fields start empty, so every getter returns "" on a fresh instance.
     */
    private String objectId = "";
    private String subjectCode = "";
    private String subjectTitle = "";

    public String getSubjectCode() {
        return subjectCode;
    }

    public String getSubjectTitle() {
        return subjectTitle;
    }

    public String getObjectId() {
        return objectId;
    }

    /**
     * Returns this, or null for a null object or a missing required key; "_id", "SubjectCode" and
     * "SubjectTitle" are required. Fields read before a failure keep their values: with only "_id"
     * and "SubjectCode" present, both are set, yet null is returned.
     */
    public Subject parse(JSONObject jObj) {
        try {
            if (jObj == null) {
                return null;
            }
            objectId = jObj.getString("_id");
            subjectCode = jObj.getString("SubjectCode");
            subjectTitle = jObj.getString("SubjectTitle");
            if (jObj.has("SlNo")) {
                jObj.getString("SlNo");
            }
            if (jObj.has("Year")) {
                jObj.getString("Year");
            }
            if (jObj.has("Sem")) {
                jObj.getString("Sem");
            }
            if (jObj.has("Dept")) {
                jObj.getString("Dept");
            }
            if (jObj.has("DeptCode")) {
                jObj.getString("DeptCode");
            }

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return this;
    }
}
