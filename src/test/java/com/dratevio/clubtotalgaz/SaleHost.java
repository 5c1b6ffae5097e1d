package com.dratevio.clubtotalgaz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The driver's side as a user reaches it: login from the launcher, screens followed as the app starts them. */
public abstract class SaleHost extends DriverHost {

    static final String AGENT_CARD = "1101300000021";
    static final String ATLAS_CARD = "1101100000031";
    static final String ATLAS_TAG = "1101400000031";

    private final List<Intent> started = new ArrayList<>();

    /** Logs the seed driver in from the launcher and opens the driver screen it starts. */
    protected DriverActivity loginDriver() {
        return driverScreen().get();
    }

    /** Waits for the app to start a screen of that class, and returns the intent it used. */
    protected Intent next(Class<?> screen) {
        Application app = RuntimeEnvironment.getApplication();
        waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
                started.add(i);
            }
            return started.stream().anyMatch(i -> is(i, screen));
        });
        Intent intent = started.stream().filter(i -> is(i, screen)).findFirst().get();
        started.clear();
        return intent;
    }

    /** Opens the screen the intent names, as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Intent intent) {
        try {
            Class<T> screen = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Follows the screen of that class that the app starts next. */
    protected <T extends Activity> T follow(Class<T> screen) {
        return open(next(screen));
    }

    /** Presses the driver screen's depot button, scans the depot agent's card and opens the depot screen. */
    protected AgentDepotActivity visitDepot(DriverActivity driver) {
        clearScans();
        driver.depotBtn.performClick();
        scan(driver, AGENT_CARD);
        return follow(AgentDepotActivity_.class);
    }

    /** Books a stock leaving the depot (B12, B03, B06, B34) and returns to the driver screen. */
    protected DriverActivity loadStock(DriverActivity driver, int b12, int b03, int b06, int b34) {
        AgentDepotActivity depot = visitDepot(driver);
        type(depot.s_b12Qte, b12);
        type(depot.s_b03Qte, b03);
        type(depot.s_b06Qte, b06);
        type(depot.s_b34Qte, b34);
        depot.validerSortieBtn.performClick();
        return follow(DriverActivity_.class);
    }

    /** Presses the sale button and waits for the nearest points of sale (the device placed in Casablanca first). */
    protected VenteActivity openSaleRound(DriverActivity driver) {
        locate(33.5731, -7.5898);
        driver.venteBtn.performClick();
        VenteActivity vente = follow(VenteActivity_.class);
        waitFor(() -> vente.PDVlistView.getAdapter() != null);
        return vente;
    }

    /** Taps a listed point of sale and scans the code. */
    protected static void pick(VenteActivity vente, int position, String code) {
        clearScans();
        vente.PDVlistView.performItemClick(null, position, position);
        scan(vente, code);
    }

    /** Picks the nearest point of sale, scans its tag, starts selling and opens the first step. */
    protected <T extends Activity> T startSale(DriverActivity driver, Class<T> firstStep) {
        VenteActivity vente = openSaleRound(driver);
        pick(vente, 0, ATLAS_TAG);
        ShadowDialog.getLatestDialog().findViewById(R.id.startSellingBtn).performClick();
        follow(OrderLineActivity_.class);
        return follow(firstStep);
    }

    /** Presses a button of the screen and opens the screen of that class that it starts. */
    protected <T extends Activity> T press(Activity from, int button, Class<T> screen) {
        from.findViewById(button).performClick();
        return follow(screen);
    }

    /** The text of a view of the screen. */
    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Types into a field of the screen, through its filters as a keyboard would. */
    protected static void type(Activity screen, int id, String value) {
        ((EditText) screen.findViewById(id)).setText(value);
    }

    /** Drops the scans and other screens asked for with a result so far, so scan() answers the next one. */
    protected static void clearScans() {
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivityForResult() != null) {
        }
    }

    protected static void type(EditText field, int quantity) {
        field.setText(quantity == 0 ? "" : String.valueOf(quantity));
    }

    private static boolean is(Intent intent, Class<?> screen) {
        return intent.getComponent() != null && intent.getComponent().getClassName().equals(screen.getName());
    }
}
