/*
 * Drives the login screen against the test server: a commercial login by user name and password,
 * and a driver login by a scanned card. launch() builds the screen, stops its sync and picks an
 * area; started() then waits for the next screen the login starts, skipping the scanner, and
 * checks its class. A good commercial login fills the local depositary, type and city tables and
 * saves the account id. A wrong password, a driver's account, a badly formed card, an unknown card
 * and a non-driver card each end in an alert.
 */
package com.dratevio.clubtotalgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import com.dratevio.clubtotalgaz.Model.Depositary;
import com.dratevio.clubtotalgaz.Model.Type;
import com.dratevio.clubtotalgaz.Model.Ville;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Jobs 2 and 3: the commercial login by password and the driver login by card, checked by the server. */
public class LoginTest extends AppHost {

    private LoginActivity launch(boolean commercial) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        stopSync(login);
        if (commercial) {
            login.isCommercialBtn.performClick();
        } else {
            login.isDriverBtn.performClick();
        }
        return login;
    }

    /** The next screen that the login started, past the scanner. */
    private static Intent started(LoginActivity login, Class<?> screen) {
        // A one-element array lets the lambda keep the intent it found, since a lambda may only
        // capture effectively final locals.
        Intent[] next = new Intent[1];
        // A scan first starts the capture screen; that intent is passed over and the wait goes on
        // until a different screen is started.
        waitFor(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null
                && !next[0].getComponent().getClassName().endsWith("CaptureActivity"));
        assertEquals(screen.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static void commercialLogin(LoginActivity login, String user, String password) {
        login.usernameField.setText(user);
        login.passwordField.setText(password);
        login.loginBtn.performClick();
    }

    private static void waitForAlert(String text) {
        waitFor(() -> dialogText().contains(text));
    }

    @Test
    public void commercialLoginLoadsListsAndOpensCommercialScreen() {
        LoginActivity login = launch(true);
        commercialLogin(login, "commercial", "com2024");
        Intent intent = started(login, CommercialActivity_.class);
        // The three counts must come from the lists loaded during the login, checked once the
        // commercial screen has been started.
        assertEquals(2, Depositary.listAll(Depositary.class).size());
        assertEquals(6, Type.listAll(Type.class).size());
        assertEquals(3, Ville.listAll(Ville.class).size());
        // The progress dialog must be closed by the time the next screen is started.
        assertFalse(login.pDialog.isShowing());
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("Casablanca")));
        // The account id is saved under the root login key; the empty default makes a missing
        // value fail the check.
        assertEquals("1101100000001", login.getSharedPreferences("AUTHENTICATION_FILE_NAME", Context.MODE_PRIVATE)
                .getString("Account_RootLoginId", ""));
        // The commercial screen must set up from the intent the login built without throwing.
        Robolectric.buildActivity(CommercialActivity_.class, intent).setup();
    }

    @Test
    public void commercialLoginRefusesWrongPasswordAndDriver() {
        LoginActivity login = launch(true);
        commercialLogin(login, "commercial", "faux");
        waitForAlert("Identifiant ou mot de passe incorrect");
        // Valid credentials of a driver's account: the commercial area refuses them, and no screen
        // is started.
        commercialLogin(login, "camion1", "route1");
        waitForAlert(string(R.string.access_refuse));
        assertNull(shadowOf(login).peekNextStartedActivity());
    }

    @Test
    public void driverLoginByCardOpensDriverScreenWithName() {
        LoginActivity login = launch(false);
        login.DriverSpaceBtn.performClick();
        scan(login, "1101200000011");
        Intent intent = started(login, DriverActivity_.class);
        DriverActivity driver = Robolectric.buildActivity(DriverActivity_.class, intent).setup().get();
        assertEquals(string(R.string.driver_label_begin) + "Hassan Alaoui", driver.attemptedDriverTV.getText().toString());
    }

    @Test
    public void driverLoginRejectsBadFormatUnknownCardAndNonDriver() {
        LoginActivity login = launch(false);
        login.DriverSpaceBtn.performClick();
        // After each rejected scan the area button is pressed again to ask for a new scan: a code
        // in the wrong format, a well-formed card the server rejects, then a known card that is
        // not a driver's.
        scan(login, "ABC123");
        waitForAlert(string(R.string.unmatch_standart_format));
        login.DriverSpaceBtn.performClick();
        scan(login, "1101200000099");
        waitForAlert(string(R.string.rejected_card));
        login.DriverSpaceBtn.performClick();
        scan(login, "1101300000021");
        waitForAlert(string(R.string.access_refuse));
    }
}
