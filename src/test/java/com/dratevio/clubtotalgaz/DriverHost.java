package com.dratevio.clubtotalgaz;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The driver's side: a driver logged in from the launcher, the GPS placed, the screens the app starts. */
public abstract class DriverHost extends AppHost {

    static final String DRIVER_CARD = "1101200000011";

    /** Places the device at the position, on the GPS and the network providers. */
    protected static void locate(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            shadowOf(manager).setProviderEnabled(provider, true);
            Location location = new Location(provider);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setAccuracy(10);
            location.setTime(System.currentTimeMillis());
            shadowOf(manager).simulateLocation(location);
        }
    }

    /** Logs the seed driver in from the launcher and opens the driver screen it starts. */
    protected ActivityController<DriverActivity_> driverScreen() {
        ActivityController<LoginActivity_> controller = Robolectric.buildActivity(LoginActivity_.class).setup();
        LoginActivity login = controller.get();
        login.isDriverBtn.performClick();
        login.DriverSpaceBtn.performClick();
        scan(login, DRIVER_CARD);
        Intent intent = next(login, DriverActivity_.class);
        login.timer.cancel();
        controller.pause().stop();
        return Robolectric.buildActivity(DriverActivity_.class, intent).setup();
    }

    /** Waits for the activity to start a screen of that class, and returns the intent it used. */
    protected static Intent next(Activity from, Class<?> screen) {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }
}
