/*
 * Tests the point-of-sale file opened from the driver screen. scanFile destroys any previous file,
 * builds or resumes the driver screen, clicks its file button, builds ShowPdvActivity from the
 * intent the driver started and scans a code into it. The tests cover online edits reaching the
 * server and the local User row, and offline edits being shown at once and queued as waiting
 * ChangePhoneRequest rows. They also cover the fallback to the kept copy when Find fails, and the
 * refusal of the driver's own card, an agent's card, an unknown card and a malformed code.
 */
package com.dratevio.clubtotalgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import com.dratevio.clubtotalgaz.Model.ChangePhoneRequest;
import com.dratevio.clubtotalgaz.Model.User;
import com.google.gson.JsonObject;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 15: the point-of-sale file, opened by a scan from the driver screen, and its phone and names edited. */
public class ShowPdvTest extends DriverHost {

    /**
     * Kept across scanFile calls: driver is built once and then resumed, and file holds the one
     * ShowPdvActivity alive so that the next call can destroy it first.
     */
    private ActivityController<DriverActivity_> driver;
    private ActivityController<ShowPdvActivity_> file;

    /** Closes the file shown, opens a new one from the driver screen and answers its scanner with the code. */
    private ShowPdvActivity scanFile(String code) {
        if (file != null) {
            // Destroying the previous file first means only one ShowPdvActivity is alive at a
            // time.
            file.pause().stop().destroy();
        }
        driver = driver == null ? driverScreen() : driver.resume();
        driver.get().pdvFileBtn.performClick();
        Intent intent = started(driver.get(), ShowPdvActivity_.class);
        driver.pause();
        // The file screen is built from the exact intent the driver started, so any extras the
        // driver put in it reach the file screen.
        file = Robolectric.buildActivity(ShowPdvActivity_.class, intent).setup();
        scan(file.get(), code);
        return file.get();
    }

    private static void edit(ShowPdvActivity file, String phone, String lastName, String firstName) {
        file.modifyMemberBtn.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editPhone)).setText(phone);
        ((EditText) dialog.findViewById(R.id.editLastName)).setText(lastName);
        ((EditText) dialog.findViewById(R.id.editFirstName)).setText(firstName);
        dialog.findViewById(R.id.execModifyBtn).performClick();
        // Idling the main looper runs the work the click posted, so offline edits are already on
        // screen when the asserts that follow run without a waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pointOfSaleIsShownAndEditedOnlineOrQueuedOffline() {
        ShowPdvActivity file = scanFile("1101400000031");
        waitFor(() -> file.tvNom.getText().toString().equals("Atlas"));
        assertEquals("0612345631", file.tvPhone.getText().toString());
        assertEquals("POS", file.tvType.getText().toString());
        assertEquals("1101400000031", file.tvTag.getText().toString());

        edit(file, "0611111111", "Atlas Nord", "Epicerie");
        waitFor(() -> string(R.string.pdv_updated).equals(ShadowToast.getTextOfLatestToast()));
        JsonObject atServer = server.memberByCard("1101100000031");
        assertEquals("0611111111", atServer.get("mobilenumber").getAsString());
        assertEquals("Atlas Nord", atServer.get("lastname").getAsString());
        // The online edit is also written to the local User row for the card, which the offline
        // lookup at the end relies on.
        assertEquals("0611111111", User.find(User.class, "card_id = ?", "1101100000031").get(0).getPhone());

        // The same open file is edited again after going offline; the queue should gain one
        // waiting row while the server keeps the online phone 0611111111.
        offline();
        edit(file, "0622222222", "Atlas Sud", "Epicerie");
        assertEquals("0622222222", file.tvPhone.getText().toString());
        assertEquals("Atlas Sud", file.tvNom.getText().toString());
        List<ChangePhoneRequest> queued = ChangePhoneRequest.find(ChangePhoneRequest.class, "status = ?", "waiting");
        assertEquals(1, queued.size());
        assertEquals("1101100000031", queued.get(0).getTag());
        assertEquals("0622222222", queued.get(0).getPhone());
        assertEquals("Atlas Sud", queued.get(0).getLastname());
        assertEquals("0611111111", server.memberByCard("1101100000031").get("mobilenumber").getAsString());

        // Opened by card while offline, the screen shows Atlas Nord from the local row saved by
        // the online edit, not Atlas Sud from the queued one.
        ShowPdvActivity fromDevice = scanFile("1101100000031");
        assertEquals("Atlas Nord", fromDevice.tvNom.getText().toString());
    }

    @Test
    public void serverErrorsAfterTheLookupAreReportedOrFallBackToTheKeptCopy() {
        ShowPdvActivity file = scanFile("1101100000032");
        file.modifyMemberBtn.performClick();
        waitFor(() -> file.tvNom.getText().toString().equals("Anfa"));
        // Only Updatephone fails, and only after the lookup has succeeded, so the edit is expected
        // to close the screen with the 500 message.
        server.fail("Updatephone");
        edit(file, "0611111111", "Anfa", "Droguerie");
        waitFor(file::isFinishing);
        assertEquals(string(R.string.api_error_500), ShadowToast.getTextOfLatestToast());

        ShowPdvActivity byTag = scanFile("1101400000032");
        // Find fails only after the tag lookup has shown the point of sale, so the refresh falls
        // back to the copy kept from the earlier lookups.
        server.fail("Find");
        byTag.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh_member));
        waitFor(() -> byTag.notSyncYet.getVisibility() == View.VISIBLE);
        assertEquals("Anfa", byTag.tvNom.getText().toString());
        assertFalse(byTag.isFinishing());
    }

    @Test
    public void driversAgentsAndUnknownCodesAreRefused() {
        // The driver's own card is refused at once, without a wait, so the toast and the finishing
        // state are checked straight after the scan.
        ShowPdvActivity ownCard = scanFile(DRIVER_CARD);
        assertEquals(string(R.string.rejected_card), ShadowToast.getTextOfLatestToast());
        assertTrue(ownCard.isFinishing());

        // An agent's card is refused only after a lookup, hence the wait, and its name is never
        // put on screen.
        ShowPdvActivity agent = scanFile("1101300000021");
        waitFor(agent::isFinishing);
        assertEquals(string(R.string.rejected_card), ShadowToast.getTextOfLatestToast());
        assertEquals("", agent.tvNom.getText().toString());

        ShowPdvActivity unknown = scanFile("1101100000077");
        waitFor(unknown::isFinishing);
        // An unknown card gets the server's not-found message as its toast, instead of the
        // rejected-card text.
        assertEquals("Membre introuvable", ShadowToast.getTextOfLatestToast());

        // A five-digit code is refused at once, like the driver's own card, with no wait.
        ShowPdvActivity notACode = scanFile("12345");
        assertEquals(string(R.string.rejected_card), ShadowToast.getTextOfLatestToast());
        assertTrue(notACode.isFinishing());
    }
}
