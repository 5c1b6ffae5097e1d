/*
 * Tests of the stock screen the commercial opens by scanning a driver's card. The stock is seeded
 * on the device through the transaction repository, and the screen shows it once the server
 * confirms the card belongs to a driver. Other cards and offline use are refused before the screen
 * opens.
 */
package com.dratevio.clubtotalgaz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dratevio.clubtotalgaz.Model.Sortie;
import com.dratevio.clubtotalgaz.Model.TransactionLine;
import com.dratevio.clubtotalgaz.Repository.TransactionRepository_;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Job 11: a driver's stock kept on this device, shown once the server confirms the card is a driver's. */
public class CommercialStockTest extends CommercialHost {

    @Test
    public void driversCardOpensHisStock() {
        TransactionRepository_ transactions = TransactionRepository_.getInstance_(RuntimeEnvironment.getApplication());
        // The stock must be saved through updateSortie before the screen opens, since the screen
        // reads it from the device: 10 of B12 and 4 of B03 are what its fields then show.
        TransactionLine truck = transactions.beginTransaction("1101200000011");
        Sortie out = truck.getSortie();
        out.setB12Qte(10);
        out.setB03Qte(4);
        transactions.updateSortie(out);

        ActivityController<CommercialActivity_> commercial = commercial();
        commercial.get().findViewById(R.id.stockBtn).performClick();
        scan(commercial.get(), "1101200000011");
        ShowStockActivity stock = open(commercial, ShowStockActivity_.class).get();
        assertEquals(string(R.string.driver_label_begin) + "Hassan Alaoui", stock.venteAgentName.getText().toString());
        assertEquals("10", stock.bv_B12_input.getText().toString());
        assertEquals("4", stock.bv_B03_input.getText().toString());
    }

    @Test
    public void onlyADriversCardIsAccepted() {
        CommercialActivity commercial = commercial().get();
        commercial.findViewById(R.id.stockBtn).performClick();
        // 1101300000021 is a depot agent's card. It passes the format check, and the refusal comes
        // after the server lookup, hence the wait.
        scan(commercial, "1101300000021");
        waitFor(() -> dialogText().contains(string(R.string.plz_scan_driver_card)));

        commercial.findViewById(R.id.stockBtn).performClick();
        // 1101400000031 is refused at once by the format check, without waiting for the server.
        scan(commercial, "1101400000031");
        assertTrue(dialogText().contains(string(R.string.unmatch_standart_format)));

        // Offline, the stock button itself gives the online-only alert, before any scan.
        offline();
        commercial.findViewById(R.id.stockBtn).performClick();
        assertTrue(dialogText().contains(string(R.string.online_only)));
    }
}
