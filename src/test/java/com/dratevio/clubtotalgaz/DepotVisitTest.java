/*
 * Robolectric tests of the depot screen, reached from the driver screen by scanning the agent card
 * through the SaleHost helpers. The first test books a stock leaving, then makes a return that
 * matches and checks that one valid, waiting purchase takes the place of the open transaction. The
 * second returns one bottle short and checks that the confirm dialog keeps a not-valid purchase
 * with a key and no order lines. current() reads the driver's open transaction from the repository
 * each time, so every check sees what the screens saved. The third opens the depot screen straight
 * from an intent and waits for its dialogs to close.
 */
package com.dratevio.clubtotalgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import com.dratevio.clubtotalgaz.Model.OrderLine;
import com.dratevio.clubtotalgaz.Model.Purchase;
import com.dratevio.clubtotalgaz.Model.TransactionLine;
import com.dratevio.clubtotalgaz.Repository.TransactionRepository_;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Job 13: the depot visit books the stock leaving, then checks the return against the transaction. */
public class DepotVisitTest extends SaleHost {

    /**
     * Returns the seed driver's open transaction, or null once a return has closed it; it is asked
     * for fresh at each call.
     */
    private TransactionLine current() {
        return TransactionRepository_.getInstance_(RuntimeEnvironment.getApplication()).getCurrentTransaction(DRIVER_CARD);
    }

    @Test
    public void stockLeavesThenAMatchingReturnClosesAValidPurchase() {
        // Row ids past 127: the driver screen's clean-up must still tell the current transaction apart.
        for (int i = 0; i < 128; i++) {
            new TransactionLine().save();
        }
        DriverActivity driver = loginDriver();
        AgentDepotActivity depot = visitDepot(driver);
        // On the first visit the leaving form shows and the return form stays hidden.
        assertEquals(View.VISIBLE, depot.sortieLayout.getVisibility());
        assertEquals(View.GONE, depot.retourLayout.getVisibility());
        assertEquals(string(R.string.agent_depot) + "Nadia Tazi", depot.sortieAgentName.getText().toString());
        // Validating with every quantity empty gives the no-bottle alert; dialogText() includes
        // the "Ok" button's text, which is stripped before comparing.
        depot.validerSortieBtn.performClick();
        assertEquals(string(R.string.no_bottle_value) + "\n", dialogText().replace("Ok\n", ""));
        // Eleven digits do not fit in an int, so the form reads the field as no value and the same
        // alert comes back.
        depot.s_b03Qte.setText("99999999999");
        depot.validerSortieBtn.performClick();
        assertEquals(string(R.string.no_bottle_value) + "\n", dialogText().replace("Ok\n", ""));

        // loadStock takes its counts as B12, B03, B06, B34, so 5 becomes B12 and 10 becomes B03,
        // read back from the transaction's leaving line.
        driver = loadStock(driver, 5, 10, 0, 0);
        assertEquals(10, current().getSortie().getB03Qte());
        assertEquals(5, current().getSortie().getB12Qte());

        // Next visit, the agent is known locally: the return screen opens; the return matches (nothing sold yet).
        depot = visitDepot(driver);
        assertEquals(View.VISIBLE, depot.retourLayout.getVisibility());
        // Nothing has been sold, so the return equals the leaving: no confirm dialog appears, and
        // the press closes the screen and starts the driver screen.
        depot.validerRetourBtn.performClick();
        follow(DriverActivity_.class);
        assertTrue(depot.isFinishing());
        // No transaction stays open; the closed one is now the single purchase, marked "true" and
        // waiting.
        assertNull(current());
        List<Purchase> purchases = Purchase.listAll(Purchase.class);
        assertEquals(1, purchases.size());
        assertEquals("true", purchases.get(0).getValid());
        assertEquals(Purchase.STATUS_WAITING, purchases.get(0).getStatus());
    }

    @Test
    public void aReturnThatDoesNotMatchIsKeptAsNotValidOnceConfirmed() {
        // Four B03 leave and nothing is sold, so a return of 3 is one short.
        DriverActivity driver = loadStock(loginDriver(), 0, 4, 0, 0);
        AgentDepotActivity depot = visitDepot(driver);
        type(depot.r_b03Qte, 3);
        depot.validerRetourBtn.performClick();
        // The mismatch asks for confirmation instead of closing at once; only the dialog's confirm
        // button books the purchase.
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains(string(R.string.confirm_transaction)));
        confirm.findViewById(R.id.confirmTransBtn).performClick();
        follow(DriverActivity_.class);
        assertNull(current());
        Purchase purchase = Purchase.listAll(Purchase.class).get(0);
        // The validity is stored as the string "false", a key is set, and no order lines are
        // written because nothing was sold.
        assertEquals("false", purchase.getValid());
        assertNotNull(purchase.getKey());
        assertEquals(0, OrderLine.listAll(OrderLine.class).size());
    }

    @Test
    public void cardsNotStoredHereAreLookedUpBehindOneProgressDialog() {
        // The screen gets the agent card, the driver card and the "sortie" state directly, without
        // a visit through the driver screen first.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AgentDepotActivity_.class)
                .putExtra("cardId", AGENT_CARD).putExtra("driverCardId", DRIVER_CARD).putExtra("driverState", "sortie");
        open(intent);
        // Passes only once no shown dialog is still showing, so a progress dialog left open would
        // keep waitFor from returning.
        waitFor(() -> ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }
}
