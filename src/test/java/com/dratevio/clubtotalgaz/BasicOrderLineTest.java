/*
 * Robolectric tests of the one-form sale screen, which is started with the driver card, the
 * scanned tag and the point-of-sale card as extras. The first test checks three things in order:
 * the form refuses to run before any stock is declared, it refuses an empty submission, and it
 * then books one sale. That sale is checked in the purchase table, in its order lines and in the
 * driver's current transaction, split into sortie, vente and retour. The second test presses
 * confirm twice against a stock of 2 to show that only the first sale is kept.
 */
package com.dratevio.clubtotalgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.dratevio.clubtotalgaz.Model.OrderLine;
import com.dratevio.clubtotalgaz.Model.Purchase;
import com.dratevio.clubtotalgaz.Model.TransactionLine;
import com.dratevio.clubtotalgaz.Repository.TransactionRepository_;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 18: the one-form sale, started with its extras, books a sale as the steps do. */
public class BasicOrderLineTest extends SaleHost {

    /**
     * Each call builds and sets up a fresh form from the same three extras, so a test can reopen
     * the screen after changing the stock.
     */
    private BasicOrderLineActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BasicOrderLineActivity_.class)
                .putExtra("driverCardId", DRIVER_CARD).putExtra("scannedTag", ATLAS_TAG).putExtra("pdvCardId", ATLAS_CARD);
        return Robolectric.buildActivity(BasicOrderLineActivity_.class, intent).setup().get();
    }

    @Test
    public void theFormBooksASaleCappedByTheStock() {
        DriverActivity driver = loginDriver();
        // With a driver logged in but no stock loaded, the form finishes at once and only leaves
        // the toast behind.
        assertTrue(open().isFinishing());
        assertEquals("Vous n'avez déclaré aucune sortie !", ShadowToast.getTextOfLatestToast());

        // The ten units loaded here are what the B03 label shows as "( 10 )" and what the later
        // sale of 3 draws down to 7.
        loadStock(driver, 0, 10, 0, 0);
        BasicOrderLineActivity form = open();
        // The agent name is filled in after setup, so the test waits for it before reading any
        // label.
        waitFor(() -> form.venteAgentName.getText().toString().equals("Camionneur: Hassan Alaoui"));
        assertTrue(form.vB03_tv.getText().toString().endsWith("\n( 10 )"));
        form.execOrderBtn.performClick();
        assertEquals("Vous devez remplir au moins un seul champ!\nOk\n", dialogText());

        // The B06 sale field does not keep a typed "1", so it stays empty and adds no order line.
        form.bv_B06_input.setText("1");
        assertEquals("", form.bv_B06_input.getText().toString());
        form.bv_B03_input.setText("3");
        form.em_B03_input.setText("2");
        form.fb_B12_input.setText("1");
        // 99999999999 is above the largest int value, 2147483647; the three expected order lines
        // come only from the B03 sale, the B03 return and the B12 field.
        form.em_B06_input.setText("99999999999");
        form.execOrderBtn.performClick();
        // A booked sale moves on to the driver screen.
        follow(DriverActivity_.class);

        Purchase purchase = Purchase.listAll(Purchase.class).get(0);
        assertEquals(ATLAS_CARD, purchase.getGuestLogin());
        assertEquals(3, OrderLine.find(OrderLine.class, "purchase_id = ?", purchase.getPurchaseId()).size());
        TransactionLine stock = TransactionRepository_.getInstance_(RuntimeEnvironment.getApplication()).getCurrentTransaction(DRIVER_CARD);
        // Worked numbers: 10 taken out minus 3 sold leaves a sortie of 7. The 2 from em_B03 lands
        // in retour B03, and the 1 from fb_B12 lands in retour B12Qte_e.
        assertEquals(7, stock.getSortie().getB03Qte());
        assertEquals(3, stock.getVente().getB03Qte());
        assertEquals(2, stock.getRetour().getB03Qte());
        assertEquals(1, stock.getRetour().getB12Qte_e());
    }

    @Test
    public void aSaleRefusedByTheStockKeepsNoPurchase() {
        // Two units of stock with a sale of 2 leave 0, so a second identical sale has nothing to
        // draw on.
        loadStock(loginDriver(), 0, 2, 0, 0);
        BasicOrderLineActivity form = open();
        form.bv_B03_input.setText("2");
        // Pressed again before the driver screen opens: the stock left is 0, the second sale is refused.
        form.execOrderBtn.performClick();
        form.execOrderBtn.performClick();
        assertEquals("Transaction non autorisée !\nOk\n", dialogText());
        // Only the first click's purchase and its single order line remain; the refused one writes
        // neither.
        assertEquals(1, Purchase.listAll(Purchase.class).size());
        assertEquals(1, OrderLine.listAll(OrderLine.class).size());
    }
}
