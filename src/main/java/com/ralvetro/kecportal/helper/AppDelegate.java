/*
 * Keeps the signed-in user's profile and the data loaded for them (academics, subjects, note
 * collections, forum questions) in one process-wide object, and wraps every portal request the
 * screens make. Each public operation builds a JSON body from the current profile, runs it inside
 * a BackgroundTask's onWork through a JsonHttpClient signed with the profile's username and token,
 * and reports through a BoolCallback or ObjectCallback. Successful loads write into the shared
 * maps, which the getters hand out as live references. setUser must come first: it starts the
 * academics and notes loads, and every other call reads the user. clearSession tears the state
 * down again.
 */
package com.ralvetro.kecportal.helper;

import android.app.Activity;
import android.app.Application;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.ralvetro.kecportal.helper.AppUtils.ReadingFormat;
import com.ralvetro.kecportal.model.Note;
import com.ralvetro.kecportal.model.Question;
import com.ralvetro.kecportal.model.Tag;
import com.ralvetro.kecportal.model.UserProfile;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * As the Application subclass, one instance lives for the whole process, so the maps below are the
 * app-wide cache that every screen reads and changes through the getters.
 */
public class AppDelegate extends Application{
    /**
     * Null until setUser runs, and replaced by an empty UserProfile in clearSession. Every request
     * method dereferences it, so any of them called before setUser throws a NullPointerException.
     */
    UserProfile user;
    /**
     * Keyed by the model Subject's getId; loadAcademics clears it and rebuilds it on each
     * successful response, so iteration order follows the server's order.
     */
    LinkedHashMap<String, com.ralvetro.kecportal.model.Subject> academics = new LinkedHashMap<>();
    /**
     * Keyed by Tag id. loadNotes relies on the iteration order of this map to line up the per-note
     * question counts with the ids it sent.
     */
    LinkedHashMap<String, Tag> notes = new LinkedHashMap<>();
    /**
     * Holds the package-local Subject type, not the model one, keyed by objectId. Only
     * loadSubjects adds to it and only clearSession empties it. loadThreads reads the subject
     * codes from here for every role except "user".
     */
    LinkedHashMap<String, Subject> subjects = new LinkedHashMap<>();
    /**
     * Mixes Question values keyed by question id with two marker keys: "seeMoreHide" (a Boolean)
     * and "page" (an Integer). Any code that iterates it for questions has to skip those two keys.
     */
    LinkedHashMap<String, Object> forumData = new LinkedHashMap<>();


    /**
     * Reorders forumData newest-first by question update time and keeps the two paging markers
     * after the questions. Every value other than the two markers must be a Question with an
     * update time in the ISO pattern below, or the casts and parsing fail.
     */
    private void sortForum() {
        // The -1 is only a placeholder. It is never written back, because the marker is restored
        // only when containsPage was true.
        int page = -1;
        // the paging markers are taken out while the questions are sorted by update time
        boolean containsSeeMore = getForumData().containsKey("seeMoreHide");
        boolean containsPage = getForumData().containsKey("page");
        boolean seeMoreHide;
        // The casts expect the types loadThreads stores: a Boolean for "seeMoreHide" and an
        // Integer for "page". Any other value type here throws ClassCastException.
        if(getForumData().containsKey("seeMoreHide")) {
            seeMoreHide = (boolean) getForumData().get("seeMoreHide");
            getForumData().remove("seeMoreHide");
        }
        else
            seeMoreHide =false;
        if(getForumData().containsKey("page")) {
            page = (int) getForumData().get("page");
            getForumData().remove("page");
        }
        // The markers are already gone at this point, so the snapshot holds only Questions.
        // Arrays.asList gives a fixed-size list over the array, which Collections.sort can still
        // reorder in place.
        List allQuestions = Arrays.asList(getForumData().values().toArray());

        // Sorts ascending by parsed update time, oldest first. Collections.sort is stable, so
        // questions with equal times keep their relative order until the reverse below flips it.
        Collections.sort(allQuestions, (object1, object2) ->
                DateUtils.Companion.parseDate(((Question)object1).getUpdateTime(),"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                        .compareTo(DateUtils.Companion.parseDate(((Question)object2).getUpdateTime(),"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")));
        // Reversing turns the ascending order into newest-first. For example, updates at 10:00,
        // 12:00 and 11:00 sort to 10, 11, 12 and then reverse to 12, 11, 10.
        Collections.reverse(allQuestions);
        // Clearing and reinserting is what applies the order, because a LinkedHashMap iterates in
        // insertion order and re-putting an existing key would not move it.
        getForumData().clear();
        for(Object q:allQuestions) {
            Question question = (Question) q;
            getForumData().put(question.getId(), question);
        }

        // The markers go back in only if they were there before, and they land after every
        // question. Later puts by loadThreads on existing keys keep this position.
        if(containsSeeMore) {
            getForumData().put("seeMoreHide",seeMoreHide);
        }
        if(containsPage) {
            getForumData().put("page", page);
        }
    }

    /**
     * These getters return the live maps and profile, not copies. Anything a caller changes is
     * seen by every later request and screen.
     */
    public LinkedHashMap<String, com.ralvetro.kecportal.model.Subject> getAcademics() {
        return academics;
    }

    public LinkedHashMap<String, Object> getForumData() {
        return forumData;
    }

    public LinkedHashMap<String, Tag> getNotes() {
        return notes;
    }

    public UserProfile getUser() {
        return user;
    }

    public LinkedHashMap<String, Subject> getSubjects() {
        return subjects;
    }

    /**
     * Nothing is set up here. The state stays empty until setUser is called.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Installs a signed-in profile and starts the two loads that depend on it. The profile must be
     * non-null, because splitCode is called on it straight away.
     */
    public void setUser(UserProfile user) {
        this.user = user;
        // splitCode runs on the new profile before either load starts, so whatever it sets is in
        // place when the loads read the user's fields.
        this.user.splitCode();
        // Both loads are started with null callbacks, so nobody is told when they finish. They
        // only fill academics and notes, and the two tasks are not ordered against each other.
        loadAcademics(null);
        loadNotes(null);
    }

    /**
     * Fills the subjects map by role. A "user" gets subjects for their department and every year
     * up to their own. Staff, manager and admin first fetch their list of subject codes, then
     * fetch the academics for those codes. Any failure reports false through the callback when one
     * is given.
     */
    public void loadSubjects(BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                // The target endpoint depends on the role: "user" asks for academics directly, and
                // every other role asks for its subject details. The credentials are read when
                // onWork runs, not when loadSubjects is called.
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/"+( (user.getRole().equals("user"))?"getAcademics":"getSubjectDetails"),
                        getUser().getUsername(), getUser().getToken());
                JSONObject request = new JSONObject();
                try {
                    if(user.getRole().equals("user")) {
                        request.put("DeptCode", user.getBatchCode());
                        JSONArray year = new JSONArray();
                        int yearof = user.getYearOfStudy();
                        // Builds the years 1 through yearOfStudy, capped at 4. For example, year 3
                        // gives [1,2,3], anything above 4 gives [1,2,3,4], and 0 or a negative
                        // year gives an empty list.
                        if(yearof >=1) {
                            year.put(1);
                        }
                        if(yearof >= 2) {
                            year.put(2);
                        }
                        if(yearof >= 3) {
                            year.put(3);
                        }
                        if(yearof >= 4) {
                            year.put(4);
                        }
                        // The filter is a nested {"$in": [...]} object, so the server matches any
                        // of the listed years, not one exact value.
                        request.put("Year", new JSONObject().put("$in", year));
                        request.put("role", user.getRole());
                    }
                    else if(user.getRole().equals("staff") || user.getRole().equals("manager") || user.getRole().equals("admin")) {
                        request.put("username", user.getUsername());
                        request.put("role", user.getRole());
                    }
                }
                catch(JSONException e) {
                    // If building the body fails, the method reports false and returns before any
                    // network call.
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }

                try {
                    System.out.println("Subject Request : "+request.toString());
                    JSONObject response = client.sendJson(request);
                    if(response != null) {
                        // Only an explicit "success" status counts. A missing status or any other
                        // value falls through to report false.
                        if (response.has("status") && response.getString("status").equals("success")) {
                            if(user.getRole().equals("user")) {
                                JSONArray jsonArr = response.getJSONArray("data");
                                for (int i = 0; i < jsonArr.length(); i++) {
                                    Subject subject = new Subject().parse(jsonArr.getJSONObject(i));
                                    // Both checks look at the same map, because getSubjects
                                    // returns subjects. An objectId that is already present keeps
                                    // its earlier Subject, and the new parse is dropped.
                                    if (!getSubjects().containsKey(subject.getObjectId()) && !subjects.containsKey(subject.getObjectId())) {
                                        subjects.put(subject.getObjectId(),subject);
                                    }
                                }
                                if (callback != null) {
                                    callback.onResult(true);
                                }
                            }
                            else if(user.getRole().equals("staff") || user.getRole().equals("manager") || user.getRole().equals("admin")) {
                                // Reads only the first element of "data" and takes its "subjects"
                                // array as plain string codes.
                                JSONArray subjectArray = response.getJSONArray("data").getJSONObject(0).getJSONArray("subjects");
                                JSONArray subjectList = new JSONArray();
                                for(int i=0;i<subjectArray.length();i++) {
                                    subjectList.put(subjectArray.getString(i));
                                }

                                // The second request runs inside the same onWork, one after the
                                // other, so the callback fires only after both requests finish.
                                JsonHttpClient academicsClient = new JsonHttpClient(
                                        "http://portal.example:8200/controllers/getAcademics",
                                        getUser().getUsername(), getUser().getToken());
                                JSONObject academicsRequest = new JSONObject();
                                academicsRequest.put("SubjectCode", new JSONObject().put("$in", subjectList));
                                // The role is sent as "staff" for staff, manager and admin alike,
                                // so the server answers all three in the same way.
                                academicsRequest.put("role", "staff");

                                JSONObject academicsResponse = academicsClient.sendJson(academicsRequest);
                                // This response only needs a "status" key to count as success,
                                // unlike the first one, which needed the value "success".
                                if(academicsResponse != null && academicsResponse.has("status")) {
                                    JSONArray jsonArr = academicsResponse.getJSONArray("data");
                                    for (int i = 0; i < jsonArr.length(); i++) {
                                        Subject subject = new Subject().parse(jsonArr.getJSONObject(i));
                                        // Subjects whose objectId is already present are skipped,
                                        // so repeated loads never overwrite entries.
                                        if(subject != null)
                                            if(!subjects.containsKey(subject.getObjectId())) {
                                                subjects.put(subject.getObjectId(), subject);
                                            }
                                    }
                                    if (callback != null) {
                                        callback.onResult(true);
                                    }
                                }
                                else {
                                    if(callback != null)
                                        callback.onResult(false);
                                }
                            }
                        }
                        else if(callback != null) {
                            callback.onResult(false);
                        }
                    }
                    else {
                        if(callback!= null) {
                            callback.onResult(false);
                        }
                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Replaces the notes map with the user's note collections from the server, then fetches
     * question counts for all of them and stores each total as the Tag's label. The callback gets
     * the live map, or null on any failure.
     */
    public void loadNotes(ObjectCallback callback) {
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/getNotesList",
                        getUser().getUsername(), getUser().getToken());
                JSONObject object = new JSONObject();
                try {
                    object.put("username",user.getUsername());
                    JSONObject response = client.sendJson(object);
                    if (response != null) {
                        if (response.has("status") && response.getString("status").equals("success")) {
                            // The clear happens only after a successful status, so a failed load
                            // leaves the previous notes in place.
                            getNotes().clear();
                            JSONArray noteArray = response.getJSONArray("data");
                            for(int i=0;i<noteArray.length();i++) {
                                Tag t = new Tag().fromJson(noteArray.getJSONObject(i));
                                // Since the map was just cleared, this branch is hit only when the
                                // same id appears twice in one response. The later JSON is then
                                // parsed into the Tag stored first.
                                if(getNotes().containsKey(t.getId())) {
                                    getNotes().get(t.getId()).fromJson(noteArray.getJSONObject(i));
                                }
                                else if(t != null){
                                    getNotes().put(t.getId(), t);
                                }
                            }

                            // The count request goes out only after the list succeeded. A failed
                            // count leaves the labels as parsed from the list, and the callback
                            // still gets the map.
                            JsonHttpClient countClient = new JsonHttpClient(
                                    "http://portal.example:8200/controllers/notesQuestionCount",
                                    getUser().getUsername(), getUser().getToken());
                            JSONObject obj = new JSONObject();
                            JSONArray noteIds = new JSONArray();
                            // The ids are sent in the map's iteration order. The count arrays come
                            // back in that same order, which is what lets the loop below index
                            // them by position.
                            for(Map.Entry<String, Tag> entry:getNotes().entrySet()) {
                                noteIds.put(entry.getValue().getId());
                            }
                            obj.put("noteid",noteIds);
                            JSONObject res = countClient.sendJson(obj);
                            if(res != null && res.has("status") && res.getString("status").equals("success")) {
                                int i =0;
                                // Position i in the "short", "long" and "case" arrays belongs to
                                // the i-th note in iteration order. For example, counts of 2, 1
                                // and 0 at one index give that Tag the label "3".
                                for(Map.Entry<String, Tag> entry:getNotes().entrySet()) {
                                    int shortCount = res.getJSONArray("short").getInt(i);
                                    int longCount= res.getJSONArray("long").getInt(i);
                                    int caseCount = res.getJSONArray("case").getInt(i);
                                    entry.getValue().setLabel(String.valueOf(shortCount+longCount+caseCount));
                                    i++;
                                }
                            }

                            // The callback receives the notes field itself, so changes it makes
                            // show up in the shared cache.
                            if(callback != null) {
                                callback.onData(notes);
                            }
                        } else {
                            if (callback != null) {
                                callback.onData(null);
                            }
                        }
                    }
                    else {
                        if(callback != null) {
                            callback.onData(null);
                        }
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onData(null);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();

    }

    /**
     * Sends the whole current profile, as produced by toJson, to the update endpoint. It reports
     * true only when the response status equals "success".
     */
    public void updateProfile(BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/updateProfile",
                        getUser().getUsername(), getUser().getToken()
                        );
                JSONObject object = user.toJson();
                System.out.print("Update Profile Request : "+object.toString());
                JSONObject response = null;
                try {
                    response = client.sendJson(object);
                } catch (IOException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                        return;
                    }
                }
                if(response != null) {
                    System.out.println(response.toString());
                }
                if(callback != null) {
                    // optString is used so that a response without a status yields a non-matching
                    // value and false, instead of throwing.
                    callback.onResult(response != null && response.optString("status").equals("success"));
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Asks the server to take one reading format of a note off the user's read-later list. The
     * body carries the note id, the format as a string and the username.
     */
    public void unreadLater(Note note, ReadingFormat format, BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/unReadLater",
                        getUser().getUsername(), getUser().getToken());
                JSONObject object = new JSONObject();
                try {
                    object.put("_id", note.getId());
                    String type;
                    // The format maps as SHORT to "short", LONG to "long" and CASE_STUDY to
                    // "caseStudy". Every other value, including null, becomes "summary". The same
                    // mapping is repeated in the other per-format note actions.
                    if(format == ReadingFormat.SHORT) {
                        type = "short";
                    }
                    else if(format == ReadingFormat.LONG) {
                        type = "long";
                    }
                    else if(format == ReadingFormat.CASE_STUDY){
                        type = "caseStudy";
                    }
                    else {
                        type = "summary";
                    }
                    object.put("type", type);
                    object.put("user", user.getUsername());
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                JSONObject response = null;
                try {
                    // An I/O failure reports false and returns, so the status check below always
                    // sees a response that actually arrived, or null.
                    response = client.sendJson(object);
                } catch (IOException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                try {
                    // The request counts as successful only when the response exists, has a status
                    // and that status is "success". The local notes map is not touched.
                    if (response != null && response.has("status") && response.getString("status").equals("success")) {
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }


    /**
     * Removes the star from one reading format of a note. It sends the same body shape as
     * unreadLater and follows the same result rules.
     */
    public void unstarPost(Note note, ReadingFormat format, BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/unStarThis",
                        getUser().getUsername(), getUser().getToken());
                JSONObject object = new JSONObject();
                try {
                    object.put("_id", note.getId());
                    String type;
                    if(format == ReadingFormat.SHORT) {
                        type = "short";
                    }
                    else if(format == ReadingFormat.LONG) {
                        type = "long";
                    }
                    else if(format == ReadingFormat.CASE_STUDY){
                        type = "caseStudy";
                    }
                    else {
                        type = "summary";
                    }
                    object.put("type", type);
                    object.put("user", user.getUsername());
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                JSONObject response = null;
                try {
                    response = client.sendJson(object);
                } catch (IOException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                try {
                    if (response != null && response.has("status") && response.getString("status").equals("success")) {
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Adds one reading format of a note to the user's read-later list, using the same body and
     * format mapping as the other per-format actions.
     */
    public void readLater(Note note, ReadingFormat format, BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/readLater",
                        getUser().getUsername(), getUser().getToken());
                JSONObject object = new JSONObject();
                try {
                    object.put("_id", note.getId());
                    String type;
                    if(format == ReadingFormat.SHORT) {
                        type = "short";
                    }
                    else if(format == ReadingFormat.LONG) {
                        type = "long";
                    }
                    else if(format == ReadingFormat.CASE_STUDY){
                        type = "caseStudy";
                    }
                    else {
                        type = "summary";
                    }
                    object.put("type", type);
                    object.put("user", user.getUsername());
                }
                catch(JSONException e) {
                    // A failure while building the body returns here without any network call.
                    e.printStackTrace();
                    return;
                }
                JSONObject response = null;
                try {
                    response = client.sendJson(object);
                } catch (IOException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                try {
                    if (response != null && response.has("status") && response.getString("status").equals("success")) {
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Stars one reading format of a note. The body, the format mapping and the success rules match
     * readLater.
     */
    public void starPost(Note note, ReadingFormat format, BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/starThis",
                        getUser().getUsername(), getUser().getToken());
                JSONObject object = new JSONObject();
                try {
                    object.put("_id", note.getId());
                    String type;
                    if(format == ReadingFormat.SHORT) {
                        type = "short";
                    }
                    else if(format == ReadingFormat.LONG) {
                        type = "long";
                    }
                    else if(format == ReadingFormat.CASE_STUDY){
                        type = "caseStudy";
                    }
                    else {
                        type = "summary";
                    }
                    object.put("type", type);
                    object.put("user", user.getUsername());
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    return;
                }
                JSONObject response = null;
                try {
                    response = client.sendJson(object);
                } catch (IOException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                try {
                    if (response != null && response.has("status") && response.getString("status").equals("success")) {
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Clears the mark on one reading format of a note. It is the counterpart of markPost, with the
     * same body and result rules.
     */
    public void unmarkPost(Note note, ReadingFormat format, BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/unmarkThis",
                        getUser().getUsername(), getUser().getToken());
                JSONObject object = new JSONObject();
                try {
                    object.put("_id", note.getId());
                    String type;
                    if(format == ReadingFormat.SHORT) {
                        type = "short";
                    }
                    else if(format == ReadingFormat.LONG) {
                        type = "long";
                    }
                    else if(format == ReadingFormat.CASE_STUDY){
                        type = "caseStudy";
                    }
                    else {
                        type = "summary";
                    }
                    object.put("type", type);
                    object.put("user", user.getUsername());
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                JSONObject response = null;
                try {
                    response = client.sendJson(object);
                } catch (IOException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                try {
                    if (response != null && response.has("status") && response.getString("status").equals("success")) {
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Refreshes the current profile from the server and, on success, starts a subject reload that
     * uses the refreshed fields.
     */
    public void loadProfile(BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/getProfile",
                        getUser().getUsername(), getUser().getToken()
                        );
                JSONObject object = new JSONObject();
                try {
                    object.put("username", user.getUsername());
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                JSONObject response = null;
                try {
                    response = client.sendJson(object);
                    if(response != null && response.has("status") && response.getString("status").equals("success")) {
                        JSONObject jsonObj = response.getJSONObject("data");
                        // The profile is updated in place before loadSubjects starts. That
                        // ordering matters because the subject request reads the role, batch code
                        // and year of study from this object.
                        user.parseFromJson(jsonObj, true);
                        // The subject load runs in its own task with no callback, so the true
                        // reported below does not wait for subjects to arrive.
                        loadSubjects(null);
                        if(callback != null) {
                            callback.onResult(true);
                        }
                    }
                    else {
                        if(callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
                catch(IOException | JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }
    /**
     * Posts a new forum thread authored by the current user. The new thread is not added to
     * forumData; it appears only after a later loadThreads.
     */
    public void createThread(String title, String content, String category,BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {

                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/createNewThread",
                        getUser().getUsername(), getUser().getToken()
                        );
                JSONObject object = new JSONObject();
                try {
                    object.put("author", user.getUsername());
                    object.put("title", title);
                    object.put("content", content);
                    object.put("category", category);

                    // Logs the full request body to standard output before it is sent.
                    System.out.println("Request : " + object.toString());
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                JSONObject response = null;
                try {
                    response = client.sendJson(object);
                    if(response != null && response.has("status") && response.getString("status").equals("success")) {
                        if(callback != null) {
                            callback.onResult(true);
                        }
                    }
                    else {
                        if(callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
                catch(IOException | JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();

    }

    /**
     * Tells the server to end the session. Local state is left as it is; clearing it is done
     * separately by clearSession.
     */
    public void logout(BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/logout",
                        getUser().getUsername(), getUser().getToken()
                        );
                JSONObject object = new JSONObject();
                try {
                    // This endpoint takes the key "userName", spelled differently from the
                    // "username" used by most other requests.
                    object.put("userName", user.getUsername());
                }
                catch(JSONException e) {
                    e.printStackTrace();
                }
                JSONObject response = null;
                try {
                    response = client.sendJson(object);
                    if(response != null && response.has("status") && response.getString("status").equals("success")) {
                        if(callback != null) {
                            callback.onResult(true);
                        }
                    }
                    else {
                        if(callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
                catch(IOException | JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Rebuilds the academics map with the model Subject type. A "user" is filtered by department
     * and years 1 through their year; staff and manager are filtered by their subject codes. The
     * callback gets the live map, or null on failure.
     */
    public void loadAcademics(ObjectCallback callback) {
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/getAcademics",
                        getUser().getUsername(), getUser().getToken()
                        );
                JSONObject object = new JSONObject();
                try {
                    if(user.getRole().equals("user")) {
                        object.put("DeptCode", user.getBatchCode());
                        JSONArray year = new JSONArray();
                        // Inside this branch the role is always "user", so yearof is always the
                        // year of study. The year list is built as in loadSubjects; for example,
                        // year 2 gives [1,2].
                        int yearof = (user.getRole().equals("user"))?user.getYearOfStudy():1;
                        if(yearof >=1) {
                            year.put(1);
                        }
                        if(yearof >= 2) {
                            year.put(2);
                        }
                        if(yearof >= 3) {
                            year.put(3);
                        }
                        if(yearof >= 4) {
                            year.put(4);
                        }
                        object.put("Year", new JSONObject().put("$in", year));
                        object.put("role", user.getRole());
                    }
                    else if(user.getRole().equals("staff") || user.getRole().equals("manager")) {
                        // The codes come from the profile's own subject list, not from the
                        // subjects map, so this path does not depend on loadSubjects having
                        // finished.
                        List<String> subjects = user.getSubjects();
                        JSONArray subs = new JSONArray();
                        for(String s:subjects) {
                            subs.put(s);
                        }
                        object.put("SubjectCode", new JSONObject().put("$in", subs));
                        object.put("role", "staff");
                    }
                    System.out.println("Get Academics Request : "+object.toString());
                    JSONObject response = client.sendJson(object);
                    if(response != null && response.has("status") && response.getString("status").equals("success")) {
                        JSONArray jsonArr = response.getJSONArray("data");
                        // The clear happens only after a successful status, so a failed reload
                        // keeps the previous academics.
                        getAcademics().clear();
                        for(int i = 0;i<jsonArr.length();i++) {
                            JSONObject jsonObj = jsonArr.getJSONObject(i);
                            // The flag tells fromJson whether to parse the entry in staff form. It
                            // is true for staff and manager and false for every other role.
                            com.ralvetro.kecportal.model.Subject subject = new com.ralvetro.kecportal.model.Subject().fromJson(jsonObj, (user.getRole().equals("staff") || user.getRole().equals("manager")));
                            if(subject != null) {
                                // The map was just cleared, so a merge happens only when an id
                                // repeats within this response. The later JSON is then parsed into
                                // the entry stored first.
                                if(getAcademics().containsKey(subject.getId())) {
                                    getAcademics().get(subject.getId()).fromJson(jsonObj, (user.getRole().equals("staff") || user.getRole().equals("manager")));
                                }
                                else {
                                    academics.put(subject.getId(), subject);
                                }
                            }
                        }
                        if(callback != null) {
                            callback.onData(academics);
                        }
                    }
                    else {
                        if(callback != null) {
                            callback.onData(null);
                        }
                    }
                }
                catch(JSONException | IOException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onData(null);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Deletes a note collection on the server and, on success, removes the matching Tag from the
     * local notes map.
     */
    public void removeNote(String noteId, BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/removeNotes",
                        getUser().getUsername(), getUser().getToken()
                        );
                JSONObject object = new JSONObject();
                try {
                    object.put("noteId", noteId);
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                JSONObject response = null;
                try {
                    response = client.sendJson(object);

                } catch (IOException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                try {
                    if (response != null && response.has("status") && response.getString("status").equals("success")) {
                        // Matches on the Tag's id rather than on the key. The break right after
                        // the removal is needed, because carrying on with the iterator after
                        // removing from the map would throw ConcurrentModificationException.
                        for(Map.Entry<String, Tag> entry:getNotes().entrySet()) {
                            Tag tag = entry.getValue();
                            if(tag.getId().equals(noteId)) {
                                getNotes().remove(entry.getKey());
                                break;
                            }
                        }

                        if (callback != null) {
                            callback.onResult(true);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Fetches one page of forum threads limited to the user's subject codes, merges them into
     * forumData, re-sorts newest-first and records the paging markers. Non-"user" roles take their
     * codes from the subjects map, so loadSubjects must have filled it first, or the filter list
     * is empty.
     */
    public void loadThreads(int page, final int per_page, BoolCallback callback) {

        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                JSONObject response;
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/getThreads",
                        getUser().getUsername(), getUser().getToken()
                        );
                JSONObject object = new JSONObject();
                try {
                    object.put("page", page);
                    object.put("per_page", per_page);
                    JSONArray subjectCodes = new JSONArray();
                    // Students first look up their subject codes with a separate academics
                    // request, which runs in the same onWork before the thread request.
                    if(user.getRole().equals("user")) {
                        JsonHttpClient academicsClient = new JsonHttpClient(
                                "http://portal.example:8200/controllers/getAcademics",
                                getUser().getUsername(), getUser().getToken()
                                );
                        JSONObject academicsRequest = new JSONObject();
                        // Unlike loadAcademics, only the current year of study is requested, so
                        // threads from earlier years' subjects are not included.
                        academicsRequest.put("Year", new JSONObject().put("$in", new JSONArray().put(user.getYearOfStudy())));
                        academicsRequest.put("role", "user");
                        academicsRequest.put("DeptCode", user.getBatchCode());
                        System.out.print("Forum Subject List Request : "+academicsRequest.toString());
                        try {
                            response = academicsClient.sendJson(academicsRequest);
                            System.out.println("Forum Subject List : "+response);
                            if(response!= null && response.has("status") && response.getString("status").equals("success")) {
                                JSONArray jsonArray = response.getJSONArray("data");
                                for(int i=0;i<jsonArray.length();i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    subjectCodes.put(jsonObject.getString("SubjectCode"));
                                }
                            }
                            else {
                                if(callback != null) {
                                    callback.onResult(false);
                                }
                                // A failed or non-success lookup ends the whole load before the
                                // thread request is sent.
                                return;
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            if(callback != null) {
                                callback.onResult(false);
                            }
                            return;
                        }
                    }
                    else {
                        // The codes are taken from the cached subjects map in its iteration order.
                        // If the map is empty, the filter is an empty $in list.
                        for(Map.Entry<String, Subject> entry: getSubjects().entrySet()) {
                            Subject sub = entry.getValue();
                            subjectCodes.put(sub.getSubjectCode());
                        }
                    }
                    // The filter is sent as rData.category.$in, so the server matches threads
                    // whose category is any of the collected codes.
                    object.put("rData", new JSONObject().put("category", new JSONObject().put("$in", subjectCodes)));
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                System.out.print("Forum Data Request : "+object.toString());
                try {
                    response = client.sendJson(object);
                }
                catch(IOException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                        return;
                    }
                    return;
                }

                if(response != null) {
                    try {
                        if(response.has("status") && response.getString("status").equals("success")) {
                            JSONArray q = response.getJSONArray("data");
                            for(int i=0;i<q.length();i++) {
                                Question question = new Question().fromJson(q.getJSONObject(i));
                                if (question != null) {
                                    // Questions already cached keep their existing object, so a
                                    // reloaded page never replaces a question that is already in
                                    // the map.
                                    if(!forumData.containsKey(question.getId())) {
                                        forumData.put(question.getId(), question);

                                    }
                                }
                            }
                            // The sort runs after the merge, so newly fetched questions land in
                            // date order among the existing ones rather than at the end.
                            sortForum();
                        }
                        if(response!= null) {
                            // The markers are written after the sort. They overwrite the values
                            // sortForum restored and keep their place after the questions.
                            forumData.put("seeMoreHide", response.getBoolean("seeMoreHide"));
                        }
                        // The requested page number is stored so that callers can tell which page
                        // was loaded last.
                        forumData.put("page", page);
                        if(callback != null) {
                            callback.onResult(true);
                        }
                    }
                    catch(JSONException e) {
                        e.printStackTrace();
                        if(callback != null) {
                            callback.onResult(false);
                            return;
                        }
                    }
                }
                else if(callback != null) {
                    callback.onResult(false);
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Posts a reply to a thread. The body nests the author and the content under "reply", next to
     * the thread id "tid".
     */
    public void postReply(String content,String tid, BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/postReply",
                        getUser().getUsername(), getUser().getToken()
                        );
                JSONObject object = new JSONObject();
                JSONObject rep = new JSONObject();
                try {
                    rep.put("author", user.getUsername());
                    rep.put("content",content);
                    object.put("reply",rep);
                    object.put("tid", tid);
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                        return;
                    }
                }
                JSONObject response;
                try {
                    // The status check is nested inside the I/O try, so a JSON error on the
                    // response and an I/O error both end by reporting false.
                    response = client.sendJson(object);
                    try {
                        if (response != null && response.has("status") && response.getString("status").equals("success")) {
                            if (callback != null) {
                                callback.onResult(true);
                            }
                        } else {
                            if (callback != null) {
                                callback.onResult(false);
                            }
                        }
                    }
                    catch(JSONException e) {
                        e.printStackTrace();
                        if(callback != null) {
                            callback.onResult(false);
                            return;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Marks one reading format of a note, with the same body, format mapping and success rules as
     * the other per-format actions.
     */
    public void markPost(Note note, ReadingFormat format, BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/markThis",
                        getUser().getUsername(), getUser().getToken());
                JSONObject object = new JSONObject();
                try {
                    object.put("_id", note.getId());
                    String type;
                    if(format == ReadingFormat.SHORT) {
                        type = "short";
                    }
                    else if(format == ReadingFormat.LONG) {
                        type = "long";
                    }
                    else if(format == ReadingFormat.CASE_STUDY){
                        type = "caseStudy";
                    }
                    else {
                        type = "summary";
                    }
                    object.put("type", type);
                    object.put("user", user.getUsername());
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                JSONObject response = null;
                try {
                    response = client.sendJson(object);
                } catch (IOException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                try {
                    if (response != null && response.has("status") && response.getString("status").equals("success")) {
                        if (callback != null) {
                            callback.onResult(true);
                        }
                    } else {
                        if (callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Fetches the user's activity counts for the current calendar year and passes the "counts"
     * array to the callback, or null on any failure.
     */
    public void loadMonthlyActivity(ObjectCallback callback) {
        new BackgroundTask(new TaskCallback() {
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/getMonthlyActivity",
                        getUser().getUsername(), getUser().getToken());
                JSONObject object = new JSONObject();
                try {
                    object.put("username", user.getUsername());
                    // The year comes from the device's default calendar at the moment of the call,
                    // so a request made around New Year follows the device clock.
                    object.put("year",Calendar.getInstance().get(Calendar.YEAR));
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onData(null);
                    }
                    return;
                }
                JSONObject response = null;
                try {
                    response = client.sendJson(object);
                    if(response != null)
                        System.out.println("Log Response : "+response.toString());
                    try {
                        if (response != null && response.has("status") && response.getString("status").equals("success")) {
                            // The callback receives the raw JSONArray. How its entries map to
                            // months is left to the caller.
                            JSONArray stats = response.getJSONArray("counts");
                            if(callback != null) {
                                callback.onData(stats);
                            }
                        }
                        else if(callback != null) {
                            callback.onData(null);
                        }
                    }
                    catch(JSONException e) {
                        e.printStackTrace();
                        if(callback != null) {
                            callback.onData(null);
                            return;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onData(null);
                        return;
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Creates a note collection on the server, fetches its question count and adds the new Tag to
     * the notes map. The callback reports true on a success status even if the returned data did
     * not parse into a Tag.
     */
    public void createNote(String noteName, BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/createNote",
                        getUser().getUsername(), getUser().getToken()
                );
                JSONObject object = new JSONObject();
                try {
                    object.put("name", noteName);
                    object.put("username", user.getUsername());
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                JSONObject response;
                try {
                    response = client.sendJson(object);
                    if(response != null && response.has("status") && response.getString("status").equals("success")) {
                        JSONObject data = response.getJSONObject("data");
                        Tag tag = new Tag().fromJson(data);
                        if(tag != null) {
                            //Notes Question Count
                            JsonHttpClient countClient = new JsonHttpClient(
                                    "http://portal.example:8200/controllers/notesQuestionCount",
                                    getUser().getUsername(), getUser().getToken());
                            JSONObject obj = new JSONObject();
                            JSONArray noteIds = new JSONArray();
                            // The count request reuses the notesQuestionCount endpoint with a
                            // one-element id list, so each count array is read at index 0.
                            noteIds.put(tag.getId());
                            obj.put("noteid",noteIds);
                            JSONObject res = countClient.sendJson(obj);
                            if(res != null && res.has("status") && res.getString("status").equals("success")) {
                                // The label is the sum of the three counts. For example, short 0,
                                // long 2 and case 1 give the label "3".
                                int c = res.getJSONArray("short").getInt(0)+res.getJSONArray("long").getInt(0)+res.getJSONArray("case").getInt(0);
                                tag.setLabel(""+c);
                            }
                            // The Tag is stored whether or not the count request succeeded. When
                            // it failed, the label is left as parsed from the create response.
                            notes.put(tag.getId(), tag);
                        }
                        if(callback != null) {
                            callback.onResult(true);
                        }
                    }
                    else {
                        if(callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Adds a note's reading format to a note collection when addToNote is true, or removes it when
     * false. Only the server changes; the local notes map and its count labels stay stale until
     * the next loadNotes.
     */
    public void updateNoteMembership(boolean addToNote, Note note, Tag tag, ReadingFormat format, BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                // The flag chooses between the addToNote and removeFromNote endpoints; both take
                // the same body.
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/"+((addToNote)?"addToNote":"removeFromNote"),
                        getUser().getUsername(), getUser().getToken()
                );
                JSONObject object = new JSONObject();
                try {
                    // "_id" is the note being filed and "noteId" is the target collection's Tag
                    // id. No username is sent, unlike the other per-format actions.
                    object.put("_id",note.getId());
                    object.put("noteId", tag.getId());
                    String type;
                    if(format == ReadingFormat.SHORT) {
                        type = "short";
                    }
                    else if(format == ReadingFormat.LONG) {
                        type = "long";
                    }
                    else if(format == ReadingFormat.CASE_STUDY){
                        type = "caseStudy";
                    }
                    else {
                        type = "summary";
                    }
                    object.put("type", type);
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                JSONObject response = null;
                try {
                    response = client.sendJson(object);
                    if(response != null && response.has("status") && response.getString("status").equals("success")) {
                        if(callback != null) {
                            callback.onResult(true);
                        }
                    }
                    else {
                        if(callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
                catch (IOException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Changes the password by sending MD5 digests of the current and new passwords, never the
     * plain text.
     */
    public void changePassword(String currentPass, String newPass, BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/passChange",
                        getUser().getUsername(), getUser().getToken()
                        );
                JSONObject object = new JSONObject();
                try {
                    object.put("current", AppUtils.md5(currentPass));
                    object.put("new", AppUtils.md5(newPass));
                    // The same digest goes into both "new" and "new2", so the server always
                    // receives a matching confirmation.
                    object.put("new2", AppUtils.md5(newPass));
                    object.put("userName", user.getUsername());
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                    return;
                }
                JSONObject response = null;
                try {
                    response = client.sendJson(object);
                    if(response != null && response.has("status") && response.getString("status").equals("success")) {
                        if(callback != null) {
                            callback.onResult(true);
                        }
                    }
                    else {
                        if(callback != null) {
                            callback.onResult(false);
                        }
                    }
                }
                catch(IOException | JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Edits an existing thread's title, content and category. Like createThread, it does not
     * change forumData.
     */
    public void updateThread(String tid, String title, String content, String category,BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {

                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/updateThread",
                        getUser().getUsername(), getUser().getToken()
                        );
                JSONObject object = new JSONObject();
                try {
                    object.put("tid", tid);
                    object.put("title", title);
                    object.put("content", content);
                    object.put("category", category);
                }
                catch(JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                        return;
                    }
                }
                JSONObject response = null;
                try {
                    response = client.sendJson(object);
                    if(response != null && response.has("status") && response.getString("status").equals("success")) {
                        if(callback != null) {
                            callback.onResult(true);
                        }
                    }
                    else {
                        if(callback != null) {
                            callback.onResult(false);
                            return;
                        }
                    }
                }
                catch(IOException | JSONException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();
    }

    /**
     * Records the best answer on a thread. Building the body and sending it share one try block,
     * so either failure reports false.
     */
    public void markBestAnswer(String tid, String bestAnswerAuthor, String bestAnswer, BoolCallback callback) {
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/bestAnswer",
                        getUser().getUsername(), getUser().getToken()
                        );
                JSONObject object = new JSONObject();
                try {
                    object.put("tid", tid);
                    object.put("bestAnswerAuthor", bestAnswerAuthor);
                    object.put("bestAnswer", bestAnswer);
                    JSONObject response = client.sendJson(object);
                    if(response != null && response.has("status") && response.getString("status").equals("success")) {
                        if(callback != null) {
                            callback.onResult(true);
                        }
                    }
                    else {
                        if(callback != null) {
                            callback.onResult(false);
                        }
                    }
                } catch (JSONException | IOException e) {
                    e.printStackTrace();
                    if(callback != null) {
                        callback.onResult(false);
                    }
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();

    }


    /**
     * Sets the device's push topics for the current user. It enables auto-init, subscribes to the
     * shared topic, unsubscribes from every year-plus-department topic, subscribes to the user's
     * own course topic, and then sends the device token to the server.
     */
    public void subscribeTopics(Activity activity) {
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        //All Users
        FirebaseMessaging.getInstance().subscribeToTopic("allUsers");
        // The two loops cover all 16 combinations of the years first through fourth and the
        // departments cse, it, mech and ece, for example "secondmech". The user's own topic is
        // among them, and it is subscribed again just after.
        for(int i=0;i<4;i++) {
            String year = (i==0)?"first":(i==1)?"second":(i==2)?"third":"fourth";
            for(int j=0;j<4;j++) {
                String dept = (j == 0) ? "cse" : (j == 1) ? "it" : (j == 2) ? "mech" : "ece";
                FirebaseMessaging.getInstance().unsubscribeFromTopic(year + dept);
            }
        }
        // The course topic name comes from AppUtils.getCourseLabel, using the profile's year of
        // study and batch code.
        FirebaseMessaging.getInstance().subscribeToTopic(AppUtils.getCourseLabel(getUser().getYearOfStudy(), getUser().getBatchCode()));

        // The token arrives asynchronously. By then the user may have changed, but the username is
        // read when the listener runs.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.w("FireBase", "getInstanceId failed", task.getException());
                return;
            }
            try {
                // A NullPointerException while reading the token is swallowed, so in that case no
                // token update is sent.
                String token = task.getResult().getToken();
                updateUserToken(user.getUsername(), token);
            }
            catch(NullPointerException e) {

            }
        });
    }
    /**
     * Registers a push token for a username on the server. The result is only printed; nothing is
     * reported back to the caller.
     */
    public void updateUserToken(String username, String token) {

        System.out.println("Token " + token);
        // An empty username returns before any request is made.
        if (username.length() == 0) {
            return;
        }

        // The request goes with the session of the user it is made for, even if that is cleared meanwhile
        final UserProfile session = getUser();
        new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                JsonHttpClient client = new JsonHttpClient(
                        "http://portal.example:8200/controllers/updateUser",
                        session.getUsername(), session.getToken()
                        );
                // A JSONException from these puts is ignored, and the request is still sent with
                // whatever fields made it in.
                JSONObject object = new JSONObject();
                try {
                    object.put("token", token);
                    object.put("username", username);
                } catch (JSONException e) {
                }
                try {
                    JSONObject response = client.sendJson(object);
                    System.out.println("TOKEN Updated " + response);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished() {

            }
        }).execute();

    }

    /**
     * Ends the local session. It first sends an empty push token for the current username, then
     * empties every cache and installs a blank profile.
     */
    public void clearSession() {
        // The token call comes first, while the old profile is still installed. updateUserToken
        // captures that profile, so the request is signed with the old session even though user is
        // replaced just after.
        updateUserToken(user.getUsername(),"");
        academics.clear();
        notes.clear();
        subjects.clear();
        forumData.clear();
        // A blank UserProfile replaces the old one instead of null, so getUser never returns null
        // after a logout. Its fields are simply those of a new UserProfile.
        user = new UserProfile();
    }
}
