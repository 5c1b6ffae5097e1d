/*
 * Drives the member file opened from the commercial screen. openFile clicks the file button, takes
 * the ShowMemberActivity that was started and feeds its scanner a card or tag code. The tests read
 * the shown fields and edit the phone and last name through the latest dialog. They then check the
 * server's record, the local User table or the offline queue. The commercial controller is kept in
 * a field, so a second file can be opened after the first is paused and the commercial screen
 * resumed.
 */
package com.dratevio.clubtotalgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import com.dratevio.clubtotalgaz.Model.ChangePhoneRequest;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.Repository.OfflineRepository;
import java.util.List;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 7: a member's file, found on the server or in the local copy; phone and names edited. */
public class ShowMemberTest extends CommercialHost {

    /**
     * Assigned at the start of each test; openFile reads it, so it must be set before the first
     * call.
     */
    private ActivityController<CommercialActivity_> commercial;

    private ActivityController<ShowMemberActivity_> openFile(String code) {
        commercial.get().fileMemberBtn.performClick();
        ActivityController<ShowMemberActivity_> file = open(commercial, ShowMemberActivity_.class);
        scan(file.get(), code);
        return file;
    }

    private static void edit(String phone, String lastName) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editPhone)).setText(phone);
        ((EditText) dialog.findViewById(R.id.editLastName)).setText(lastName);
        // Pressing the execute button sends the change; callers wait on the outcome themselves
        // before asserting.
        dialog.findViewById(R.id.execModifyBtn).performClick();
    }

    @Test
    public void memberFoundOnTheServerIsShownKeptAndEdited() {
        commercial = commercial();
        ShowMemberActivity file = openFile("1101100000041").get();
        waitFor(() -> "Chraibi".contentEquals(file.tvNom.getText()));
        assertEquals("0612345641", file.tvPhone.getText().toString());
        assertEquals("Membre", file.tvType.getText().toString());
        assertEquals("1101400000041", file.tvTag.getText().toString());
        assertEquals(View.VISIBLE, file.addressContainer.getVisibility());
        // The lookup also stores the member locally; a count of exactly 1 shows that one row is
        // kept for the card, with no duplicate.
        assertEquals(1, User.find(User.class, "card_id = ?", "1101100000041").size());

        file.modifyMemberBtn.performClick();
        edit("0699999941", "Chraibi-Alami");
        waitFor(() -> dialogText().contains(string(R.string.user_updated)));
        assertEquals("0699999941", file.tvPhone.getText().toString());
        assertEquals("0699999941", server.memberByCard("1101100000041").get("mobilenumber").getAsString());
        assertEquals("Chraibi-Alami", server.memberByCard("1101100000041").get("lastname").getAsString());
    }

    @Test
    public void aFailedUpdateIsReportedAndAFailedRefreshShowsTheKeptCopyOfATag() {
        commercial = commercial();
        ActivityController<ShowMemberActivity_> first = openFile("1101100000041");
        waitFor(() -> "Chraibi".contentEquals(first.get().tvNom.getText()));
        // From here on only Updatephone answers 500, so the edit fails and the screen is expected
        // to close with the 500 message.
        server.fail("Updatephone");
        first.get().modifyMemberBtn.performClick();
        edit("0699999941", "Chraibi");
        waitFor(first.get()::isFinishing);
        assertEquals(string(R.string.api_error_500), ShadowToast.getTextOfLatestToast());
        first.pause();
        commercial.resume();

        // The second file is opened by the tag of the same member, so the refresh below can fall
        // back to the row kept from the first lookup by card.
        ShowMemberActivity file = openFile("1101400000041").get();
        // Failing Find replaces Updatephone as the failing endpoint, because the server keeps one
        // at a time; it is set after opening so that only the refresh fails.
        server.fail("Find");
        file.onOptionsItemSelected(new RoboMenuItem(R.id.action_refresh_member));
        waitFor(() -> file.notSyncYet.getVisibility() == View.VISIBLE);
        assertEquals("Chraibi", file.tvNom.getText().toString());
        assertFalse(file.isFinishing());
    }

    @Test
    public void offlineTheLocalCopyIsShownAndTheChangeIsQueued() {
        commercial = commercial();
        ActivityController<ShowMemberActivity_> first = openFile("1101100000041");
        waitFor(() -> "Chraibi".contentEquals(first.get().tvNom.getText()));
        first.get().findViewById(R.id.backToMemberInfo).performClick();
        first.pause();
        commercial.resume();

        // Going offline only after a first online lookup means the member is already stored
        // locally, so the tag 1101400000041 finds that copy.
        offline();
        ShowMemberActivity file = openFile("1101400000041").get();
        assertEquals("Chraibi", file.tvNom.getText().toString());
        file.modifyMemberBtn.performClick();
        edit("0699999941", "Chraibi");

        List<ChangePhoneRequest> queued = new OfflineRepository().pendingPhoneRequest();
        assertEquals(1, queued.size());
        // The queued request holds the card id even though the file was opened by tag, and the
        // server still has the old phone, so nothing was sent.
        assertEquals("1101100000041", queued.get(0).getTag());
        assertEquals("0699999941", queued.get(0).getPhone());
        assertEquals("0612345641", server.memberByCard("1101100000041").get("mobilenumber").getAsString());
    }
}
