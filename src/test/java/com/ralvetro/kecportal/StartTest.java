/*
 * Two basic checks through the harness: Splash hands on to a login form with both fields and a
 * visible button, and the seeded student's credentials reach Home.
 */
package com.ralvetro.kecportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends PortalHarness {

    @Test
    public void splashOpensLoginWithItsFields() {
        Robolectric.buildActivity(Splash.class).setup();
        Login login = next(Login.class);
        assertTrue(login.findViewById(R.id.login_user_name) instanceof EditText);
        assertTrue(login.findViewById(R.id.login_password) instanceof EditText);
        assertTrue(login.findViewById(R.id.sign_in_btn).isShown());
    }

    @Test
    public void seededStudentSignsInToHome() {
        Home home = signIn("737619104042", "student123");
        waitFor("welcome", () -> screenText(home).contains("Welcome Priya Raman!"));
        // After sign-in, the username must be saved as "u" in the "App" preferences.
        assertEquals("737619104042", home.getSharedPreferences("App", 0).getString("u", null));
    }
}
