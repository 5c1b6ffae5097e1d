package com.dratevio.clubtotalgaz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Spinner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The commercial's jobs start from a login through the launcher, as the seed commercial. */
public abstract class CommercialHost extends AppHost {

    /** Logs in from the launcher and opens the commercial screen that the login starts; no sync runs meanwhile. */
    protected static ActivityController<CommercialActivity_> commercial() {
        ActivityController<LoginActivity_> login = Robolectric.buildActivity(LoginActivity_.class).setup();
        login.get().timer.cancel();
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

    /** The next intent that the activity started for this screen, waited for. */
    protected static Intent started(Activity from, Class<?> screen) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Lets the server answer calls that change nothing on screen. */
    protected static void settle() {
        long end = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
    }

    /** The device's position, from the GPS and the network alike. */
    protected static void locate(double lat, double lng) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(lm).setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            shadowOf(lm).simulateLocation(location);
        }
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
