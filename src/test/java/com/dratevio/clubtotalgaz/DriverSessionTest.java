/*
 * Tests the driver screen's logout paths and its session timeout, using the driver stored in the
 * CONNECTED_DRIVER preferences as the mark of who is logged in. background() pauses a screen,
 * moves the stored pause time back by a number of seconds and resumes it, so the resume sees that
 * much time go by without waiting. Logout by button or by menu, and a resume after 301 s, each
 * start the login screen and clear the stored driver, while 290 s leaves the session alone. The
 * last test stores a driver by hand while offline, so the driver screen has no local user to act
 * for.
 */
package com.dratevio.clubtotalgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The driver screen's logout (button and menu) and its session expiry after 300 s in the background. */
public class DriverSessionTest extends DriverHost {

    /**
     * The card of the logged-in driver, or null once a logout or an expiry has removed it.
     */
    private static String connectedDriver() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("CONNECTED_DRIVER", Context.MODE_PRIVATE)
                .getString("Account_RootLoginId", null);
    }

    /** The app reads the wall clock: the time in the background is told by moving back the pause time it kept. */
    private static void background(ActivityController<?> screen, int seconds) {
        screen.pause();
        SharedPreferences session = RuntimeEnvironment.getApplication().getSharedPreferences("SESSION_DETAILS", Context.MODE_PRIVATE);
        // For 301 s a stored time T becomes T - 301000 ms; a missing value starts from 0, and
        // commit() writes it before the resume reads it.
        session.edit().putLong("tStart", session.getLong("tStart", 0) - seconds * 1000L).commit();
        screen.resume();
    }

    @Test
    public void logoutFromTheButtonAndTheMenu() {
        // driverScreen() logs in through the launcher, so the stored driver is set before the
        // logout is tried.
        DriverActivity driver = driverScreen().get();
        assertEquals(DRIVER_CARD, connectedDriver());
        driver.logoutBtn.performClick();
        started(driver, LoginActivity_.class);
        assertNull(connectedDriver());

        // A second login from scratch stores the driver again, so the menu path is checked on its
        // own.
        DriverActivity again = driverScreen().get();
        assertEquals(DRIVER_CARD, connectedDriver());
        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_logout));
        started(again, LoginActivity_.class);
        assertNull(connectedDriver());
    }

    @Test
    public void sessionExpiresAfterFiveMinutesInTheBackground() {
        ActivityController<DriverActivity_> screen = driverScreen();
        // 290 s is under the limit: the driver stays stored and no screen is started.
        background(screen, 290);
        assertEquals(DRIVER_CARD, connectedDriver());
        assertNull(shadowOf(screen.get()).getNextStartedActivity());

        // Past the limit, the resume starts the login screen, shows the expiry toast and removes
        // the stored driver.
        background(screen, 301);
        started(screen.get(), LoginActivity_.class);
        assertEquals(string(R.string.session_expired_msg), ShadowToast.getTextOfLatestToast());
        assertNull(connectedDriver());
    }

    @Test
    public void anExpiredSessionTakesTheScreensUnderTheLoginScreenAway() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowStockActivity_.class).putExtra("driverCardId", DRIVER_CARD);
        ActivityController<ShowStockActivity_> stock = Robolectric.buildActivity(ShowStockActivity_.class, intent).setup();
        background(stock, 301);
        // Both flags must be set on the login intent so the screens under it leave the task; the
        // mask ignores any other flags.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, started(stock.get(), LoginActivity_.class).getFlags() & flags);
    }

    @Test
    public void aDriverUnknownHereAndOfflineGetsAnAlertFromTheButtons() {
        // The driver is marked logged in without a login and offline() cuts the server, so the
        // sale button finds no user and alerts.
        RuntimeEnvironment.getApplication().getSharedPreferences("CONNECTED_DRIVER", Context.MODE_PRIVATE).edit()
                .putString("Account_RootLoginId", DRIVER_CARD).commit();
        offline();
        DriverActivity driver = Robolectric.buildActivity(DriverActivity_.class).setup().get();
        driver.venteBtn.performClick();
        assertEquals(string(R.string.user_not_found) + "\nOk\n", dialogText());
    }
}
