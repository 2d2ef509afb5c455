/*
 * Models a user's profile and account details, merging them in from server JSON and writing them
 * back out. parseFromJson copies only the keys that are present, so repeated calls layer partial
 * responses onto the same object, and each call ends by starting a background request that
 * refreshes serverDate. toJson builds the reverse shape: it nests the time stamps under "time" and
 * splits the stored dob and full-name strings back into their parts. splitCode reads the age and
 * batch codes from the username, so it must run after the username is set.
 */
package com.ralvetro.kecportal.model;

import com.ralvetro.kecportal.helper.BackgroundTask;
import com.ralvetro.kecportal.helper.BoolCallback;
import com.ralvetro.kecportal.helper.DateUtils;
import com.ralvetro.kecportal.helper.JsonHttpClient;
import com.ralvetro.kecportal.helper.TaskCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {
   //UserProfile
    private String username="" ;
    private String displayName="" ;
    private String dpUrl="" ;
    private String role="";
    private String batchCode="" ;
    private String ageCode="" ;
    /**
     * parseFromJson caps this at 4; no lower bound is applied.
     */
    private int yearOfStudy = 1;
    //UserDetails
    private String mongoId="";
    private String mobile="" ;
    private String gender="" ;
    private String email="" ;
    private String points="";
    private List<String> subjects = new ArrayList<>();
    private List<String> skillset=new ArrayList<>();

    private String logoutTime="";
    private String passChangeTime="";
    private String loginTime="";
    private String verifyTime="";
    private String signupTime = "";
    /**
     * Stored as date, month and year joined by slashes, the form toJson splits on "/"; for
     * example, date 5, month 3 and year 2001 give "5/3/2001".
     */
    private String dob="";
    /**
     * First and last name joined by one space; toJson takes back only the first two
     * space-separated words.
     */
    private String fullName="";

    private String about = "";
    private String level = "";

    /**
     * A query suffix built from the current time in milliseconds, so a clock of 1234 ms gives
     * "?t=1234"; the constructor and every toJson call rebuild it.
     */
    private String cacheBuster="";

    private String token="";
    /**
     * Set to device time during each parse, then replaced with the server's date when the request
     * in loadServerDate succeeds; that replacement happens in the task's onWork callback.
     */
    public Date serverDate = new Date();
    public UserProfile()
    {
        cacheBuster="?t="+System.currentTimeMillis();
    }
    /**
     * Needs a username of at least 12 characters; a null, empty or shorter one leaves ageCode and
     * batchCode unchanged. For "ABCD21XYZ123", ageCode becomes "21" and batchCode becomes "XYZ".
     */
    public void splitCode()
    {
        String userCode = getUsername();
        if (userCode == null || userCode.isEmpty()) {
            return;
        }
        if(userCode.length()<12)
        {
            return;
        }

        String depcode=userCode.substring(0,4);
        this.ageCode=userCode.substring(4,6);
        this.batchCode=userCode.substring(6,9);
        String rollNo=userCode.substring(9,12);
    }

    public String getAbout() {
        return about;
    }

    public String getAgeCode()
    {
        return this.ageCode;
    }
    public String getBatchCode()
    {
        return  this.batchCode;
    }

    public void setDpUrl(String imgURL) {
        this.dpUrl = imgURL;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDob() {
        return dob;
    }

    public String getDpUrl() {
        return dpUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }
    public String getLevel()
    {
        return level;
    }
    public String getLoginTime() {
        return loginTime;
    }
    public String getLogoutTime() {
        return logoutTime;
    }



    public String getMobile() {
        return mobile;
    }

    public String getFullName() {
        return fullName;
    }

    public String getPassChangeTime() {
        return passChangeTime;
    }

    public String getPoints() {
        return points;
    }

    /**
     * Returns null only if building the main fields throws. dob and name are added in a separate
     * try, so a malformed value only leaves them out.
     */
    public JSONObject toJson() {
        this.cacheBuster="?t="+System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("_id", getMongoId());
            jsonObject.put("username", getUsername());
            jsonObject.put("verified", getVerifyTime());
            jsonObject.put("mobile", getMobile());
            jsonObject.put("about", getAbout());
            jsonObject.put("level", getLevel());
            jsonObject.put("gender", getGender());
            jsonObject.put("email", getEmail());
            jsonObject.put("role", getRole());
            jsonObject.put("points", getPoints());
            jsonObject.put("dpURL", getDpUrl());
            JSONArray subjects = new JSONArray();
            for (String str : getSubjects()) {
                subjects.put(str);
            }
            jsonObject.put("subjects", subjects);
            JSONArray skillset = new JSONArray();
            for (String str : getSkillset()) {
                skillset.put(str);
            }
            jsonObject.put("skillset", skillset);
            JSONObject time = new JSONObject();
            time.put("logout", getLogoutTime())
                    .put("passChange", getPassChangeTime())
                    .put("login", getLoginTime())
                    .put("verify", getVerifyTime())
                    .put("signup", getSignupTime());
            jsonObject.put("time", time);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        try {
            // "5/3/2001" splits into ["5","3","2001"], giving year 2001, month 3 and date 5. A dob
            // with fewer than three parts throws here and is swallowed, which leaves out both dob
            // and name.
            String[] dobArray = getDob().split("/");
            jsonObject.put("dob", new JSONObject().put("year", dobArray[2]).put("month", dobArray[1]).put("date", dobArray[0]));
            // "Ann Lee" gives first "Ann" and last "Lee"; a single word throws out of bounds, and
            // name is left out.
            String[] names = getFullName().split(" ");
            jsonObject.put("name", new JSONObject().put("first", names[0]).put("last", names[1]));
        } catch (Exception ex) {
        }
        return jsonObject;
    }

    public String getRole() {
        return role;
    }

    public String getSignupTime() {
        return signupTime;
    }

    public List<String> getSkillset() {
        return skillset;
    }

    public List<String> getSubjects() {
        return subjects;
    }

    public String getToken() {
        return token;
    }

    public String getCacheBuster() {
        return cacheBuster;
    }

    public String getUsername() {
        return username;
    }

    public String getVerifyTime() {
        return verifyTime;
    }

    public int getYearOfStudy()
    {
        return this.yearOfStudy;
    }

    public String getMongoId() {
        return mongoId;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * A field is overwritten only when its key is present, so absent keys keep their current
     * values. Returns this on success. Returns null if a present key has the wrong type, and
     * fields read before that failure stay changed.
     */
    public UserProfile parseFromJson(JSONObject jsonObject, boolean ignoreAccountPart) {
        try {

            // Both "userName" and "username" are accepted, and when both appear the later
            // "username" wins; likewise "dp" overrides "dpURL".
            if (jsonObject.has("userName"))
                this.username = jsonObject.getString("userName");
            if (jsonObject.has("dispName"))
                this.displayName = jsonObject.getString("dispName");
            if (jsonObject.has("dpURL"))
                this.dpUrl = jsonObject.getString("dpURL");
            if (jsonObject.has("role"))
                this.role = jsonObject.getString("role");

            //UserDetails
            if (jsonObject.has("_id"))
                this.mongoId = jsonObject.getString("_id");
            if (jsonObject.has("username"))
                this.username = jsonObject.getString("username");
            if (jsonObject.has("verified"))
                jsonObject.getBoolean("verified");
            if (jsonObject.has("mobile"))
                this.mobile = jsonObject.getString("mobile");
            if (jsonObject.has("about"))
                this.about = jsonObject.getString("about");
            if (jsonObject.has("level"))
                this.level = jsonObject.getString("level");
            if(jsonObject.has("gender"))
                this.gender=jsonObject.getString("gender");
            if(jsonObject.has("email"))
                this.email=jsonObject.getString("email");
            if (jsonObject.has("role"))
                this.role = jsonObject.getString("role");
            if (jsonObject.has("points"))
                this.points = jsonObject.getString("points");
            if (jsonObject.has("dp"))
                this.dpUrl = jsonObject.getString("dp");


            // Each list is cleared and refilled only when its key exists. Each element is cast to
            // String, so a non-string entry throws a ClassCastException, which this method does
            // not catch.
            if(jsonObject.has("subjects"))
            {
                JSONArray subjectArray=jsonObject.getJSONArray("subjects");
                this.subjects.clear();
                for(int i=0;i<subjectArray.length();i++)
                {
                    this.subjects.add((String) subjectArray.get(i));
                }
            }
            if(jsonObject.has("skillset"))
            {
                JSONArray skillsetArray=jsonObject.getJSONArray("skillset");
                this.skillset.clear();
                for(int i=0;i<skillsetArray.length();i++)
                {
                    this.skillset.add((String)skillsetArray.get(i));
                }
            }
            if(jsonObject.has("time"))
            {
                JSONObject timeObject=jsonObject.getJSONObject("time");
                if(timeObject.has("logout"))
                    this.logoutTime=timeObject.getString("logout");
                if(timeObject.has("passChange"))
                    this.passChangeTime=timeObject.getString("passChange");
                if(timeObject.has("login"))
                    this.loginTime=timeObject.getString("login");
                if(timeObject.has("verify"))
                    this.verifyTime=timeObject.getString("verify");
                if(timeObject.has("signup"))
                    this.signupTime=timeObject.getString("signup");
            }
            // dob and name are rebuilt only when all of their parts exist, so a partial object
            // keeps the old value.
            if(jsonObject.has("dob"))
            {
                JSONObject dobObject=jsonObject .getJSONObject("dob");
                if(dobObject.has("date") && dobObject.has("month") && dobObject.has("year") )
                    this.dob=dobObject.getString("date")+"/"+dobObject.getString("month")+"/"+dobObject.getString("year");
            }
            if(jsonObject.has("name"))
            {
                JSONObject nameObject=jsonObject.getJSONObject("name");
                if(nameObject.has("first") && nameObject.has("last"))
                    this.fullName=nameObject.getString("first")+" "+nameObject.getString("last");
            }

          // Token and year of study are skipped when ignoreAccountPart is true, so a caller can
          // merge profile data without touching these account fields. An empty token also keeps
          // the old one.
          if (!ignoreAccountPart && jsonObject.has("token") && !jsonObject.getString("token").isEmpty()) {
                token = jsonObject.getString("token");
            }
            // Values above 4 are capped, so a Yos of 6 stores 4.
            if(!ignoreAccountPart && jsonObject.has("Yos")) {
                this.yearOfStudy = jsonObject.getInt("Yos");
                if (yearOfStudy > 4)
                    this.yearOfStudy = 4;
            }
            // Runs after every successful parse and starts a new background request each time;
            // this method returns before the server date arrives.
            loadServerDate(null);
            return this;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Sets serverDate to device time at once, so it reflects this call even if the request fails.
     * It then asks the server in the background, using this profile's username and token.
     */
    private void loadServerDate(BoolCallback boolCallback ) {
        this.serverDate = Calendar.getInstance().getTime();
        BackgroundTask backgroundTask = new BackgroundTask(new TaskCallback() {
            @Override
            public void onWork() {
                JsonHttpClient dateClient = new JsonHttpClient("http://portal.example:8200/controllers/getDate", getUsername(), getToken());
                JSONObject jsonObject = new JSONObject();
                try {
                    JSONObject response = dateClient.sendJson(jsonObject);
                    // Only a "success" status replaces serverDate, parsed with the pattern
                    // yyyy-MM-dd'T'HH:mm:ss. The callback still reports true for any other status,
                    // but it is skipped on IO or JSON errors.
                    if (response.has("status") && response.getString("status").equals("success")) {
                        serverDate = DateUtils.Companion.fromString(response.getString("date"), "yyyy-MM-dd'T'HH:mm:ss");
                    }
                    if(boolCallback!=null)
                        boolCallback.onResult(true);

                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFinished() {

            }
        });
        backgroundTask.execute();
    }
}
