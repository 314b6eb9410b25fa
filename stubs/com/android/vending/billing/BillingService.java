package com.android.vending.billing;

import android.os.Handler;
import android.os.Looper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the app store's billing service. Nothing is paid: a purchase request is answered
 * as cancelled, unless a test's own call to setPaid has marked that product paid; then it is
 * answered as paid, with signed purchase data. A restore lists the products marked paid. A
 * request without a product id fails. Answers arrive on the main thread, as the service's do.
 */
public class BillingService {
   /** Receives the answer to a purchase request. */
   public interface PurchaseCallback {
      void onPurchased(String productId, String signedData, String signature);

      void onCancelled(String productId);

      void onError(String productId, String message);
   }

   /** Receives the products a restore found paid. */
   public interface RestoreCallback {
      void onRestored(List<String> productIds);
   }

   private static final Set<String> paid = new LinkedHashSet<String>();
   private static KeyPair signingKeys;

   /** For tests only: marks a product as paid for, or not. */
   public static synchronized void setPaid(String productId, boolean isPaid) {
      if(isPaid) {
         paid.add(productId);
      } else {
         paid.remove(productId);
      }
   }

   public static void requestPurchase(final String productId, int itemType, final long nonce, final PurchaseCallback callback) {
      answer(() -> {
         if(productId == null || productId.isEmpty()) {
            callback.onError(productId, "No product id");
         } else if(isPaid(productId)) {
            String data = "{\"productId\":\"" + productId + "\",\"nonce\":" + nonce + ",\"purchaseState\":0}";
            callback.onPurchased(productId, data, sign(data));
         } else {
            callback.onCancelled(productId);
         }
      });
   }

   public static void restoreTransactions(final RestoreCallback callback) {
      answer(() -> {
         synchronized(BillingService.class) {
            callback.onRestored(new ArrayList<String>(paid));
         }
      });
   }

   private static synchronized boolean isPaid(String productId) {
      return paid.contains(productId);
   }

   private static void answer(Runnable answer) {
      new Handler(Looper.getMainLooper()).post(answer);
   }

   private static synchronized String sign(String data) {
      try {
         if(signingKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            signingKeys = generator.generateKeyPair();
         }
         Signature signature = Signature.getInstance("SHA256withRSA");
         signature.initSign(signingKeys.getPrivate());
         signature.update(data.getBytes("UTF-8"));
         return Base64.getEncoder().encodeToString(signature.sign());
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }
}
