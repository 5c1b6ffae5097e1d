/*
 * Checks the area choice on the login screen across two launches: picking driver hides the
 * commercial choice and shows the driver area, and a fresh launch opens straight on that area, so
 * the choice outlives the activity. The switch-area menu item asks through an AlertDialog whose
 * positive button brings both choices back, after which commercial can be picked. stopSync is
 * called on each screen before the test moves on.
 */
package com.dratevio.clubtotalgaz;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: the user area is chosen, kept for the next start, and switched from the menu. */
public class LoginAreaTest extends AppHost {

    @Test
    public void chosenAreaIsKeptAndSwitchedFromTheMenu() {
        ActivityController<LoginActivity_> first = Robolectric.buildActivity(LoginActivity_.class).setup();
        LoginActivity login = first.get();
        assertEquals(View.VISIBLE, login.isCommercialBtn.getVisibility());
        assertEquals(View.GONE, login.commercialArea.getVisibility());

        login.isDriverBtn.performClick();
        assertEquals(View.VISIBLE, login.driverArea.getVisibility());
        assertEquals(View.GONE, login.commercialArea.getVisibility());
        assertEquals(View.GONE, login.isCommercialBtn.getVisibility());
        // The first screen is destroyed before the second is built, so the second can only learn
        // the area from what was stored.
        stopSync(login);
        first.pause().stop().destroy();

        LoginActivity again = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        assertEquals(View.VISIBLE, again.driverArea.getVisibility());
        assertEquals(View.GONE, again.isDriverBtn.getVisibility());

        again.onOptionsItemSelected(new RoboMenuItem(R.id.action_switch_area));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs anything the button posted, so the checks below see the
        // switched layout.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, again.isCommercialBtn.getVisibility());
        assertEquals(View.VISIBLE, again.isDriverBtn.getVisibility());
        assertEquals(View.GONE, again.driverArea.getVisibility());

        again.isCommercialBtn.performClick();
        assertEquals(View.VISIBLE, again.commercialArea.getVisibility());
        stopSync(again);
    }
}
