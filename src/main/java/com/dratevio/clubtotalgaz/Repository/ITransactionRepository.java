/*
 * Declares the transaction store for a driver's stock movements: opening, finding, applying orders
 * to and closing a TransactionLine with its Sortie, Retour and Vente records, plus reading and
 * deleting pending purchases.
 */
package com.dratevio.clubtotalgaz.Repository;

import com.orm.SugarRecord;
import com.dratevio.clubtotalgaz.Exception.NotAllowedOrderException;
import com.dratevio.clubtotalgaz.Model.OrderLine;
import com.dratevio.clubtotalgaz.Model.Purchase;
import com.dratevio.clubtotalgaz.Model.Retour;
import com.dratevio.clubtotalgaz.Model.Sortie;
import com.dratevio.clubtotalgaz.Model.TransactionLine;
import com.dratevio.clubtotalgaz.Model.Vente;

import java.util.List;
import java.util.Map;

public interface ITransactionRepository
{

    /**
     * These three strings are the keys of the map that getRelatedIO returns, and callers read each
     * child record back with the matching key.
     */
    final String SORTIE = "sortie";
    final String RETOUR = "retour";
    final String VENTE = "vente";

     TransactionLine beginTransaction(String driverCardId);

     TransactionLine getCurrentTransaction(String driverCardId);

     TransactionLine findTransactionById(int number);

     boolean isValid(TransactionLine trans, Retour tempR);

     void closeTransaction(TransactionLine trans, Retour tempR);

     void deletePurchase(Purchase purchase);

     List<TransactionLine> getAllTransactions();

     List<TransactionLine> findAll();

     Map<String, SugarRecord> getRelatedIO(long id);

     void updateSortie(Sortie currentSortie);

     void updateRetour(Retour currentRetour);

     void updateVente(Vente currentVente);

     /**
      * In TransactionRepository the exception is thrown when an order would take more than the
      * Sortie holds.
      */
     TransactionLine execOrder(TransactionLine transaction, Map<String, Integer> orderValues)
            throws NotAllowedOrderException;

     List<OrderLine> getAllOrderLines(String purchaseId);

     List<Purchase> getPendingPurchases();
}
