/*
 * Tests of the driver's new point-of-sale form, opened from the driver screen with a location set.
 * fill types the phone, picks the type, scans tag and card, and ticks the terms. confirm presses
 * whichever of confirm or update is visible, lets the main looper run and returns the summary
 * dialog. Pressing that dialog's OK sends the request. The tests cover creation on the server,
 * update mode for a known tag, local keeping offline, and refusals by the form and by the server;
 * answer waits for the server's message and fails with the text actually shown.
 */
package com.dratevio.clubtotalgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import com.dratevio.clubtotalgaz.Model.User;
import com.google.gson.JsonObject;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 14: the driver's new point of sale, created or updated at the server, or kept on the device offline. */
public class CreatePdvTest extends DriverHost {

    /** Opens the form from the driver screen, which goes to the background. */
    private CreatePdvActivity openForm() {
        locate(33.5731, -7.5898);
        ActivityController<DriverActivity_> driver = driverScreen();
        driver.get().createPdvBtn.performClick();
        // The driver screen is paused only after its launch intent is taken, and the form is built
        // from that intent.
        Intent intent = started(driver.get(), CreatePdvActivity_.class);
        driver.pause();
        return Robolectric.buildActivity(CreatePdvActivity_.class, intent).setup().get();
    }

    /** Types the phone, picks the type, scans the tag and the card, ticks the terms and confirms. */
    private static void fill(CreatePdvActivity form, String type, String tag, String card) {
        ((EditText) form.findViewById(R.id.phoneInput)).setText("0612345699");
        Spinner types = form.findViewById(R.id.typeSpinner);
        // Unlike select, an unknown type leaves the spinner where it is without failing; with
        // duplicates, the last match is selected.
        for (int i = 0; i < types.getCount(); i++) {
            if (types.getItemAtPosition(i).equals(type)) {
                types.setSelection(i);
            }
        }
        form.findViewById(R.id.tag_btn).performLongClick();
        scan(form, tag);
        form.findViewById(R.id.card_btn).performLongClick();
        scan(form, card);
        form.findViewById(R.id.cguCheckBox).performClick();
    }

    private static Dialog confirm(CreatePdvActivity form) {
        // In update mode the confirm button is gone, so the update button is pressed instead.
        View button = form.confirmBtn.getVisibility() == View.VISIBLE ? form.confirmBtn : form.updateButton;
        button.performClick();
        // Running the main looper lets the summary dialog show before it is fetched as the latest
        // dialog.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for the alert that shows the server's answer. */
    private static void answer(String message) {
        try {
            waitFor(() -> dialogText().contains(message));
        } catch (AssertionError e) {
            // The dialog text on screen is put in the failure message, so a wrong answer can be
            // seen.
            throw new AssertionError("shown: " + dialogText(), e);
        }
    }

    @Test
    public void newPointOfSaleIsCreatedAtTheServer() {
        CreatePdvActivity form = openForm();
        Spinner types = form.findViewById(R.id.typeSpinner);
        for (int i = 0; i < types.getCount(); i++) {
            // The driver's form offers neither "Camionneur" nor "Agent de depot" as types.
            assertFalse(types.getItemAtPosition(i).equals("Camionneur") || types.getItemAtPosition(i).equals("Agent de depot"));
        }
        // The name fields are filled after more_btn is pressed; the server then holds "Zahra" as
        // lastname.
        form.findViewById(R.id.more_btn).performClick();
        ((EditText) form.findViewById(R.id.nameInput)).setText("Zahra");
        ((EditText) form.findViewById(R.id.firstNameInput)).setText("Boutique");
        fill(form, "POS", "1101400000099", "1101100000099");
        Dialog dialog = confirm(form);
        assertEquals("POS", ((TextView) dialog.findViewById(R.id.tvType)).getText().toString());
        dialog.findViewById(R.id.dialogButtonOK).performClick();

        answer("Membre créé");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(form, DriverActivity_.class);
        JsonObject pdv = server.memberByCard("1101100000099");
        assertEquals("1101400000099", pdv.get("tagid").getAsString());
        assertEquals("0612345699", pdv.get("mobilenumber").getAsString());
        assertEquals("POS", pdv.get("member_type").getAsString());
        assertEquals("Zahra", pdv.get("lastname").getAsString());
        // The new point of sale is attached to the driver's card and placed at the latitude set by
        // locate, within 1e-6.
        assertEquals(DRIVER_CARD, pdv.get("rootCardID").getAsString());
        assertEquals(33.5731, pdv.get("latitude").getAsDouble(), 1e-6);
    }

    @Test
    public void knownTagSwitchesToUpdateMode() {
        CreatePdvActivity form = openForm();
        int before = server.members().size();
        fill(form, "POS", "1101400000031", "1101100000031");
        waitFor(() -> form.updateButton.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.confirmBtn.getVisibility());
        assertEquals(View.VISIBLE, form.updatePdvNote.getVisibility());

        confirm(form).findViewById(R.id.dialogButtonOK).performClick();
        waitFor(() -> string(R.string.pdv_updated).equals(ShadowToast.getTextOfLatestToast()));
        started(form, DriverActivity_.class);
        assertEquals("0612345699", server.memberByTag("1101400000031").get("mobilenumber").getAsString());
        // The count taken before the update shows that a known tag adds no member.
        assertEquals(before, server.members().size());
    }

    @Test
    public void offlineTheNewPointOfSaleWaitsOnTheDevice() {
        CreatePdvActivity form = openForm();
        fill(form, "POS", "1101400000098", "1101100000098");
        // Going offline after the scans but before confirm keeps the point of sale on the device
        // as "waiting" with its tag.
        offline();
        confirm(form).findViewById(R.id.dialogButtonOK).performClick();

        assertEquals(string(R.string.user_created_waiting), ShadowToast.getTextOfLatestToast());
        started(form, DriverActivity_.class);
        List<User> kept = User.find(User.class, "card_id = ? and status = ?", "1101100000098", "waiting");
        assertEquals(1, kept.size());
        assertEquals("1101400000098", kept.get(0).getTagID());
        assertNull(server.memberByCard("1101100000098"));
    }

    @Test
    public void formAndServerRefusals() {
        CreatePdvActivity form = openForm();
        fill(form, "--- CHOISISSEZ ---", "1101400000097", "1101100000097");
        // With the placeholder type, the validation alert appears before any summary dialog, so
        // confirm is pressed directly.
        form.confirmBtn.performClick();
        assertEquals(string(R.string.form_validation_message) + "\nOk\n", dialogText());

        // Card 1101100000032 already belongs to another member, so the server refuses it and tag
        // ...97 is not created.
        fill(form, "POS", "1101400000097", "1101100000032");
        confirm(form).findViewById(R.id.dialogButtonOK).performClick();
        answer("La carte 1101100000032 est déjà attribuée");
        assertNull(server.memberByTag("1101400000097"));

        // The failure is armed before the retry with a free card, so the 500 alert comes from the
        // server. The progress dialog is closed afterwards.
        server.fail("Newmember");
        fill(form, "POS", "1101400000097", "1101100000097");
        confirm(form).findViewById(R.id.dialogButtonOK).performClick();
        answer(string(R.string.api_error_500));
        assertFalse(form.pDialog.isShowing());
    }
}
