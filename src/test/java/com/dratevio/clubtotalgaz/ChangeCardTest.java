/*
 * Tests of the card-change screen for depot agents and drivers, reached from the commercial
 * screen's edit-card dialog. The role button chosen there decides which people the screen lists
 * for the selected depot. The changeCard helper opens the screen and checks that "Dépôt
 * Casablanca" is preselected with exactly one person. Each test then scans a new card and checks
 * one outcome: the server updates the card, refuses a card already in use, reports an empty depot,
 * reports a failed people list, or queues the change offline.
 */
package com.dratevio.clubtotalgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dratevio.clubtotalgaz.Model.CardChangeRequest;
import com.dratevio.clubtotalgaz.Repository.OfflineRepository;
import java.util.List;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 8: the card of a depot agent or a driver, picked by depot, changed on the server or queued offline. */
public class ChangeCardTest extends CommercialHost {

    /** Opens the card screen for the role's button, with the first depot's people listed. */
    private ChangeCardActivity changeCard(int roleBtn, String person) {
        // The path is commercial screen, then edit-card button, then role button in the dialog;
        // the card screen is opened from the intent that this path starts.
        ActivityController<CommercialActivity_> commercial = commercial();
        commercial.get().editCardBtn.performClick();
        ShadowDialog.getLatestDialog().findViewById(roleBtn).performClick();
        ChangeCardActivity change = open(commercial, ChangeCardActivity_.class).get();
        assertEquals("Dépôt Casablanca", change.depotSpinner.getSelectedItem());
        // The people list arrives after the screen opens, so the count is read only once it is
        // non-zero.
        waitFor(() -> change.agentSpinner.getCount() > 0);
        assertEquals(1, change.agentSpinner.getCount());
        assertEquals(person, change.agentSpinner.getSelectedItem());
        return change;
    }

    @Test
    public void driverGetsTheNewCardOnTheServer() {
        // Hassan Alaoui's old card, 1101200000011, is replaced by 1101200000099: the member is
        // then found under the new card and nobody under the old one.
        ChangeCardActivity change = changeCard(R.id.driverBtn, "Hassan-Alaoui");
        change.launchScannerBtn.performClick();
        scan(change, "1101200000099");
        waitFor(() -> dialogText().contains(string(R.string.user_updated_successfully)));
        assertEquals("Alaoui", server.memberByCard("1101200000099").get("lastname").getAsString());
        assertNull(server.memberByCard("1101200000011"));
    }

    @Test
    public void cardAlreadyTakenIsRefused() {
        // 1101200000012 already belongs to Idrissi, so the change is refused and both members keep
        // their cards.
        ChangeCardActivity change = changeCard(R.id.depotAgentBtn, "Nadia-Tazi");
        change.launchScannerBtn.performClick();
        scan(change, "1101200000012");
        waitFor(() -> dialogText().contains(string(R.string.card_exists_flag)));
        assertEquals("Tazi", server.memberByCard("1101300000021").get("lastname").getAsString());
        assertEquals("Idrissi", server.memberByCard("1101200000012").get("lastname").getAsString());
    }

    @Test
    public void aDepotWithNobodyToChangeGivesAnAlert() {
        ChangeCardActivity change = changeCard(R.id.depotAgentBtn, "Nadia-Tazi");
        // Switching to "Dépôt Rabat" reloads an empty list; a scan then has no person to apply to
        // and raises the user_not_found alert.
        select(change.depotSpinner, "Dépôt Rabat");
        waitFor(() -> change.agentSpinner.getCount() == 0);
        change.launchScannerBtn.performClick();
        scan(change, "1101300000099");
        assertEquals(string(R.string.user_not_found) + "\nOk\n", dialogText());
    }

    @Test
    public void peopleListThatFailsToLoadIsReported() {
        ActivityController<CommercialActivity_> commercial = commercial();
        commercial.get().editCardBtn.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.driverBtn).performClick();
        // The failure is armed before the screen opens because the people list is requested as the
        // screen starts.
        server.fail("GetByType");
        open(commercial, ChangeCardActivity_.class);
        waitFor(() -> dialogText().contains(string(R.string.api_error_500)));
    }

    @Test
    public void offlineTheChangeIsQueued() {
        ChangeCardActivity change = changeCard(R.id.driverBtn, "Hassan-Alaoui");
        // Going offline after the list has loaded keeps the selection, so the scan is stored as a
        // pending request from the old card to the new one and the server keeps no member under
        // the new card.
        offline();
        change.launchScannerBtn.performClick();
        scan(change, "1101200000099");
        waitFor(() -> dialogText().contains(string(R.string.tag_change_request)));
        List<CardChangeRequest> queued = new OfflineRepository().pendingCardRequest();
        assertEquals(1, queued.size());
        assertEquals("1101200000011", queued.get(0).getOldCard());
        assertEquals("1101200000099", queued.get(0).getNewCard());
        assertNull(server.memberByCard("1101200000099"));
    }
}
