/*
 * Exposes purchase operations to the bridge layer: registerStore registers the Store type, four
 * functions, result and item-type constants, and the single instance. Each function checks its
 * argument count, records the caller's delegate in a static field, creates the PurchaseController
 * on first use and forwards the request; sendPurchaseResult and sendSynchronizeResult later call
 * back the delegates last recorded. getInstance returns null until registerStore has run.
 */
package com.jallador.m2active.client.payment;

import a.a.a.b.a_2;
import a.a.a.b.b;
import a.a.a.b.g;

import android.app.Activity;
import android.content.Context;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.core.BridgeModule;

/**
 * Bridging module of the client store module
 */
public class Store extends BridgeModule {

  private static volatile Store instance = null;

  private static PurchaseController manager = null;
  /**
   * Shared by purchase and resumePendingPurchases: each call replaces it, so all purchase results
   * go to the most recently supplied delegate.
   */
  private static g delegate = null;
  private static g synchronizeDelegate = null;

  public static void registerStore() {
    registerClass("Store", Store.class);
    registerFunction("pendingPurchases", new PendingPurchasesFunction());
    registerFunction("resumePendingPurchases", new ResumePendingPurchasesFunction());
    registerFunction("purchase", new PurchaseFunction());
    registerFunction("synchronize", new SynchronizeFunction());

    registerConstant("PURCHASE_ERROR", new Double(0));
    registerConstant("PURCHASE_CANCELLED", new Double(1));
    registerConstant("PURCHASE_PENDING", new Double(2));
    registerConstant("PURCHASE_DENIED", new Double(3));
    registerConstant("PURCHASE_OK", new Double(4));
    registerConstant("SYNC_ERROR", new Double(0));
    registerConstant("SYNC_OK", new Double(1));
    // Item-type values 0 to 2 are the only ones PurchaseFunction accepts.
    registerConstant("SUBSCRIPTION", Double.valueOf(0));
    registerConstant("CONSUMABLE", Double.valueOf(1));
    registerConstant("NONCONSUMABLE", Double.valueOf(2));

    instance = new Store();
    registerInstance((Object) instance);
  }

  public static Store getInstance() {
    return instance;
  }

  protected Store() {
    // nothing to do
  }

  public static PurchaseController getManager() {
    return manager;
  }

  @Override
  protected String getTypeName() {
    return "Store";
  }

  /**
   * The int goes to the delegate as a Double, the same numeric form the registered constants use.
   */
  public void sendPurchaseResult(String producId, int consumable) {
    callDelegate(delegate, "purchaseResult", new Object[]{producId, new Double(consumable)});
  }

  public void sendSynchronizeResult(int result) {
    callDelegate(synchronizeDelegate, "synchronizeResult", new Object[]{new Double(result)});
  }

  private static class PendingPurchasesFunction implements a_2 {
    @Override
    public int a(b callContext, int nargs) {
      if (nargs != 0) {
        throw new RuntimeException("Incorrect number of arguments, expecting no arguments");
      }
      // Reads storage directly, so it needs no manager and can list stored product ids before any
      // purchase in this session.
      callContext.a(PaymentAdmin.pendingProductIds());
      return 1;
    }
  }


  private static class ResumePendingPurchasesFunction implements a_2 {
    @Override
    public int a(b callContext, int nargs) {
      if (nargs != 1) {
        throw new RuntimeException("Incorrect number of arguments, expecting: listener");
      }
      delegate = (g)callContext.a(0);
      ensureManager();
      manager.resumePendingPurchases();
      return 0;
    }
  }

  private static class PurchaseFunction implements a_2 {
    @Override
    public int a(b callContext, int nargs) {
      int consumable;
      if (nargs != 2 && nargs != 3) {
        throw new RuntimeException("Incorrect number of arguments, expecting: productid, [,item_type], delegate");
      }
      String productId = (String)callContext.a(0);
      // item types: 0 subscription, 1 consumable, 2 non-consumable
      if (nargs == 2) {
        // With two arguments, the item type defaults to 2, NONCONSUMABLE, and the delegate is the
        // second argument.
        consumable = 2;
        delegate = (g)callContext.a(1);
      } else {
        // The Double is truncated before the range check, e.g. 1.0 and 1.7 both become 1
        // (CONSUMABLE) and pass, while 3.0 is rejected.
        consumable = (int) ((Double) callContext.a(1)).doubleValue();
        if (consumable != 0 && consumable != 1 && consumable != 2) {
          throw new RuntimeException("The argument item_type of the purchase function can only be Store.SUBSCRIPTION, Store.CONSUMABLE or Store.NONCONSUMABLE");
        }
        delegate = (g)callContext.a(2);
      }
      ensureManager();
      manager.purchase(productId, consumable);
      return 0;
    }
  }

  private static class SynchronizeFunction implements a_2 {
    @Override
    public int a(b callContext, int nargs) {
      if (nargs != 1) {
        throw new RuntimeException("Incorrect number of arguments, expecting: delegate");
      }
      synchronizeDelegate = (g)callContext.a(0);
      ensureManager();
      manager.synchronize();
      return 0;
    }
  }

  /**
   * Creates the controller once, on the first purchase, resume or synchronize call; the client
   * instance must be both a Context and an Activity, or the casts throw ClassCastException.
   */
  private static void ensureManager() {
    if (manager == null) {
      manager = new PurchaseController();
      M2ActiveClient client = M2ActiveClient.getInstance();
      manager.setContext((Context) client);
      manager.setActivity((Activity) client);
    }
  }
}
