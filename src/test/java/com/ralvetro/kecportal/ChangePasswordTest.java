/*
 * Drives Profile's change-password dialog. openForm taps the button and takes the latest dialog.
 * submit fills the current and two new password fields, taps Change and waits for a MaterialDialog
 * whose content is a single sentence ending in a period. The tests check each validation message
 * and that a correct change closes the form and lets the user sign in with the new password.
 */
package com.ralvetro.kecportal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ChangePasswordTest extends PortalHarness {

    /** Opens the change-password form from Profile's button. */
    static Dialog openForm(Profile p) {
        p.findViewById(R.id.profile_update_password_btn).performClick();
        Dialog form = ShadowDialog.getLatestDialog();
        assertTrue(form.isShowing());
        return form;
    }

    /** Fills the form, taps Change and returns the text of the message it shows. */
    static String submit(Dialog form, String current, String new1, String new2) {
        // Clearing the recorded dialogs means getLatestDialog can only return a message shown
        // after this tap, not the previous submit's message.
        ShadowDialog.reset();
        ((EditText) form.findViewById(R.id.current_pass)).setText(current);
        ((EditText) form.findViewById(R.id.confirm_one)).setText(new1);
        ((EditText) form.findViewById(R.id.confirm_two)).setText(new2);
        form.findViewById(R.id.change_pass).performClick();
        // The pattern matches text that ends at its only period, so the wait holds until the
        // dialog's content has been filled in.
        waitFor("a message", () -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString().matches("[^.]+\\."));
        return ((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString();
    }

    @Test
    public void eachRuleGivesItsMessage() {
        Dialog form = openForm(ProfileTest.openProfile("737619104015", "student456"));
        // A lone space is reported as an empty current password.
        assertEquals("Current Password cannot be empty.", submit(form, " ", "newpass12", "newpass12"));
        assertEquals("Password cannot be empty.", submit(form, "student456", "newpass12", ""));
        // "abc 1234" is eight characters long yet fails the minimum, so the space does not count
        // towards the length.
        assertEquals("Password should be at least 8 characters.", submit(form, "student456", "abc 1234", "abc 1234"));
        // Sixteen characters exceeds the maximum of 15.
        assertEquals("Password can be maximum 15 characters.", submit(form, "student456", "abcdefgh12345678", "abcdefgh12345678"));
        // Eight letters meet the length rule but contain no digit.
        assertEquals("Password should contain at least one numeric value.", submit(form, "student456", "abcdefgh", "abcdefgh"));
        assertEquals("Password cannot match.", submit(form, "student456", "newpass12", "newpass13"));
        // Every rejected submission leaves the form open, so one form serves all six checks.
        assertTrue(form.isShowing());
    }

    @Test
    public void validChangeNeedsTheRightCurrentPasswordAndTheNewOneSignsIn() {
        Dialog form = openForm(ProfileTest.openProfile("737619104042", "student123"));
        // The portal rejects a wrong current password; the form stays open for another try.
        assertEquals("Unable to change the password try again.", submit(form, "wrong123", "fresh2024", "fresh2024"));
        assertTrue(form.isShowing());
        assertEquals("Password successfully changed.", submit(form, "student123", "fresh2024", "fresh2024"));
        // Only a successful change dismisses the form.
        assertFalse(form.isShowing());
        // Signing in again with the new password and seeing the welcome text shows the change was
        // stored on the portal.
        Home home = signIn("737619104042", "fresh2024");
        waitFor("welcome", () -> screenText(home).contains("Welcome Priya Raman!"));
    }
}
