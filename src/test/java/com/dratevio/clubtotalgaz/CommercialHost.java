package com.dratevio.clubtotalgaz;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The commercial's jobs start from a login through the launcher, as the seed commercial. */
public abstract class CommercialHost extends AppHost {

    /** Logs in from the launcher and opens the commercial screen that the login starts; no sync runs meanwhile. */
    protected static ActivityController<CommercialActivity_> commercial() {
        ActivityController<LoginActivity_> login = Robolectric.buildActivity(LoginActivity_.class).setup();
        stopSync(login.get());
        login.get().isCommercialBtn.performClick();
        login.get().usernameField.setText("commercial");
        login.get().passwordField.setText("com2024");
        login.get().loginBtn.performClick();
        return open(login, CommercialActivity_.class);
    }

    /** Waits for the activity to start the screen, pauses it and brings that screen up, as the device would. */
    protected static <T extends Activity> ActivityController<T> open(ActivityController<?> from, Class<T> screen) {
        Intent intent = started(from.get(), screen);
        from.pause();
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Lets the server answer calls that change nothing on screen. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }
}
