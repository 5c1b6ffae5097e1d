/*
 * Tests of the new-member form opened from the commercial screen. openForm sets a location and
 * opens the form, and fill types the identity, picks city and type, scans an optional tag and the
 * card, and ticks the terms. confirmSummary checks the type in the summary dialog and presses OK,
 * which sends the member. The tests cover creation on the server, switching to update mode when
 * the tag is already known, keeping the member locally as "waiting" offline, moving focus with
 * Enter, stopping location on exit, and the alert for missing required fields.
 */
package com.dratevio.clubtotalgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import com.dratevio.clubtotalgaz.Model.User;
import com.google.gson.JsonObject;
import java.util.List;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 6: a new member from the commercial screen, created, updated through a known tag, or kept offline. */
public class CreateMemberTest extends CommercialHost {

    /**
     * Kept as fields so each test can reach both screens after openForm.
     */
    private ActivityController<CommercialActivity_> commercial;
    private CreateMemberActivity form;

    private void openForm() {
        locate(33.5731, -7.5898);
        commercial = commercial();
        commercial.get().newMemberBtn.performClick();
        form = open(commercial, CreateMemberActivity_.class).get();
    }

    /**
     * A null tag skips the tag scan, as for the depot agent; each scan is started by a long click
     * on its button.
     */
    private void fill(String type, String tag, String card) {
        ((EditText) form.findViewById(R.id.nameInput)).setText("Berrada");
        ((EditText) form.findViewById(R.id.firstNameInput)).setText("Salma");
        ((EditText) form.findViewById(R.id.cinInput)).setText("BS123456");
        ((EditText) form.findViewById(R.id.phoneInput)).setText("0612345699");
        // select throws an AssertionError when the item is not in the spinner, so a wrong city or
        // type fails here.
        select((Spinner) form.findViewById(R.id.citySpinner), "Rabat");
        select((Spinner) form.findViewById(R.id.typeSpinner), type);
        if (tag != null) {
            form.findViewById(R.id.scan_tag).performLongClick();
            scan(form, tag);
        }
        form.findViewById(R.id.scan_card).performLongClick();
        scan(form, card);
        ((CheckBox) form.findViewById(R.id.cguCheckBox)).setChecked(true);
    }

    /** The summary dialog shows the type by name; OK sends it. */
    private void confirmSummary(String typeName) {
        assertTrue(dialogText().contains(typeName));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogButtonOK).performClick();
    }

    @Test
    public void memberIsCreatedOnTheServerAndTheCommercialScreenComesBack() {
        openForm();
        fill("Membre", "1101400000099", "1101100000099");
        // Waits for the server to answer the calls started by the scans, which leave the screen
        // unchanged for a new tag, before confirming.
        settle();
        form.confirmBtn.performClick();
        confirmSummary("Membre");
        waitFor(() -> dialogText().contains("Membre créé"));

        JsonObject member = server.memberByCard("1101100000099");
        assertEquals("Berrada", member.get("lastname").getAsString());
        assertEquals("0612345699", member.get("mobilenumber").getAsString());
        assertEquals("1101400000099", member.get("tagid").getAsString());
        assertEquals("Membre", member.get("member_type").getAsString());
        // A member created from this commercial login is stored with rootCardID 1101100000001.
        assertEquals("1101100000001", member.get("rootCardID").getAsString());

        // Accepting the success alert brings the commercial screen back.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        started(form, CommercialActivity_.class);
    }

    @Test
    public void knownTagSwitchesToUpdateAndTheUpdateButtonSendsTheChanges() {
        openForm();
        // Tag ...31 is already known, so the form hides confirm and shows the update button and
        // note instead.
        fill("POS", "1101400000031", "1101100000031");
        waitFor(() -> form.updateButton.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.confirmBtn.getVisibility());
        assertEquals(View.VISIBLE, form.updatePdvNote.getVisibility());

        form.updateButton.performClick();
        confirmSummary("POS");
        waitFor(() -> string(R.string.user_updated_successfully).equals(ShadowToast.getTextOfLatestToast()));
        started(form, CommercialActivity_.class);
        JsonObject member = server.memberByTag("1101400000031");
        assertEquals("Berrada", member.get("lastname").getAsString());
        assertEquals("0612345699", member.get("mobilenumber").getAsString());
        // The total stays at 8 members: the update changes the existing one and adds none.
        assertEquals(8, server.members().size());
    }

    @Test
    public void offlineTheMemberIsKeptLocallyAsWaiting() {
        openForm();
        fill("Agent de depot", null, "1101300000099");
        select((Spinner) form.findViewById(R.id.depotSpinner), "Dépôt Casablanca");
        form.confirmBtn.performClick();
        // Going offline between confirm and OK shows that the sending happens on OK, which then
        // keeps the member locally.
        offline();
        confirmSummary("Agent de depot");

        List<User> kept = User.find(User.class, "card_id = ? and status = ?", "1101300000099", "waiting");
        assertEquals(1, kept.size());
        // The depot picked, "Dépôt Casablanca", is stored on the member as depositary "1".
        assertEquals("1", kept.get(0).getDepositary());
        assertEquals(string(R.string.user_created_waiting), ShadowToast.getTextOfLatestToast());
        started(form, CommercialActivity_.class);
        assertEquals(null, server.memberByCard("1101300000099"));
    }

    @Test
    public void enterMovesToTheNextFieldOnce() {
        openForm();
        form.findViewById(R.id.nameInput).requestFocus();
        // Both the key-down and the key-up are sent, and focus moves exactly one field, from name
        // to first name.
        form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        assertTrue(form.findViewById(R.id.firstNameInput).isFocused());
    }

    @Test
    public void leavingTheFormStopsTheLocation() {
        locate(33.5731, -7.5898);
        commercial = commercial();
        commercial.get().newMemberBtn.performClick();
        open(commercial, CreateMemberActivity_.class).pause().stop().destroy();
        LocationManager manager = (LocationManager) commercial.get().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(manager).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void anEmptyRequiredFieldShowsTheFormAlert() {
        // Only the terms and the phone are filled, so the empty name fields trigger the validation
        // alert, which stays open.
        openForm();
        ((CheckBox) form.findViewById(R.id.cguCheckBox)).setChecked(true);
        ((EditText) form.findViewById(R.id.phoneInput)).setText("0612345699");
        form.confirmBtn.performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialogText().contains(string(R.string.form_validation_message)));
        assertTrue(alert.isShowing());
    }
}
