/*
 * Seeds the local database with pending work of each kind and then starts the login screen. The
 * work is a purchase with one sale line, a new member bound from a form by the UserRepository, two
 * card changes, a phone change and a tag change. The test waits until the queues have drained and
 * then checks what the server holds for each kind. One card change names a card the server does
 * not know, so it is refused and stays as the only row left.
 */
package com.dratevio.clubtotalgaz;

import static org.junit.Assert.assertEquals;

import com.dratevio.clubtotalgaz.Model.CardChangeRequest;
import com.dratevio.clubtotalgaz.Model.ChangePhoneRequest;
import com.dratevio.clubtotalgaz.Model.OrderLine;
import com.dratevio.clubtotalgaz.Model.Purchase;
import com.dratevio.clubtotalgaz.Model.TagChangeRequest;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.Repository.UserRepository_;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 4: while the login screen lives, its timer sends what was kept offline and clears the queue. */
public class SyncTest extends AppHost {

    @Test
    public void pendingRowsReachTheServerAndLeaveTheQueue() {
        Purchase purchase = new Purchase("1101200000011", "1101100000031");
        purchase.save();
        OrderLine line = new OrderLine();
        line.setPurchaseId(purchase.getPurchaseId());
        line.setType(OrderLine.TYPE_VENTE);
        line.setProductName("B12");
        line.setQte(3);
        line.save();
        Map<String, String> form = new HashMap<>();
        form.put("lastName", "Berrada");
        form.put("firstName", "Omar");
        form.put("cardID", "1101100000051");
        form.put("tagID", "1101400000051");
        form.put("city", "Rabat");
        form.put("phone", "0612345651");
        form.put("cin", "BO500051");
        form.put("type", "6");
        form.put("address", "5 rue Oued Fès");
        form.put("depositary", "-1");
        form.put("lat", "34.02");
        form.put("lng", "-6.84");
        form.put("rootCardId", "1101100000001");
        // The member goes through the repository's form binding, so the saved User holds what that
        // binding makes of the form fields before it is synced.
        UserRepository_.getInstance_(RuntimeEnvironment.getApplication()).bindValuesToUser(form, null, new User()).save();
        new CardChangeRequest("1101200000012", "1101200000013").save();
        new CardChangeRequest("1101200000077", "1101200000078").save(); // unknown to the server: refused, kept
        new ChangePhoneRequest("1101100000041", "Chraibi", "Fatima", "0699999999").save();
        new TagChangeRequest("1101400000032", "1101400000035").save();

        LoginActivity login = Robolectric.buildActivity(LoginActivity_.class).setup().get();
        // The wait ends at the drained state: no waiting purchases or users, one card change left,
        // and empty phone and tag queues.
        waitFor(() -> Purchase.find(Purchase.class, "status = ?", "waiting").isEmpty()
                && User.find(User.class, "status = ?", "waiting").isEmpty()
                && CardChangeRequest.listAll(CardChangeRequest.class).size() == 1
                && ChangePhoneRequest.listAll(ChangePhoneRequest.class).size() == 0
                && TagChangeRequest.listAll(TagChangeRequest.class).size() == 0);
        stopSync(login);

        // Exactly one purchase: the server keeps a repeated id once, so a retried send does not
        // raise the count.
        assertEquals(1, server.purchases().size());
        JsonObject sent = server.purchases().get(0);
        assertEquals(purchase.getPurchaseId(), sent.get("id").getAsString());
        assertEquals(3, sent.getAsJsonArray("items").get(0).getAsJsonObject().get("quantity").getAsInt());
        assertEquals("Omar", server.memberByCard("1101100000051").get("firstname").getAsString());
        // 1101200000013 now finds the member moved from card 1101200000012, whose first name comes
        // from the seed data.
        assertEquals("Youssef", server.memberByCard("1101200000013").get("firstname").getAsString());
        assertEquals("0699999999", server.memberByCard("1101100000041").get("mobilenumber").getAsString());
        // The tag change moved the member from 1101400000032 to 1101400000035.
        assertEquals("Droguerie", server.memberByTag("1101400000035").get("firstname").getAsString());
        // The refused change stays in the queue with its old card as it was saved.
        assertEquals("1101200000077", CardChangeRequest.listAll(CardChangeRequest.class).get(0).getOldCard());
    }
}
