/*
 * Tests of the point-of-sale card screen, which lists the points of sale nearest the device once a
 * location is set. Before a new card can be scanned, the tag of the tapped entry must be scanned;
 * a matching tag opens a dialog whose modify button accepts the new card. Online, the server
 * stores the new card under the tag. Offline, the change is queued as a card change request and
 * the server is left as it was. One test checks that closing the screen removes its location
 * listeners and clears its timer.
 */
package com.dratevio.clubtotalgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.LocationManager;
import com.dratevio.clubtotalgaz.Model.CardChangeRequest;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.Repository.OfflineRepository;
import java.util.List;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 9: a point of sale's card, picked among the nearest, its tag checked, changed or queued offline. */
public class ChangePdvCardTest extends CommercialHost {

    /** The nearest points of sale to the device in Casablanca, from the commercial screen's card dialog. */
    private ChangePDVCardActivity nearest() {
        // The location is set before the screen opens so that the nearest list is built around
        // Casablanca; the list holds three entries, from tag ...31 first to ...33 last.
        locate(33.5731, -7.5898);
        ActivityController<CommercialActivity_> commercial = commercial();
        commercial.get().editCardBtn.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pdvBtn).performClick();
        ChangePDVCardActivity pdv = open(commercial, ChangePDVCardActivity_.class).get();
        waitFor(() -> pdv.PDVlistView.getAdapter() != null);
        assertEquals(3, pdv.PDVlistView.getCount());
        assertEquals("1101400000031", ((User) pdv.PDVlistView.getItemAtPosition(0)).getTagID());
        assertEquals("1101400000033", ((User) pdv.PDVlistView.getItemAtPosition(2)).getTagID());
        return pdv;
    }

    /** Taps the first point of sale, scans its tag, then the new card. */
    private static void change(ChangePDVCardActivity pdv, String tag, String card) {
        // Only the first entry, tag 1101400000031, is ever tapped, so the tag passed in decides
        // whether the check succeeds.
        shadowOf(pdv.PDVlistView).performItemClick(0);
        scan(pdv, tag);
        assertTrue(dialogText().contains(tag));
        ShadowDialog.getLatestDialog().findViewById(R.id.modifierPdvCard).performClick();
        // The new card is scanned only after the modify button in the tag dialog is pressed.
        scan(pdv, card);
    }

    @Test
    public void nearestPointOfSaleGetsTheNewCard() {
        ChangePDVCardActivity pdv = nearest();
        change(pdv, "1101400000031", "1101100000098");
        waitFor(() -> string(R.string.pdv_updated).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("1101100000098", server.memberByTag("1101400000031").get("cardid").getAsString());
    }

    @Test
    public void leavingTheScreenStopsTheLocationAndTheTimer() {
        ActivityController<CommercialActivity_> commercial = commercial();
        commercial.get().editCardBtn.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.pdvBtn).performClick();
        ActivityController<ChangePDVCardActivity_> screen = open(commercial, ChangePDVCardActivity_.class);
        // Refreshing starts the location requests and the timer that the destroy step must stop.
        screen.get().findViewById(R.id.refreshBtn).performClick();
        screen.pause().stop().destroy();
        assertNull(screen.get().timer);
        LocationManager manager = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(manager).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void anotherTagIsRefusedAndOfflineTheChangeIsQueued() {
        ChangePDVCardActivity pdv = nearest();
        shadowOf(pdv.PDVlistView).performItemClick(0);
        // The second point's tag, ...32, scanned against the first entry is refused with the
        // mismatch message.
        scan(pdv, "1101400000032");
        assertTrue(dialogText().contains(string(R.string.scanned_value_doesnt_match_origin)));

        offline();
        change(pdv, "1101400000031", "1101100000098");
        waitFor(() -> dialogText().contains(string(R.string.tag_change_request)));
        List<CardChangeRequest> queued = new OfflineRepository().pendingCardRequest();
        assertEquals(1, queued.size());
        // The queued request pairs the first point's card, 1101100000031, with the new card, while
        // the server still holds the old one.
        assertEquals("1101100000031", queued.get(0).getOldCard());
        assertEquals("1101100000098", queued.get(0).getNewCard());
        assertEquals("1101100000031", server.memberByTag("1101400000031").get("cardid").getAsString());
    }
}
