/*
 * Models a discussion question with its author and replies, filled from JSON by fromJson. Replies
 * sit in a LinkedHashMap keyed by reply id, so each id appears once and they keep the order in
 * which ids first appear. The author object is created empty in the constructor and filled in
 * place, so getAuthor never returns null.
 */
package com.ralvetro.kecportal.model;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Question {

    private String id, tid;
    private String title;
    private String content;
    private Author author;
    private String bestAnswer, updateTime, time, category;
    /**
     * Iteration follows the order in which reply ids first appear in the JSON.
     */
    private LinkedHashMap<String, Comment> replies;
    private boolean edited;

    public Question() {
        id = "";
        tid = "";
        title = "";
        content = "";
        author = new Author();
        replies = new LinkedHashMap<>();
        bestAnswer = "";
        updateTime = "";
        time = "";
        category = "";
    }

    public Author getAuthor() {
        return author;
    }

    public String getBestAnswer() {
        return bestAnswer;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public LinkedHashMap<String, Comment> getReplies() {
        return replies;
    }

    public String getTid() {
        return tid;
    }

    public String getTime() {
        return time;
    }

    public String getTitle() {
        return title;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public String getId() {
        return id;
    }

    public boolean isEdited() {
        return edited;
    }

    public void setBestAnswer(String bestAnswer) {
        this.bestAnswer = bestAnswer;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public String getContent() {
        return content;
    }

    /**
     * Returns null for null input, or when a required key is missing or has the wrong type. Fields
     * set before the failure stay set.
     */
    public Question fromJson(JSONObject jo) {

        if (jo == null)
            return null;

        try {
            this.id = jo.getString("_id");
            this.tid = jo.getString("tid");
            this.title = jo.getString("title");
            this.content = jo.getString("content");

            // The author is filled in place and its result is ignored. A malformed author object
            // leaves partial author data without failing the question, but a missing author key
            // does fail it.
            this.author.fromJson(jo.getJSONObject("author"));

            JSONArray jsonRepliesArray = jo.getJSONArray("replies");
            if (jsonRepliesArray != null && jsonRepliesArray.length() > 0) {
                for (int i = 0; i < jsonRepliesArray.length(); i++) {

                    Comment c = new Comment();
                    c.parseFromJson(jsonRepliesArray.getJSONObject(i));

                    // A reply whose id is already in the map is parsed again into the existing
                    // entry instead of being added. Two replies with id r1 therefore give one
                    // entry, updated by the second.
                    if (!getReplies().containsKey(c.getReplyId())) {
                        getReplies().put(c.getReplyId(), c);
                    } else {
                        if (getReplies().containsKey(c.getReplyId())) {
                            getReplies().get(c.getReplyId()).parseFromJson(jsonRepliesArray.getJSONObject(i));
                        }
                    }
                }
            }

            this.bestAnswer = jo.getString("bestAnswer");
            this.updateTime = jo.getString("updateTime");
            this.time = jo.getString("time");
            this.category = jo.getString("category");

            // __v must be present for parsing to succeed, though its value is not stored.
            jo.getString("__v");
            // edited must be a boolean or the string true or false, otherwise null is returned.
            this.edited = jo.getBoolean("edited");
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
