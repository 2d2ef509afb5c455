package com.ralvetro.kecportal.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializable subject record. Strings default to "", never null.
 */
public class Subject implements Serializable {

    private String id = "";
    private String subjectCode = "";
    private String subjectTitle = "";
    private String year = "";

    public String getId() {
        return id;
    }

    public String getSubjectCode() {
        return subjectCode;
    }

    public String getSubjectTitle() {
        return subjectTitle;
    }

    public String getYear() {
        return year;
    }

    /**
     * _id, SubjectCode and SubjectTitle are required. If any is missing, null is returned, but
     * fields already assigned stay set on this instance. When requiredOnly is true, only those three are
     * read and year stays "".
     */
    public Subject fromJson(JSONObject jo, boolean requiredOnly) {
        try {
            this.id = jo.getString("_id");
            this.subjectCode = jo.getString("SubjectCode");
            this.subjectTitle = jo.getString("SubjectTitle");
            if (!requiredOnly) {
                if (jo.has("SlNo")) {
                    String SlNo = jo.getString("SlNo");
                }
                // Year is the only optional key whose value is kept. The other optional keys are
                // read and discarded.
                if (jo.has("Year")) {
                    this.year = jo.getString("Year");
                }
                if (jo.has("Sem")) {
                    String Sem = jo.getString("Sem");
                }
                if (jo.has("Dept")) {
                    String Dept = jo.getString("Dept");
                }
                if (jo.has("DeptCode")) {
                    String DeptCode = jo.getString("DeptCode");
                }
            }
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


}
