package com.dratevio.clubtotalgaz;

import android.content.Intent;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The driver's side: a driver logged in from the launcher, the GPS placed, the screens the app starts. */
public abstract class DriverHost extends AppHost {

    static final String DRIVER_CARD = "1101200000011";

    /** Logs the seed driver in from the launcher and opens the driver screen it starts. */
    protected ActivityController<DriverActivity_> driverScreen() {
        ActivityController<LoginActivity_> controller = Robolectric.buildActivity(LoginActivity_.class).setup();
        LoginActivity login = controller.get();
        login.isDriverBtn.performClick();
        login.DriverSpaceBtn.performClick();
        scan(login, DRIVER_CARD);
        Intent intent = started(login, DriverActivity_.class);
        stopSync(login);
        controller.pause().stop();
        return Robolectric.buildActivity(DriverActivity_.class, intent).setup();
    }
}
