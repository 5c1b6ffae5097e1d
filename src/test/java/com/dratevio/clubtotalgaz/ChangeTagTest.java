/*
 * Tests of the tag-change screen, the mirror of the card-change screen: it lists the points of
 * sale nearest the device. The entry's card must be scanned first, and after the modify button a
 * new tag is scanned. Online, the server stores the new tag under the card. Offline, a tag change
 * request is queued and the server keeps the old tag. One test also checks that leaving the screen
 * removes its location listeners and its timer.
 */
package com.dratevio.clubtotalgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import com.dratevio.clubtotalgaz.Model.TagChangeRequest;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.Repository.OfflineRepository;
import java.util.List;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: a point of sale's tag, picked among the nearest, its card checked, changed or queued offline. */
public class ChangeTagTest extends CommercialHost {

    /**
     * The first entry of the nearest list is the point of sale with card 1101100000031.
     */
    private ChangeTagActivity nearest() {
        locate(33.5731, -7.5898);
        ActivityController<CommercialActivity_> commercial = commercial();
        commercial.get().editTagBtn.performClick();
        ChangeTagActivity tags = open(commercial, ChangeTagActivity_.class).get();
        waitFor(() -> tags.PDVlistView.getAdapter() != null);
        assertEquals("1101100000031", ((User) tags.PDVlistView.getItemAtPosition(0)).getCardID());
        return tags;
    }

    /** Taps the first point of sale and scans a card; the dialog shows it. */
    private static Dialog scanCard(ChangeTagActivity tags, String card) {
        shadowOf(tags.PDVlistView).performItemClick(0);
        scan(tags, card);
        assertTrue(dialogText().contains(card));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.modifierPdvCard).performClick();
        return dialog;
    }

    @Test
    public void nearestPointOfSaleGetsTheNewTag() {
        ChangeTagActivity tags = nearest();
        scanCard(tags, "1101100000031");
        // The new tag is scanned after the modify button, and the server then shows 1101400000098
        // as the tag of card ...31.
        scan(tags, "1101400000098");
        waitFor(() -> dialogText().contains(string(R.string.tag_updated)));
        assertEquals("1101400000098", server.memberByCard("1101100000031").get("tagid").getAsString());
    }

    @Test
    public void leavingTheScreenStopsTheLocationAndTheTimer() {
        ActivityController<CommercialActivity_> commercial = commercial();
        commercial.get().editTagBtn.performClick();
        ActivityController<ChangeTagActivity_> screen = open(commercial, ChangeTagActivity_.class);
        // Refreshing starts the location requests and the timer that the destroy step must stop.
        screen.get().refreshListBtn.performClick();
        screen.pause().stop().destroy();
        assertNull(screen.get().timer);
        LocationManager manager = (LocationManager) screen.get().getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(manager).getRequestLocationUpdateListeners().isEmpty());
    }

    @Test
    public void anotherCardIsRefusedAndOfflineTheChangeIsQueued() {
        ChangeTagActivity tags = nearest();
        // Card ...32 does not match the first entry. Cancelling closes that dialog so the next
        // scan starts clean.
        Dialog mismatch = scanCard(tags, "1101100000032");
        assertTrue(dialogText().contains(string(R.string.scanned_value_doesnt_match_origin)));
        mismatch.findViewById(R.id.cancelBtn).performClick();

        offline();
        scanCard(tags, "1101100000031");
        scan(tags, "1101400000098");
        waitFor(() -> dialogText().contains(string(R.string.tag_change_request)));
        List<TagChangeRequest> queued = new OfflineRepository().pendingTagRequest();
        assertEquals(1, queued.size());
        // The queued request pairs the first point's tag, 1101400000031, with the new tag, while
        // the server keeps the old tag.
        assertEquals("1101400000031", queued.get(0).getOldTag());
        assertEquals("1101400000098", queued.get(0).getNewTag());
        assertEquals("1101400000031", server.memberByCard("1101100000031").get("tagid").getAsString());
    }
}
