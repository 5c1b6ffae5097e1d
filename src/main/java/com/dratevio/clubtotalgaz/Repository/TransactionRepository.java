/*
 * Stores a driver's transaction through Sugar ORM as a TransactionLine plus a Sortie, Retour and
 * Vente that carry its id. beginTransaction creates them, getCurrentTransaction and getRelatedIO
 * load them back, and execOrder moves order quantities between them. Each order draws the Sortie
 * down and adds the same amounts to Vente, while Retour gathers the em and fb inputs. Records
 * close when their closed column is set to CLOSED, and lookups keep rows still marked ACTIVE.
 */
package com.dratevio.clubtotalgaz.Repository;

import android.util.Log;

import com.orm.SugarRecord;
import com.orm.query.Condition;
import com.orm.query.Select;
import com.dratevio.clubtotalgaz.Exception.NotAllowedOrderException;
import com.dratevio.clubtotalgaz.Model.OrderLine;
import com.dratevio.clubtotalgaz.Model.Purchase;
import com.dratevio.clubtotalgaz.Model.Retour;
import com.dratevio.clubtotalgaz.Model.Sortie;
import com.dratevio.clubtotalgaz.Model.TransactionLine;
import com.dratevio.clubtotalgaz.Model.Vente;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.androidannotations.annotations.EBean;

@EBean
public class TransactionRepository implements ITransactionRepository {

    /**
     * Loads the child records of one transaction. It takes the newest Sortie whatever its closed
     * value, and the newest Retour and Vente whose closed column is still ACTIVE, where newest
     * means the highest id.
     */
    public Map<String, SugarRecord> getRelatedIO(long transactionId){
        Map<String, SugarRecord> records = new HashMap<String, SugarRecord>();
        List<Sortie> outList = Select.from(Sortie.class).where(
                Condition.prop("transaction_id").eq(transactionId)
        ).orderBy("id DESC").list();
        List<Retour> inList = Select.from(Retour.class).where(
                Condition.prop("transaction_id").eq(transactionId),
                Condition.prop("closed").eq("ACTIVE")
        ).orderBy("id DESC").list();
        List<Vente> vnList = Select.from(Vente.class).where(
                Condition.prop("transaction_id").eq(transactionId),
                Condition.prop("closed").eq("ACTIVE")
        ).orderBy("id DESC").list();
        // A key whose query found nothing keeps a null value, which HashMap allows, so callers
        // must check each entry.
        Sortie out = null;
        Retour in = null;
        Vente vn = null;
        if (outList.size() > 0)
            out = outList.get(0);
        if (inList.size() > 0)
            in = inList.get(0);
        if (vnList.size() > 0)
            vn = vnList.get(0);
        records.put(ITransactionRepository.SORTIE, out);
        records.put(ITransactionRepository.RETOUR, in);
        records.put(ITransactionRepository.VENTE, vn);
        return records;
    }

    @Override
    public List<TransactionLine> findAll() {
        return TransactionLine.listAll(TransactionLine.class);
    }

    /**
     * Unlike findAll, this attaches the related records to every line, which costs three queries
     * per transaction: 50 lines mean 150 more queries.
     */
    @Override
    public List<TransactionLine> getAllTransactions() {
        List<TransactionLine> transactionLines = TransactionLine.listAll(TransactionLine.class);
        for (TransactionLine tl: transactionLines
                ) {
            Map<String, SugarRecord> relatedIO = getRelatedIO(tl.getId());
            tl.setRetour((Retour) relatedIO.get(ITransactionRepository.RETOUR));
            tl.setVente((Vente)relatedIO.get(ITransactionRepository.VENTE));
            tl.setSortie((Sortie)relatedIO.get(ITransactionRepository.SORTIE));
        }
        return transactionLines;
    }

    /**
     * Compares the first four quantities of the stored Retour with those of tempR, stopping at the
     * first mismatch. It returns true only if each pair is equal, and both lists need at least
     * four entries or get throws.
     */
    @Override
    public boolean isValid(TransactionLine trans, Retour tempR){
        boolean status = true;
        Retour retour = trans.getRetour();
        List<Integer> oldValues = retour.getQuantities();
        List<Integer> newValues = tempR.getQuantities();
        for(int index=0; index < 4; index++){
            Log.w("Repot - is valid: ", String.valueOf(oldValues.get(index)) + "==" + String.valueOf(newValues.get(index)));
            status = Objects.equals(oldValues.get(index), newValues.get(index));
            if (!status)
                break;
        }
        Log.w("Repot - is valid: ", "Status = " + status);
        return status;
    }

    /**
     * Opens a transaction for a driver card. The line is saved first because its id, assigned on
     * save, is copied into each of the three child records.
     */
    @Override
    public TransactionLine beginTransaction(String driverCardId){
        TransactionLine trans = new TransactionLine();
        trans.setDriverId(driverCardId);
        trans.save();
        Log.e("Eroor", (trans == null) + "");
        Sortie sortie = new Sortie();
        Retour retour = new Retour();
        Vente vente = new Vente();

        sortie.setDriverId(driverCardId);
        sortie.setTransactionId(trans.getId());
        sortie.save();

        retour.setDriverId(driverCardId);
        retour.setTransactionId(trans.getId());
        retour.save();

        vente.setDriverId(driverCardId);
        vente.setTransactionId(trans.getId());
        vente.save();

        // The returned line already carries the three new records, so callers can pass it to
        // execOrder without reloading it.
        trans.setSortie(sortie);
        trans.setRetour(retour);
        trans.setVente(vente);
        trans.save();
        return trans;
    }

    /**
     * Returns the driver's newest TransactionLine still marked ACTIVE with its related records
     * attached, or null when the driver has none open.
     */
    @Override
    public TransactionLine getCurrentTransaction(String driverCardId) {
        List<TransactionLine> records = Select.from(TransactionLine.class).where(
                Condition.prop("driver_id").eq(driverCardId),
                Condition.prop("closed").eq("ACTIVE")
        ).orderBy("id DESC").list();
        Log.w("Trans found>>", records.size() + "");
        TransactionLine line = null;
        if (records.size() > 0){
            line = records.get(0);
            Map<String, SugarRecord> relatedIO = getRelatedIO(line.getId());
            line.setSortie((Sortie) relatedIO.get(ITransactionRepository.SORTIE));
            line.setRetour((Retour)relatedIO.get(ITransactionRepository.RETOUR));
            line.setVente((Vente)relatedIO.get(ITransactionRepository.VENTE));
        }
        return line;
    }

    @Override
    public TransactionLine findTransactionById(int number) {
        List<TransactionLine> records = TransactionLine.find(TransactionLine.class,
                "transaction_id = ?", String.valueOf(number));
        return records.size() > 0? records.get(0): null;
    }

    /**
     * Deletes the three child records and then the line itself, so all three must be attached and
     * non-null.
     */
    @Override
    public void closeTransaction(TransactionLine trans, Retour tempR) {
        Sortie s = trans.getSortie();
        s.delete();
        Retour r = trans.getRetour();
        r.delete();
        Vente v = trans.getVente();
        v.delete();
        trans.delete();
    }

    @Override
    public void deletePurchase(Purchase purchase) {
        // A refused order keeps nothing: the purchase and the lines saved with it are deleted.
        for (OrderLine order : purchase.getItems()) {
            order.delete();
        }
        purchase.delete();
    }

    /**
     * The three update methods close a record by setting closed to CLOSED and saving it. After
     * that, getRelatedIO no longer returns a closed Retour or Vente, but it still returns a closed
     * Sortie.
     */
    @Override
    public void updateSortie(Sortie currentSortie) {
        currentSortie.setClosed("CLOSED");
        currentSortie.save();
    }

    @Override
    public void updateRetour(Retour currentRetour) {
        currentRetour.setClosed("CLOSED");
        currentRetour.save();
    }

    @Override
    public void updateVente(Vente currentVente) {
        currentVente.setClosed("CLOSED");
        currentVente.save();
    }

    /**
     * Applies one order to the transaction's loaded records. orderValues must hold all twelve
     * input keys, because a missing key unboxes null and throws NullPointerException.
     */
    @Override
    public TransactionLine execOrder(TransactionLine transaction, Map<String, Integer> orderValues)
                                                                throws NotAllowedOrderException {

        Sortie sortie = transaction.getSortie();
        Retour retour = transaction.getRetour();
        Vente vente = transaction.getVente();
        // The stock check runs before any change, so a refused order leaves all three records
        // untouched. For example, Sortie B03 at 10 with bv_B03_input at 12 leaves -2 and throws.
        if (!isAllowed(orderValues, sortie)) {
            throw new NotAllowedOrderException("Transaction non autorisée !");
        }
        sortie.setB03Qte(sortie.getB03Qte() - orderValues.get("bv_B03_input"));
        sortie.setB06Qte(sortie.getB06Qte() - orderValues.get("bv_B06_input"));
        sortie.setB12Qte(sortie.getB12Qte() - orderValues.get("bv_B12_input"));
        sortie.setB34Qte(sortie.getB34Qte() - orderValues.get("bv_B34_input"));

        // The em inputs add to the Retour quantities and the fb inputs add to its separate _e
        // quantities, so one Retour tracks both counts.
        retour.setB03Qte(retour.getB03Qte() + orderValues.get("em_B03_input"));
        retour.setB06Qte(retour.getB06Qte() + orderValues.get("em_B06_input"));
        retour.setB12Qte(retour.getB12Qte() + orderValues.get("em_B12_input"));
        retour.setB34Qte(retour.getB34Qte() + orderValues.get("em_B34_input"));

        retour.setB03Qte_e(retour.getB03Qte_e() + orderValues.get("fb_B03_input"));
        retour.setB06Qte_e(retour.getB06Qte_e() + orderValues.get("fb_B06_input"));
        retour.setB12Qte_e(retour.getB12Qte_e() + orderValues.get("fb_B12_input"));
        retour.setB34Qte_e(retour.getB34Qte_e() + orderValues.get("fb_B34_input"));

        // Vente gains exactly what Sortie lost. With Sortie B03 at 10 and bv_B03_input at 3,
        // Sortie drops to 7 and Vente B03 rises by 3.
        vente.setB03Qte(vente.getB03Qte() + orderValues.get("bv_B03_input"));
        vente.setB06Qte(vente.getB06Qte() + orderValues.get("bv_B06_input"));
        vente.setB12Qte(vente.getB12Qte() + orderValues.get("bv_B12_input"));
        vente.setB34Qte(vente.getB34Qte() + orderValues.get("bv_B34_input"));

        sortie.save();
        retour.save();
        vente.save();

        Log.w("//////////////////// ", "////////////////////");
        Log.w("ORDER LINE - Sortie: ", sortie.toString());
        Log.w("ORDER LINE - Retour: ", retour.toString());
        Log.w("ORDER LINE - Vente: ", vente.toString());
        Log.w("//////////////////// ", "////////////////////");

        transaction.setSortie(sortie);
        transaction.setRetour(retour);
        transaction.setVente(vente);

        return transaction;
    }

    @Override
    public List<OrderLine> getAllOrderLines(String purchaseId) {
        return Select.from(OrderLine.class).where(
                Condition.prop("purchase_id").eq(purchaseId)
        ).list();
    }

    /**
     * Allows an order only if each of the four Sortie quantities minus its bv input stays at zero
     * or above. An input equal to the stock is allowed and leaves 0.
     */
    private boolean isAllowed(Map<String, Integer> orderValues, Sortie sortie) {
        int b03Left = sortie.getB03Qte()-orderValues.get("bv_B03_input");
        int b06Left = sortie.getB06Qte()-orderValues.get("bv_B06_input");
        int b12Left = sortie.getB12Qte()-orderValues.get("bv_B12_input");
        int b34Left = sortie.getB34Qte()-orderValues.get("bv_B34_input");

        return b03Left >= 0 && b06Left >= 0 && b12Left >= 0 && b34Left >= 0;
    }

    /**
     * Reads purchases whose status is waiting and fills each one's items with its order lines,
     * using one extra query per purchase. This is what lets deletePurchase later remove those
     * lines along with the purchase.
     */
    @Override
    public List<Purchase> getPendingPurchases() {
        List<Purchase> purchases = Select.from(Purchase.class).where(
                Condition.prop("status").eq("waiting")
        ).list();
        if (purchases.size() > 0){
            for (Purchase p: purchases
                 ) {
                List<OrderLine> orders = getAllOrderLines(p.getPurchaseId());
                p.setItems(orders);
            }
        }
        return purchases;
    }
}
