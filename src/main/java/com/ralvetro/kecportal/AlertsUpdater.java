/*
 * Builds and sends one JSON request to the server's alerts-update endpoint as a background task
 * callback, using the logged-in user held by the application object reached through the Alerts
 * activity. The body depends on the user's role: students send username, course topic and batch
 * year, while staff and managers send only their username. Nothing is done when the work finishes.
 */
package com.ralvetro.kecportal;

import com.ralvetro.kecportal.helper.AppDelegate;
import com.ralvetro.kecportal.helper.AppUtils;
import com.ralvetro.kecportal.helper.JsonHttpClient;
import com.ralvetro.kecportal.helper.TaskCallback;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

class AlertsUpdater implements TaskCallback {

    final Alerts alerts;

    AlertsUpdater(Alerts alerts) {
        this.alerts = alerts;
    }

    @Override
    public void onWork() {
        AppDelegate app = (AppDelegate) alerts.getApplication();
        JsonHttpClient client = new JsonHttpClient("http://www.portal.example:8200/controllers/updateAlerts",
                app.getUser().getUsername(), app.getUser().getToken());
        JSONObject object = new JSONObject();
        try {
            // Any other role leaves the object empty, and it is still sent below.
            if (app.getUser().getRole().equals("user")) {
                object.put("username", app.getUser().getUsername());
                object.put("topic", AppUtils.getCourseLabel(app.getUser().getYearOfStudy(), app.getUser().getBatchCode()));
                // An age code of "19" gives a batch of 2019; a non-numeric code throws
                // NumberFormatException, which is not caught here because only JSONException is.
                object.put("batch", Integer.parseInt(app.getUser().getAgeCode()) + 2000);
            } else if (app.getUser().getRole().equals("staff") || app.getUser().getRole().equals("manager")) {
                object.put("username", app.getUser().getUsername());
            }
        } catch (JSONException e) {

        }
        try {
            // The response is not read; only an IOException is reported, by its stack trace.
            client.sendJson(object);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinished() {

    }

}
