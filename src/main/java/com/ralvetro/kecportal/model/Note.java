/*
 * Models one note, a question and answer for a subject code and unit, built from server JSON by
 * fromJson and carried as a Parcelable. fromJson sets the string fields first, then the parse
 * helpers append usernames and attachments to the lists. writeToParcel and the private Parcel
 * constructor must handle the same fields in the same order. CREATOR is how Android rebuilds a
 * Note or an array of them from a Parcel.
 */
package com.ralvetro.kecportal.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Note implements Parcelable {

    private String id;
    private String question;
    /**
     * Defaults to an empty string so an unfilled Note has a non-null answer.
     */
    private String answer = "";
    private String subjectCode;
    private String unit;
    private String deleted;
    private String externalId;
    private String version;

    /**
     * Lists start empty and are only appended to, so calling fromJson twice on one instance
     * doubles their entries.
     */
    private List<String> readLaterBy = new ArrayList<>();
    private List<String> starredBy = new ArrayList<>();
    private List<String> markedBy = new ArrayList<>();
    private List<String> notedTo = new ArrayList<>();
    private List<Attachment> attachments = new ArrayList<>();

    public Note() {
    }

    public String getAnswer() {
        return answer;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public List<String> getMarkedBy() {
        return markedBy;
    }

    public List<String> getNotedTo() {
        return notedTo;
    }

    public String getQuestion() {
        return question;
    }

    public List<String> getReadLaterBy() {
        return readLaterBy;
    }

    public List<String> getStarredBy() {
        return starredBy;
    }

    public String getSubjectCode() {
        return subjectCode;
    }

    public String getId() {
        return id;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the read order in Note(Parcel): eight strings, then notedTo,
     * readLaterBy and starredBy.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(question);
        out.writeString(answer);
        out.writeString(subjectCode);
        out.writeString(unit);
        out.writeString(deleted);
        out.writeString(externalId);
        out.writeString(version);
        out.writeStringList(notedTo);
        out.writeStringList(readLaterBy);
        out.writeStringList(starredBy);
    }

    /**
     * Appends each element as a string to notedTo. An element that cannot be read is skipped after
     * its error is printed, so the rest still load.
     */
    private void parseNotedTo(JSONArray jnotedTo) {
        for (int i = 0; i < jnotedTo.length(); i++) {
            try {
                String username = jnotedTo.getString(i);
                if (username == null) {
                    continue;
                }
                notedTo.add(username);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as parseNotedTo, appending to starredBy.
     */
    private void parseStarredBy(JSONArray jstaredBy) {
        for (int i = 0; i < jstaredBy.length(); i++) {
            try {
                String username = jstaredBy.getString(i);
                if (username == null) {
                    continue;
                }
                starredBy.add(username);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as parseNotedTo, appending to markedBy.
     */
    private void parseMarkedBy(JSONArray jmarkedBy) {
        for (int i = 0; i < jmarkedBy.length(); i++) {
            try {
                String username = jmarkedBy.getString(i);
                if (username == null) {
                    continue;
                }
                markedBy.add(username);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same pattern as parseNotedTo, appending to readLaterBy.
     */
    private void parseReadLaterBy(JSONArray jreadLaterBy) {
        for (int i = 0; i < jreadLaterBy.length(); i++) {
            try {
                String username = jreadLaterBy.getString(i);
                if (username == null) {
                    continue;
                }
                readLaterBy.add(username);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Every key is required: a missing key, or a list key that does not hold an array, makes the
     * method return null. Reading runs in order and is not rolled back, so fields and lists parsed
     * before the failure stay set. For example, a missing read_later_by leaves the marked_by,
     * notedTo and attachments lists filled but starredBy empty.
     */
    public Note fromJson(JSONObject jo) {
        try {
            this.id = jo.getString("_id");
            this.question = jo.getString("Question");
            this.answer = jo.getString("Answer");
            this.subjectCode = jo.getString("SubjectCode");
            this.unit = jo.getString("Unit");
            this.deleted = jo.getString("del");
            this.externalId = jo.getString("id");
            this.version = jo.getString("__v");
            parseMarkedBy(jo.getJSONArray("marked_by"));
            parseNotedTo(jo.getJSONArray("notedTo"));
            parseAttachments(jo.getJSONArray("attachments"));
            parseReadLaterBy(jo.getJSONArray("read_later_by"));
            parseStarredBy(jo.getJSONArray("starred_by"));
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reads in the exact order writeToParcel writes, replacing the three lists with new ones built
     * from the parcel.
     */
    private Note(Parcel in) {
        this.id = in.readString();
        this.question = in.readString();
        this.answer = in.readString();
        this.subjectCode = in.readString();
        this.unit = in.readString();
        this.deleted = in.readString();
        this.externalId = in.readString();
        this.version = in.readString();
        this.notedTo = in.createStringArrayList();
        this.readLaterBy = in.createStringArrayList();
        this.starredBy = in.createStringArrayList();
    }

    /**
     * An element that is not an object, or whose attachment returns null, is skipped; the others
     * are kept in order.
     */
    private void parseAttachments(JSONArray jattachments) {
        for (int i = 0; i < jattachments.length(); i++) {
            try {
                Attachment a = new Attachment().fromJson(jattachments.getJSONObject(i));
                if (a == null) {
                    continue;
                }
                attachments.add(a);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Android calls this to rebuild a single Note or an array of them from a Parcel.
     */
    public static final Creator<Note> CREATOR = new Creator<Note>() {
        public Note createFromParcel(Parcel in) {
            return new Note(in);
        }

        public Note[] newArray(int size) {
            return new Note[size];
        }
    };
}
