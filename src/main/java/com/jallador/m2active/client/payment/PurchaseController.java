/*
 * Starts each purchase with a fresh nonce and records each step in the Payment's state. The
 * billing callback finishes the purchase: the Payment leaves PaymentAdmin and a result code goes
 * to Store. resumePendingPurchases reads the stored Payments and sends each one on from its
 * recorded state. synchronize asks billing to restore transactions and reports to Store.
 */
package com.jallador.m2active.client.payment;

import android.app.Activity;
import android.content.Context;

import com.android.vending.billing.BillingService;
import com.jallador.m2active.logging.AppLogger;

import java.security.SecureRandom;
import java.util.List;

/**
 * Drives each purchase through the billing service, keeping every step of its Payment persisted
 * so that a purchase the app left unfinished can be taken up again, and reports the outcome to
 * Store.
 */
public class PurchaseController {
   /**
    * Result codes for Store.sendPurchaseResult. On resume, a StorePaymentError is reported as
    * PURCHASE_CANCELLED, because that state is set both by a cancel and by an error.
    */
   private static final int PURCHASE_ERROR = 0, PURCHASE_CANCELLED = 1, PURCHASE_DENIED = 3, PURCHASE_OK = 4;
   private static final int SYNC_ERROR = 0, SYNC_OK = 1;
   private final SecureRandom random = new SecureRandom();
   private Context context;
   private Activity activity;
   private PaymentAdmin admin;

   public void setContext(Context context) {
      this.context = context;
   }

   public void setActivity(Activity activity) {
      this.activity = activity;
   }

   private PaymentAdmin admin() {
      // Made on first use; resumePendingPurchases replaces it with a new one.
      if(this.admin == null) {
         this.admin = new PaymentAdmin(this);
      }
      return this.admin;
   }

   public void purchase(String productId, int itemType) {
      Payment payment = this.admin().getOrCreatePayment(productId, itemType);
      this.request(payment);
   }

   private void request(final Payment payment) {
      // Masking clears the sign bit, so the nonce is never negative: a draw of -5 gives
      // 9223372036854775803. Every request, including a resumed one, gets a new nonce.
      payment.setNonce(this.random.nextLong() & Long.MAX_VALUE);
      // Recorded before the billing call, so a Payment still in this state on resume is requested
      // again.
      payment.setState(PaymentState.StorePaymentRequestSent);
      BillingService.requestPurchase(payment.getProductId(), payment.getItemType(), payment.getNonce(), new BillingService.PurchaseCallback() {
         @Override
         public void onPurchased(String productId, String signedData, String signature) {
            payment.setSignature(signature);
            payment.setSignedData(signedData);
            // Success passes through StorePaymentSuccess; complete then moves it to
            // PaymentComplete and reports PURCHASE_OK.
            payment.setState(PaymentState.StorePaymentSuccess);
            PurchaseController.this.complete(payment);
         }

         @Override
         public void onCancelled(String productId) {
            PurchaseController.this.finish(payment, PaymentState.StorePaymentError, PURCHASE_CANCELLED);
         }

         @Override
         public void onError(String productId, String message) {
            PurchaseController.this.log("purchase of " + productId + " failed: " + message);
            PurchaseController.this.finish(payment, PaymentState.StorePaymentError, PURCHASE_ERROR);
         }
      });
   }

   private void complete(Payment payment) {
      this.finish(payment, PaymentState.PaymentComplete, PURCHASE_OK);
   }

   /** The payment's last state is persisted, then it leaves the list and its result is reported. */
   private void finish(Payment payment, PaymentState state, int result) {
      payment.setState(state);
      this.admin().removePayment(payment);
      Store.getInstance().sendPurchaseResult(payment.getProductId(), result);
   }

   /** Takes up every persisted payment from the state it was left in. */
   public void resumePendingPurchases() {
      this.admin = new PaymentAdmin(this);
      for(Object stored : PaymentAdmin.readAllPayments()) {
         // The stored object only supplies the product id and item type. The state is read from
         // the Payment that getOrCreatePayment returns.
         Payment payment = this.admin.getOrCreatePayment(((Payment)stored).getProductId(), ((Payment)stored).getItemType());
         PaymentState state = payment.getState();
         // Enum order: any state declared at or before StorePaymentRequestSent is sent to billing
         // again. Any state not named here, such as StorePaymentSuccess, is completed with
         // PURCHASE_OK.
         if(state.compareTo(PaymentState.StorePaymentRequestSent) <= 0) {
            this.request(payment);
         } else if(state == PaymentState.StorePaymentError) {
            this.finish(payment, state, PURCHASE_CANCELLED);
         } else if(state == PaymentState.BackendRegisterDenied) {
            this.finish(payment, state, PURCHASE_DENIED);
         } else {
            this.complete(payment);
         }
      }
   }

   /** Restores the purchases the billing service knows as paid. */
   public void synchronize() {
      try {
         // Only an exception thrown while starting the restore reports SYNC_ERROR. SYNC_OK is sent
         // from the callback, and the restored ids are only logged.
         BillingService.restoreTransactions(new BillingService.RestoreCallback() {
            @Override
            public void onRestored(List<String> productIds) {
               PurchaseController.this.log("restored " + productIds);
               Store.getInstance().sendSynchronizeResult(SYNC_OK);
            }
         });
      } catch (RuntimeException e) {
         AppLogger.error("PAY", "synchronize failed", e);
         Store.getInstance().sendSynchronizeResult(SYNC_ERROR);
      }
   }

   public void log(String message) {
      AppLogger.debug("PAY", message);
   }
}
