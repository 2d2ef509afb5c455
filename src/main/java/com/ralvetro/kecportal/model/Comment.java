/*
 * Holds one reply read from JSON: its reply id, text, author and time, each starting empty so the
 * getters return a value even before parsing. parseFromJson fills the fields in place, and the
 * existing Author object is filled rather than replaced.
 */
package com.ralvetro.kecportal.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Comment {
    private String replyId="";
    private String content="";
    private Author author=new Author();
    private String time="";

    public Author getAuthor()
    {
        return author;
    }

    public String getContent()
    {
        return  this.content;
    }
    public String getReplyId()
    {
        return replyId;
    }

    public String getTime()
    {
        return this.time;
    }

    public void parseFromJson(JSONObject comment)
    {
        if(comment==null)
            return;
        // Keys are read in this order, so a missing "rid" or "content" throws before the later
        // fields are set; the exception is printed, and fields already read keep their new values.
        try {
            replyId = comment.getString("rid");
            content = comment.getString("content");
            // The author is parsed only when it is present as an object, so a string or null value
            // leaves the previous Author untouched.
            if(comment.has("author") && comment.get("author") instanceof JSONObject) {
                JSONObject jsonAuthor = comment.getJSONObject("author");
                author.fromJson(jsonAuthor);
            }
            time=comment.getString("time");

        }catch(JSONException ex)
        {
            ex.printStackTrace();
        }
    }
}
