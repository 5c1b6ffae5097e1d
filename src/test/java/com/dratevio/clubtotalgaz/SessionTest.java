/*
 * Checks the three ways a logged-in session ends: the logout button, the logout menu item, and a
 * resume after the stored session start has been pushed more than 300 seconds back. Each way is
 * expected to start the login activity. The button and timeout ways also check that the
 * authentication preferences are emptied. The last test checks that the login start carries both
 * NEW_TASK and CLEAR_TASK, whether it comes from a screen opened on top or from the commercial
 * screen itself.
 */
package com.dratevio.clubtotalgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Job 12: logout from the button or the menu, and the session's end after 300 s in the background. */
public class SessionTest extends CommercialHost {

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void logoutFromTheButtonAndTheMenuGoesBackToLogin() {
        CommercialActivity commercial = commercial().get();
        // Checking the stored root login id first shows that the emptiness asserted after logout
        // is a change made by logout, not the state the test began in.
        assertEquals("1101100000001", prefs(commercial, "AUTHENTICATION_FILE_NAME").getString("Account_RootLoginId", ""));
        commercial.logoutBtn.performClick();
        started(commercial, LoginActivity_.class);
        assertTrue(prefs(commercial, "AUTHENTICATION_FILE_NAME").getAll().isEmpty());

        // The same activity is used again after the first logout, so this only checks that the
        // menu path also starts the login screen; the preferences are already empty by now.
        commercial.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        started(commercial, LoginActivity_.class);
    }

    @Test
    public void moreThan300SecondsInTheBackgroundEndsTheSession() {
        ActivityController<CommercialActivity_> commercial = commercial();
        commercial.pause();
        SharedPreferences session = prefs(commercial.get(), "SESSION_DETAILS");
        // Moves tStart back by 301000 ms, one second past the limit: a stored start T becomes T −
        // 301000, so on resume about 301 s appear to have passed. It is written while paused so
        // that the resume reads it.
        session.edit().putLong("tStart", session.getLong("tStart", 0) - 301000).apply();
        commercial.resume();

        assertEquals(string(R.string.session_expired_msg), ShadowToast.getTextOfLatestToast());
        started(commercial.get(), LoginActivity_.class);
        assertTrue(prefs(commercial.get(), "AUTHENTICATION_FILE_NAME").getAll().isEmpty());
    }

    @Test
    public void theLoginScreenTakesTheLoggedInScreensUnderItAway() {
        ActivityController<CommercialActivity_> commercial = commercial();
        commercial.get().fileMemberBtn.performClick();
        ActivityController<ShowMemberActivity_> file = open(commercial, ShowMemberActivity_.class);
        file.pause();
        SharedPreferences session = prefs(file.get(), "SESSION_DETAILS");
        session.edit().putLong("tStart", session.getLong("tStart", 0) - 301000).apply();
        file.resume();
        // Masking the intent's flags with both bits keeps only these two, so the check passes only
        // when both are set, whatever other flags the intent has.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, started(file.get(), LoginActivity_.class).getFlags() & flags);

        commercial.get().logoutBtn.performClick();
        assertEquals(flags, started(commercial.get(), LoginActivity_.class).getFlags() & flags);
    }
}
