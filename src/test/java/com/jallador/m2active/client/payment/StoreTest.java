/*
 * Checks the script-facing Store through the script runtime that CustomClient sets up. Purchase
 * and synchronize results reach a delegate whose callbacks record them in a log table, and
 * payments kept by PaymentAdmin survive a round trip through RegistrationStore. Delegate callbacks
 * are posted to the main looper, so log() idles it before reading.
 */
package com.jallador.m2active.client.payment;

import static com.jallador.m2active.Scripts.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.a.a.b.g;

import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.jallador.m2active.client.core.RegistrationStore;
import com.jallador.m2active.client.custom.CustomClient;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {

   @Before
   public void start() {
      Robolectric.buildActivity(CustomClient.class).setup();
      // Delegate d appends "id result" or "sync result" to log, so a test reads every callback in
      // order as one comma-joined string.
      run("log = {}\nfunction note(s) log[#log + 1] = s end\n"
         + "d = {purchaseResult = function(self, id, result) note(id .. ' ' .. result) end,\n"
         + "     synchronizeResult = function(self, result) note('sync ' .. result) end}");
   }

   private static String log() {
      shadowOf(Looper.getMainLooper()).idle();
      return String.valueOf(run("return table.concat(log, ',')"));
   }

   @Test
   public void purchasesAreReportedToTheDelegate() {
      run("Store.purchase('gold', Store.CONSUMABLE, d)");
      // The purchase is pending right after the call, before the looper runs its callback; once
      // the callback has run, the pending list is empty.
      assertEquals("gold", run("return Store.pendingPurchases()[1]"));
      assertEquals("gold 1", log());
      assertEquals(Double.valueOf(0), run("return #Store.pendingPurchases()"));
      // Marks gold as paid for the next calls, and the finally block clears the flag so it does
      // not leak into later tests.
      BillingService.setPaid("gold", true);
      try {
         run("Store.purchase('gold', Store.CONSUMABLE, d)\nStore.purchase('', Store.CONSUMABLE, d)\nStore.synchronize(d)");
         // Gold now gets result 4, the empty id gets 0 (logged as " 0") and synchronize gets 1.
         assertEquals("gold 1,gold 4, 0,sync 1", log());
      } finally {
         BillingService.setPaid("gold", false);
      }
      // A purchase type of 7 raises a script error, so pcall returns false.
      assertEquals(Boolean.FALSE, run("return pcall(Store.purchase, 'x', 7, d)"));

      // A payment already in the StorePaymentRequestSent state is reported to the delegate by
      // resumePendingPurchases.
      new PaymentAdmin(new PurchaseController()).getOrCreatePayment("silver", 2).setState(PaymentState.StorePaymentRequestSent);
      run("log = {}\nStore.resumePendingPurchases(d)");
      assertEquals("silver 1", log());
   }

   @Test
   public void paymentsRoundTripThroughTheStore() throws Exception {
      PaymentAdmin admin = new PaymentAdmin(new PurchaseController());
      Payment payment = admin.getOrCreatePayment("gold", 0);
      payment.setNonce(42);
      payment.setSignature("sig");
      payment.setCancelled(true);
      payment.setState(PaymentState.BackendRegisterError);
      g rows = RegistrationStore.getInstance().read("payments");
      // The entry at key 1 of what RegistrationStore read for payments rebuilds a payment equal to
      // the saved one, compared through toString.
      Payment read = new Payment(null, (g)rows.e(Double.valueOf(1)));
      assertEquals(payment.toString(), read.toString());
      // A new PaymentAdmin asked for gold reports StorePaymentSuccess, not the stored
      // BackendRegisterError.
      assertEquals(PaymentState.StorePaymentSuccess, new PaymentAdmin(new PurchaseController()).getOrCreatePayment("gold", 1).getState());
      assertEquals(PaymentState.Idle, Payment.parseState("Unknown"));
      // An unknown state name falls back to Idle and writes an INVALID enum name line as the first
      // m2active log entry.
      assertTrue(ShadowLog.getLogsForTag("m2active").get(0).msg.contains("INVALID enum name"));
   }
}
