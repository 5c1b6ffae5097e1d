/*
 * Tests the sale round on top of SaleHost's helpers and the transaction repository. The long test
 * loads stock at the depot, walks the order steps by their next buttons, checks the booked
 * purchase, its order lines and the truck stock screen, then closes the transaction with a
 * matching return. The others cover the point-of-sale list against the device position and a visit
 * sent to the server, step navigation and kept entries, refusal of an order above stock both in
 * the repository and at the last step, a single booking when the last step is recreated, steps
 * with no transaction, an int overflow in a field, and clean-up when the round screen is
 * destroyed. Screens opened directly get the driver card, the point-of-sale card and a saved
 * OrderStep's id through stepIntent().
 */
package com.dratevio.clubtotalgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import com.dratevio.clubtotalgaz.Exception.NotAllowedOrderException;
import com.dratevio.clubtotalgaz.Model.OrderLine;
import com.dratevio.clubtotalgaz.Model.OrderStep;
import com.dratevio.clubtotalgaz.Model.Purchase;
import com.dratevio.clubtotalgaz.Model.TransactionLine;
import com.dratevio.clubtotalgaz.Model.User;
import com.dratevio.clubtotalgaz.OrderStep.B03EmptyStepActivity_;
import com.dratevio.clubtotalgaz.OrderStep.B03ExceptStepActivity;
import com.dratevio.clubtotalgaz.OrderStep.B03ExceptStepActivity_;
import com.dratevio.clubtotalgaz.OrderStep.B03StepActivity;
import com.dratevio.clubtotalgaz.OrderStep.B03StepActivity_;
import com.dratevio.clubtotalgaz.OrderStep.B06EmptyStepActivity_;
import com.dratevio.clubtotalgaz.OrderStep.B06StepActivity_;
import com.dratevio.clubtotalgaz.OrderStep.B12EmptyStepActivity_;
import com.dratevio.clubtotalgaz.OrderStep.B12StepActivity_;
import com.dratevio.clubtotalgaz.OrderStep.LastStepActivity;
import com.dratevio.clubtotalgaz.OrderStep.LastStepActivity_;
import com.dratevio.clubtotalgaz.OrderStep.P34EmptyStepActivity_;
import com.dratevio.clubtotalgaz.OrderStep.P34StepActivity_;
import com.dratevio.clubtotalgaz.Repository.TransactionRepository;
import com.dratevio.clubtotalgaz.Repository.TransactionRepository_;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Job 16: the sale round, from the driver screen to the booked sale. */
public class SaleTest extends SaleHost {

    @Test
    public void aSaleThroughTheStepsIsBookedAndMovesTheTrucksStock() {
        DriverActivity driver = loginDriver();
        // Before any stock is loaded, the sale button only alerts on insufficient stock.
        driver.venteBtn.performClick();
        assertTrue(dialogText().contains(string(R.string.stock_insuffisant)));

        driver = loadStock(driver, 5, 10, 0, 0);
        B03StepActivity b03 = startSale(driver, B03StepActivity_.class);
        assertEquals(string(R.string.driver_label_begin) + "Hassan Alaoui", text(b03, R.id.venteAgentName));
        // The label ends with the count in stock in parentheses, here the 10 B03 loaded.
        assertTrue(text(b03, R.id.b03TV).endsWith("\n(10)"));
        // 11 is above the 10 in stock, so the field's filter drops it and the field stays empty; 4
        // is then accepted.
        type(b03, R.id.b03Field, "11");
        assertEquals("", text(b03, R.id.b03Field));
        type(b03, R.id.b03Field, "4");
        // No B06 in stock: B12 follows B03, then the empties and the other bottles.
        Activity step = press(b03, R.id.nextButton, B12StepActivity_.class);
        assertTrue(text(step, R.id.b12TV).endsWith("\n(5)"));
        type(step, R.id.b12Field, "2");
        step = press(step, R.id.nextButton, B03EmptyStepActivity_.class);
        type(step, R.id.b03EmptyField, "3");
        step = press(step, R.id.nextButton, B06EmptyStepActivity_.class);
        step = press(step, R.id.nextButton, B12EmptyStepActivity_.class);
        step = press(step, R.id.nextButton, P34EmptyStepActivity_.class);
        // Every empties step is left blank except B03 at 3, then the except step takes 1 B03.
        B03ExceptStepActivity except = press(step, R.id.nextButton, B03ExceptStepActivity_.class);
        type(except, R.id.b03ExceptField, "1");
        LastStepActivity last = press(except, R.id.confirmButton, LastStepActivity_.class);

        // The purchase is already booked before the end button is pressed; it ties the driver card
        // to the point of sale's card and waits.
        Purchase purchase = Purchase.listAll(Purchase.class).get(0);
        assertEquals(DRIVER_CARD, purchase.getRootLogin());
        assertEquals(ATLAS_CARD, purchase.getGuestLogin());
        assertEquals(Purchase.STATUS_WAITING, purchase.getStatus());
        // Each line reads product, type and quantity in the order stored; steps left blank give no
        // line.
        assertEquals("[B12 vente 2, B03 vente 4, B03_Empty vides 3, B03_Except autre 1]", lines(purchase));

        driver = press(last, R.id.end_step_btn, DriverActivity_.class);
        ShowStockActivity stock = press(driver, R.id.stockBtn, ShowStockActivity_.class);
        // B03 reads 10 - 4 = 6 in the truck, 4 sold, 3 empties and 1 other; B12 reads 5 - 2 = 3
        // and 2 sold.
        assertEquals("6 4 3 1", text(stock, R.id.bv_B03_input) + " " + text(stock, R.id._bv_B03_input) + " "
                + text(stock, R.id.em_B03_input) + " " + text(stock, R.id.fb_B03_input));
        assertEquals("3 2", text(stock, R.id.bv_B12_input) + " " + text(stock, R.id._bv_B12_input));
        assertEquals(string(R.string.driver_label_begin) + "Hassan Alaoui", text(stock, R.id.venteAgentName));
        stock.findViewById(R.id.goBackBtn).performClick();
        assertTrue(stock.isFinishing());

        // At the depot, the empties brought back match the sale: the transaction closes with the sold and returned lines.
        AgentDepotActivity depot = visitDepot(driver);
        // The sale took back 3 B03 empties, so a return of 3 matches and no confirm dialog is
        // needed.
        type(depot.r_b03Qte, 3);
        depot.validerRetourBtn.performClick();
        follow(DriverActivity_.class);
        // Index 1 is the purchase closed at the depot, after the sale's own purchase; its lines
        // list the sold bottles first.
        Purchase closed = Purchase.listAll(Purchase.class).get(1);
        assertEquals("true", closed.getValid());
        assertEquals("[B03 vente 4, B12 vente 2, B03_Empty vides 3, B03_Except autre 1]", lines(closed));
    }

    @Test
    public void theListFollowsThePositionAndAVisitIsRecordedAtTheServer() {
        // With the device placed by openSaleRound, the list comes nearest first.
        VenteActivity vente = openSaleRound(loadStock(loginDriver(), 0, 2, 0, 0));
        assertEquals("[Epicerie, Droguerie, Alimentation]", names(vente));

        // Moving the device and refreshing brings a different point of sale to the top.
        locate(34.0209, -6.8416);
        vente.findViewById(R.id.refreshListBtn).performClick();
        waitFor(() -> names(vente).startsWith("[Alimentation"));

        // The tag scanned does not belong to the top row, so it is rejected; the second scan
        // matches that row's code.
        pick(vente, 0, ATLAS_TAG);
        assertEquals(string(R.string.scanned_value_doesnt_match_origin) + "\nOk\n", dialogText());
        pick(vente, 0, "1101100000033");
        ShadowDialog.getLatestDialog().findViewById(R.id.simpleVisiteBtn).performClick();
        follow(DriverActivity_.class);
        // The visit reaches the test server in the background; the wait ends once it holds one,
        // whose JSON body carries both card ids.
        waitFor(() -> server.visits().size() == 1);
        assertEquals("{\"rootCardID\":\"" + DRIVER_CARD + "\",\"guestCardID\":\"1101100000033\"}", server.visits().get(0).toString());
    }

    @Test
    public void theStepsFollowTheTypesInStockAndKeepWhatWasEntered() {
        // Only B06 and P34 are loaded, so the sale opens on the B06 step and the B03 and B12 steps
        // are skipped.
        Activity b06 = startSale(loadStock(loginDriver(), 0, 0, 3, 2), B06StepActivity_.class);
        // Confirming with nothing entered alerts instead of moving on.
        b06.findViewById(R.id.confirmButton).performClick();
        assertEquals(string(R.string.no_bottle_value) + "\nOk\n", dialogText());
        Activity p34 = press(b06, R.id.nextButton, P34StepActivity_.class);
        assertTrue(text(p34, R.id.p34TV).endsWith("\n(2)"));
        type(p34, R.id.p34Field, "1");
        Activity empty = press(p34, R.id.nextButton, B03EmptyStepActivity_.class);
        // Going back from the empties to P34 shows the 1 typed earlier, read from the saved step.
        assertEquals("1", text(press(empty, R.id.previousButton, P34StepActivity_.class), R.id.p34Field));
        Activity back = press(p34, R.id.previousButton, B06StepActivity_.class);
        // Previous on the first bottle step returns to the driver screen.
        back.findViewById(R.id.previousButton).performClick();
        // The driver screen is kept in the back stack when a step returns to it, to get the depot card's scan.
        assertEquals(0, next(DriverActivity_.class).getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);
        back.findViewById(R.id.cancelButton).performClick();
        assertEquals(0, next(DriverActivity_.class).getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);
        // Cancel from a later empties step leads to the driver screen in the same way.
        Activity e12 = press(press(empty, R.id.nextButton, B06EmptyStepActivity_.class), R.id.nextButton, B12EmptyStepActivity_.class);
        e12.findViewById(R.id.cancelButton).performClick();
        assertEquals(0, next(DriverActivity_.class).getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY);
    }

    @Test
    public void anOrderAboveTheStockIsRefusedAndMovesNothing() {
        TransactionRepository repository = TransactionRepository_.getInstance_(RuntimeEnvironment.getApplication());
        // The transaction is set up through the repository alone: 2 B03 issued, none sold.
        TransactionLine transaction = repository.beginTransaction(DRIVER_CARD);
        transaction.getSortie().setB03Qte(2);
        repository.updateSortie(transaction.getSortie());
        Map<String, Integer> order = new HashMap<>();
        // Every bv, em and fb entry of each type starts at 1; the lines after zero the other
        // bottle sales and ask for 3 B03, one more than issued.
        for (String kind : new String[] {"bv", "em", "fb"}) {
            for (String type : new String[] {"B03", "B06", "B12", "B34"}) {
                order.put(kind + "_" + type + "_input", 1);
            }
        }
        order.put("bv_B06_input", 0);
        order.put("bv_B12_input", 0);
        order.put("bv_B34_input", 0);
        order.put("bv_B03_input", 3);
        // execOrder throws on 3 > 2; the reads after it show the leaving, sale and return lines
        // untouched.
        assertThrows(NotAllowedOrderException.class, () -> repository.execOrder(repository.getCurrentTransaction(DRIVER_CARD), order));
        TransactionLine after = repository.getCurrentTransaction(DRIVER_CARD);
        assertEquals(2, after.getSortie().getB03Qte());
        assertEquals(0, after.getVente().getB03Qte());
        assertEquals(0, after.getRetour().getB03Qte());

        // The same order through the steps: the last step refuses it and keeps no purchase nor line.
        OrderStep step = new OrderStep();
        // The same request of 3 B03 is saved as an OrderStep and opened at the last step.
        step.setB03(3);
        step.save();
        open(stepIntent(LastStepActivity_.class, step));
        assertEquals("Transaction non autorisée !\nOk\n", dialogText());
        assertEquals(0, Purchase.listAll(Purchase.class).size());
        assertEquals(0, OrderLine.listAll(OrderLine.class).size());
    }

    @Test
    public void theLastStepMadeAnewAsOnARotationBooksTheSaleOnce() {
        TransactionRepository repository = TransactionRepository_.getInstance_(RuntimeEnvironment.getApplication());
        TransactionLine transaction = repository.beginTransaction(DRIVER_CARD);
        // 5 issued and 2 asked; recreate() rebuilds the last step as a rotation would, and the
        // stock left is 5 - 2 = 3, taken only once.
        transaction.getSortie().setB03Qte(5);
        repository.updateSortie(transaction.getSortie());
        OrderStep step = new OrderStep();
        step.setB03(2);
        step.save();
        Robolectric.buildActivity(LastStepActivity_.class, stepIntent(LastStepActivity_.class, step)).setup().recreate();
        assertEquals(1, Purchase.listAll(Purchase.class).size());
        assertEquals(3, repository.getCurrentTransaction(DRIVER_CARD).getSortie().getB03Qte());
    }

    @Test
    public void withoutATransactionTheStepsGoOnAsWithNothingIssued() {
        // Logged in but with no stock loaded, so no transaction is open.
        loginDriver();
        OrderStep step = new OrderStep();
        step.setB03(1);
        step.save();
        // From B03, next skips B06 and B12 and goes to the B03 empties.
        press(open(stepIntent(B03StepActivity_.class, step)), R.id.nextButton, B03EmptyStepActivity_.class);
        // The B06 and B12 steps opened directly go the same way, and their previous button leads
        // to the driver screen.
        for (Class<? extends Activity> screen : Arrays.asList(B06StepActivity_.class, B12StepActivity_.class)) {
            press(open(stepIntent(screen, step)), R.id.nextButton, B03EmptyStepActivity_.class);
            open(stepIntent(screen, step)).findViewById(R.id.previousButton).performClick();
            next(DriverActivity_.class);
        }
        open(stepIntent(B03EmptyStepActivity_.class, step)).findViewById(R.id.previousButton).performClick();
        next(DriverActivity_.class);
        // Confirming on B03 passes through the last step, which returns to the driver screen
        // without booking anything.
        press(open(stepIntent(B03StepActivity_.class, step)), R.id.confirmButton, LastStepActivity_.class);
        next(DriverActivity_.class);
        assertEquals(0, Purchase.listAll(Purchase.class).size());
    }

    @Test
    public void aNumberTooLongForAnIntCountsAsEmpty() {
        OrderStep step = new OrderStep();
        step.save();
        Activity except = open(stepIntent(B03ExceptStepActivity_.class, step));
        // Eleven digits overflow an int; the field counts as empty and confirm gives the no-bottle
        // alert.
        type(except, R.id.b03ExceptField, "99999999999");
        except.findViewById(R.id.confirmButton).performClick();
        assertEquals(string(R.string.no_bottle_value) + "\nOk\n", dialogText());
    }

    @Test
    public void leavingTheRoundStopsTheLocationAndStartingASaleClosesTheVisitDialog() {
        DriverActivity driver = loadStock(loginDriver(), 0, 2, 0, 0);
        locate(33.5731, -7.5898);
        driver.venteBtn.performClick();
        // The round gets its own controller from the started intent so the test can destroy it
        // later.
        ActivityController<VenteActivity_> round = Robolectric.buildActivity(VenteActivity_.class, next(VenteActivity_.class)).setup();
        VenteActivity vente = round.get();
        waitFor(() -> vente.PDVlistView.getAdapter() != null);
        pick(vente, 0, ATLAS_TAG);
        Dialog visit = ShadowDialog.getLatestDialog();
        visit.findViewById(R.id.startSellingBtn).performClick();
        // Starting the sale dismisses the visit dialog.
        assertFalse(visit.isShowing());

        // A refresh is pressed just before teardown, so location work is under way when the screen
        // is destroyed; after it the timer is null and no location listener is left.
        vente.findViewById(R.id.refreshListBtn).performClick();
        round.pause().stop().destroy();
        assertNull(vente.timer);
        LocationManager manager = (LocationManager) vente.getSystemService(Context.LOCATION_SERVICE);
        assertTrue(shadowOf(manager).getRequestLocationUpdateListeners().isEmpty());
    }

    /**
     * The extras each step reads: driver card, point-of-sale card and the saved step's id.
     */
    private static Intent stepIntent(Class<? extends Activity> screen, OrderStep step) {
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("driverCardId", DRIVER_CARD)
                .putExtra("pdvCardId", ATLAS_CARD).putExtra("stepId", step.getStepId());
    }

    /**
     * First names of the listed points of sale in adapter order, as a list string such as "[a,
     * b]".
     */
    private static String names(VenteActivity vente) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < vente.PDVlistView.getAdapter().getCount(); i++) {
            names.add(((User) vente.PDVlistView.getAdapter().getItem(i)).getFirstName());
        }
        return names.toString();
    }

    /**
     * The purchase's order lines, found by its id, each as "product type quantity" in the order
     * the query returns them.
     */
    private static String lines(Purchase purchase) {
        List<OrderLine> lines = OrderLine.find(OrderLine.class, "purchase_id = ?", purchase.getPurchaseId());
        return lines.stream().map(l -> l.getProductName() + " " + l.getType() + " " + l.getQte())
                .collect(Collectors.toList()).toString();
    }
}
