/*
 * Keeps the in-memory list of Payment records and mirrors it to the registration store under the
 * key "payments". The constructor loads every stored row into the list; after that, persist
 * rewrites the full list whenever a payment's state changes or one is removed. The two static
 * readers build their results straight from storage without an instance, so they see only what was
 * last written, not unsaved changes. Storage failures are logged and otherwise ignored, leaving
 * the in-memory list as it was.
 */
package com.jallador.m2active.client.payment;

import a.a.a.b.g;
import a.a.a.b.h;

import com.jallador.m2active.logging.AppLogger;
import com.jallador.m2active.client.core.RegistrationStore;
import com.jallador.m2active.client.core.storage.DataNotFoundException;
import com.jallador.m2active.client.core.storage.DataStoreFullException;
import com.jallador.m2active.client.core.storage.RegistrationException;
import com.jallador.m2active.client.net.http.HttpResponse;

import java.util.ArrayList;

class PaymentAdmin {

  /**
   * Raw list holding only Payment objects; lookups cast it to ArrayList<Payment>, and its order
   * sets the row numbers that persist writes.
   */
  private ArrayList payments = new ArrayList();
  private PurchaseController owner = null;

  /**
   * Loads all persisted payment information to the array.
   * @param owner the client's payment manager
   */
  PaymentAdmin(PurchaseController owner) {
    this.owner = owner;
    RegistrationStore storageManager = RegistrationStore.getInstance();
    if (storageManager == null) {
      AppLogger.error("PAY", "PaymentAdmin  getPersistenceManager() FAILED");
    } else {
      try {
        if (storageManager.contains("payments")) {
          AppLogger.debug("PAY", "reading persisted payments");
          g rows = storageManager.read("payments");
          Object[] keys = rows.an();
          // A row whose value has the wrong type is logged and skipped, so one bad entry does not
          // stop the rest from loading.
          for (Object key : keys)  {
            try {
              g row = (g) rows.e(key);
              Payment payment = new Payment(this, row);
              this.log("PaymentAdmin READ TABLE  productId = " + payment.getProductId()
                  + " itemType = " + Integer.toString(payment.getItemType())
                  + " state  = " + Payment.stateName(payment.getState())
                  + " nonce = " + payment.getNonce()
                  + " requestId =" + payment.getRequestId());
              this.payments.add(payment);
            } catch (ClassCastException e) {
              AppLogger.error("PAY", "PaymentAdmin ClassCastException  key = " + key, e);
            }
          }
        } else {
          AppLogger.debug("PAY", "no persisted payments found");
        }
      } catch (RegistrationException e) {
        AppLogger.error("PAY", "PaymentAdmin  DataStoreUnavailableException", e);
      } catch (DataNotFoundException e) {
        AppLogger.error("PAY", "PaymentAdmin  DataNotFoundException", e);
      }
    }
  }

  /**
   * Forwards to the owning controller, so owner must be non-null; Payment calls this for its own
   * logging.
   */
  public void log(String message){
    this.owner.log(message);
  }

  /**
   * Returns a fresh list of stored payments with no admin attached, so callers may read them but
   * must not call setState on them; the list is empty when storage is missing or unreadable.
   */
  public static ArrayList readAllPayments() {
    ArrayList payments = new ArrayList();
    RegistrationStore storageManager = RegistrationStore.getInstance();
    if (storageManager == null) {
      AppLogger.error("PAY", "PaymentAdmin  getPersistenceManager() FAILED");
    } else {
      try {
        if (storageManager.contains("payments")) {
          g rows = storageManager.read("payments");
          Object[] keys = rows.an();
          for (Object key : keys)  {
            try {
              g row = (g) rows.e(key);
              Payment payment = new Payment(null, row);
              payments.add(payment);
            } catch (ClassCastException e) {
              AppLogger.error("PAY", "PaymentAdmin ClassCastException  key = " + key, e);
            }
          }
        }
      } catch (RegistrationException e) {
        AppLogger.error("PAY", "PaymentAdmin  DataStoreUnavailableException", e);
      } catch (DataNotFoundException e) {
        AppLogger.error("PAY", "PaymentAdmin  DataNotFoundException", e);
      }
    }
    return payments;
  }

  /**
   * Lists the productId of every stored row, whatever its state, numbered from 1.0, e.g. two rows
   * give 1.0 for the first id and 2.0 for the second, in the key order storage returns.
   */
  public static g pendingProductIds() {
    g result = new h();
    RegistrationStore storageManager = RegistrationStore.getInstance();
    if (storageManager == null) {
      AppLogger.error("PAY", "PaymentAdmin.pendingProductIds()  getPersistenceManager FAILED");
    } else {
      try {
        if (storageManager.contains("payments")) {
          g rows = storageManager.read("payments");
          Object[] keys = rows.an();
          Double i = new Double(1);
          for (Object key : keys)  {
            g row = (g) rows.e(key);
            String productId = (String)row.e("productId");
            result.a(i, productId);
            i = new Double(i.doubleValue() + 1.0);
          }
        }
      } catch (RegistrationException e) {
        AppLogger.error("PAY", "PaymentAdmin.pendingProductIds() DataStoreUnavailableException", e);
      } catch (DataNotFoundException e) {
        AppLogger.error("PAY", "PaymentAdmin.pendingProductIds() DataNotFoundException", e);
      }
    }
    return result;
  }

  /**
   * Returns the existing payment for productId, ignoring itemType in that case, or adds a new Idle
   * one to the list; a new one is not saved until the next persist.
   */
  public Payment getOrCreatePayment(String productId, int itemType) {
    Payment payment = findByProductId(productId);
    if (payment == null) {
      payment = new Payment(this, productId, itemType);
      this.payments.add(payment);
    }
    // The reset goes through setState, so it is saved to storage at once.
    if (payment.getState() == PaymentState.BackendRegisterError) {
      // After a BackendRegisterError, set the state back to StorePaymentSuccess
      payment.setState(PaymentState.StorePaymentSuccess);
    }
    return payment;
  }


  public void removePayment(Payment payment) {
    AppLogger.debug("PAY", "removePayment: " + payment.getProductId());
    // ArrayList.remove matches by equals, which Payment does not override, so only this exact
    // object is removed; a payment not in the list leaves it unchanged, but a save still follows.
    this.payments.remove(payment);
    this.persist();
  }

  /**
   * Stores all payment information.
   */
  public void persist() {
    AppLogger.debug("PAY", "persisting payments");
    // Row keys are rebuilt as 1.0, 2.0, ... in list order on each save, e.g. after the first of
    // three payments is removed, the remaining two are written as 1.0 and 2.0.
    g rows = new h();
    Double i = new Double(1);
    for (Payment payment : (ArrayList<Payment>) this.payments) {
      this.log("PaymentAdmin.persist():  " + payment.toString());
      rows.a(i, payment.toMap());
      i = new Double(i.doubleValue() + 1.0);
    }

    RegistrationStore storageManager = RegistrationStore.getInstance();
    if (storageManager == null) {
      AppLogger.error("PAY", "PaymentAdmin.persist()  getPersistenceManager() FAILED");
    } else {
      try {
        storageManager.write("payments", rows);
      } catch (RegistrationException e) {
        AppLogger.error("PAY", "PaymentAdmin.persist() DataStoreUnavailableException", e);
      } catch (DataStoreFullException e) {
        AppLogger.error("PAY", "PaymentAdmin.persist() DataStoreFullException", e);
      }
    }
  }

  /**
   * Get a payment from the array by productId
   * @param productId in-app product id
   * @return the corresponding payment
   */
  public Payment findByProductId(String productId) {
    // Returns the first match; a null productId returns null without scanning, and every held
    // payment must have a non-null productId because equals is called on it.
    if (productId != null) {
      for (Payment element : (ArrayList<Payment>)this.payments) {
        if (element.getProductId().equals(productId)) {
          return element;
        }
      }
    }
    return null;
  }

  /**
   * Get the payment from the array by payment listener
   * @param listener payment listener
   * @return the corresponding payment
   */
  public Payment findByListener(HttpResponse listener) {
    if (listener != null) {

      for (Payment element : (ArrayList<Payment>)this.payments) {
        // Identity comparison, so only the same listener object matches; listeners are not
        // persisted, so payments loaded from storage never match until one is set.
        if (element.getListener() == listener) {
          return element;
        }
      }
    }
    return null;
  }

}
