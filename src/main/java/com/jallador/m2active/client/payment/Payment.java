/*
 * Holds one in-app purchase's progress record: product id, item type, flow state, cancel flag,
 * nonce, request id, notification id and signature data, plus a runtime listener. A record is
 * built either fresh for a new purchase or from a stored row, and toMap writes back the same
 * column names the row constructor reads, so the two must stay in step. setState is the only
 * mutator that saves at once, through persist and then PaymentAdmin, which rewrites every payment;
 * the other setters change memory only until the next save. stateName and parseState convert
 * states to and from the text kept in the state column.
 */
package com.jallador.m2active.client.payment;

import a.a.a.b.g;
import a.a.a.b.h;

import com.jallador.m2active.logging.AppLogger;
import com.jallador.m2active.client.net.http.HttpResponse;

class Payment {

  /**
   * Used for logging and saving; it is null for records built by PaymentAdmin.readAllPayments, so
   * setState must not be called on those.
   */
  PaymentAdmin admin;

  private PaymentState state;   // value of the state column

  // other columns
  private String productId;
  private int itemType;
  private boolean cancelled;
  /**
   * Runtime-only: toMap leaves it out, so after a reload it is null until set again;
   * PaymentAdmin.findByListener matches it by identity.
   */
  private HttpResponse listener;
  private long nonce;                   // nonce of current purchase flow
  private long requestId;            // request id of current purchase flow
  private String notificationId;
  private String signature;
  private String signedData;

  /**
   * Starts a new flow in Idle with no signatures; nonce starts at -5 and requestId at -1 until the
   * flow sets them.
   */
  Payment(PaymentAdmin admin, String productId, int itemType) {
    this.admin = admin;
    this.productId = productId;
    this.itemType = itemType;
    this.state = PaymentState.Idle;
    this.cancelled = false;
    this.listener = null;
    this.nonce = -5L;
    this.requestId = -1;
    this.notificationId = null;
    this.signature = null;
    this.signedData = null;
  }

  /**
   * Rebuilds a record using the column names written by toMap, with defaults for optional columns:
   * itemType 1, state Idle, cancelled false, requestId -1.
   */
  Payment(PaymentAdmin admin, g row) {
    this.admin = admin;
    this.productId = (String)row.e("productId");
    if (row.e("itemType") != null) {
      this.itemType = (Integer) row.e("itemType");
    } else {
      this.itemType = 1;
    }

    this.state = PaymentState.Idle;
    String stateString = (String)row.e("state");
    if (admin != null) {
      admin.log("Payment() stateString = " + stateString);
    }
    // Unknown state text falls back to Idle through parseState, which also logs an error.
    if ( stateString != null) {
      this.state = parseState(stateString);
    }

    this.cancelled = false;
    Object cancelledObj = row.e("cancelled");
    if (cancelledObj != null) {
      this.cancelled = (Boolean)cancelledObj;
    }
    // The nonce column is required: toMap stores it as a decimal string, and Long.parseLong throws
    // NumberFormatException on null or non-numeric text.
    this.nonce = Long.parseLong((String)row.e("nonce"));
    this.requestId = -1;
    String requestIdString = (String)row.e("requestId");
    if (requestIdString != null) {
      this.requestId = Long.parseLong(requestIdString);
    }
    this.notificationId = (String)row.e("notificationId");
    this.signature = (String)row.e("signature");
    this.signedData = (String)row.e("signedData");
  }

  @Override
  public String toString() {
    String res = "productId=" + productId
        + " itemType=" + Integer.toString(itemType)
        + " state=" + stateName(state)
        + " cancelled=" + Boolean.toString(cancelled);
    res += " nonce=" + Long.toString(nonce)
        + " requestId=" + Long.toString(requestId)
        + " notificationId=" + notificationId;
    res += " signature=" + signature
        + " signedData=" + signedData;
    return res;
  }

  /**
   * @return Returns this payment as a table that can be persisted
   */
  public g toMap() {
    // Values go in the forms the row constructor reads back with matching casts: itemType as
    // Integer, cancelled as Boolean, nonce and requestId as decimal strings, e.g. nonce 42 is
    // stored as "42".
    g res = new h();
    res.a("productId", this.productId);
    res.a("itemType", Integer.valueOf(itemType));
    res.a("state", stateName(this.state));
    res.a("cancelled", Boolean.valueOf(this.cancelled));
    res.a("nonce", Long.toString(this.nonce));
    res.a("requestId", Long.toString(this.requestId));
    res.a("notificationId", this.notificationId);
    res.a("signature", this.signature);
    res.a("signedData", this.signedData);
    return res;
  }

  public String getProductId() {
    return this.productId;
  }

  public int getItemType() {
    return this.itemType;
  }

  public PaymentState getState() {
    return this.state;
  }

  /**
   * Saves at once by rewriting all payments through the admin, so each state change survives a
   * restart; admin must be non-null here.
   */
  public void setState(PaymentState state) {
    this.state = state;
    this.persist();
  }

  public boolean isCancelled() {
    return this.cancelled;
  }

  /**
   * Unlike setState, this and the later setters do not save; their values reach storage only when
   * a later PaymentAdmin.persist runs.
   */
  public void setCancelled(boolean value) {
    this.cancelled = value;
  }

  public HttpResponse getListener() {
    return this.listener;
  }

  public void setListener(HttpResponse listener) {
    this.listener = listener;
  }

  public long getNonce() {
    return this.nonce;
  }

  public void setNonce(long nonce) {
    this.nonce = nonce;
  }

  public long getRequestId() {
    return this.requestId;
  }

  public String getSignature() {
    return this.signature;
  }

  public void setSignature(String value) {
    this.signature = value;
  }

  public String getSignedData() {
    return this.signedData;
  }

  public void setSignedData(String value) {
    this.signedData = value;
  }

  /**
   * Returns the enum constant's own spelling, which parseState expects; state must not be null,
   * since switching on a null enum throws NullPointerException.
   */
  public static String stateName(PaymentState state) {
    String stateName;
    switch (state) {
      case Idle:
        stateName = "Idle";
        break;
      case BackendInitSent:
        stateName = "BackendInitSent";
        break;
      case BackendInitSuccess:
        stateName = "BackendInitSuccess";
        break;
      case BackendInitError:
        stateName = "BackendInitError";
        break;
      case StorePaymentRequestSent:
        stateName = "StorePaymentRequestSent";
        break;
      case StorePaymentSuccess:
        stateName = "StorePaymentSuccess";
        break;
      case StorePaymentError:
        stateName = "StorePaymentError";
        break;
      case BackendRegisterSent:
        stateName = "BackendRegisterSent";
        break;
      case BackendRegisterSuccess:
        stateName = "BackendRegisterSuccess";
        break;
      case BackendRegisterError:
        stateName = "BackendRegisterError";
        break;
      case BackendRegisterDenied:
        stateName = "BackendRegisterDenied";
        break;
      case PaymentComplete:
        stateName = "PaymentComplete";
        break;
      default:
        stateName = "Unkown";
    }
    return stateName;
  }

  /**
   * Inverse of stateName by exact, case-sensitive match, e.g. "StorePaymentSuccess" gives
   * StorePaymentSuccess, while any other text, including "idle", logs an error and returns Idle. A
   * null argument throws NullPointerException, which is why the row constructor checks for null
   * first.
   */
  public static PaymentState parseState(String stateName) {
    PaymentState state = PaymentState.Idle;
    if (stateName.equals("Idle")) {
      state = PaymentState.Idle;
    } else if (stateName.equals("Idle")) {
      state = PaymentState.Idle;
    } else if (stateName.equals("BackendInitSent")) {
      state = PaymentState.BackendInitSent;
    } else if (stateName.equals("BackendInitSuccess")) {
      state = PaymentState.BackendInitSuccess;
    } else if (stateName.equals("BackendInitError")) {
      state = PaymentState.BackendInitError;
    } else if (stateName.equals("StorePaymentRequestSent")) {
      state = PaymentState.StorePaymentRequestSent;
    } else if (stateName.equals("StorePaymentSuccess")) {
      state = PaymentState.StorePaymentSuccess;
    } else if (stateName.equals("StorePaymentError")) {
      state = PaymentState.StorePaymentError;
    } else if (stateName.equals("BackendRegisterSent")) {
      state = PaymentState.BackendRegisterSent;
    } else if (stateName.equals("BackendRegisterSuccess")) {
      state = PaymentState.BackendRegisterSuccess;
    } else if (stateName.equals("BackendRegisterError")) {
      state = PaymentState.BackendRegisterError;
    } else if (stateName.equals("BackendRegisterDenied")) {
      state = PaymentState.BackendRegisterDenied;
    } else if (stateName.equals("PaymentComplete")) {
      state = PaymentState.PaymentComplete;
    } else {
      AppLogger.error("PAY", "Payment.stateValue(" + stateName + ")  INVALID enum name");
    }
    return state;
  }

  /**
   * Logs this record's key fields, then has the admin write the whole payment list, not just this
   * record.
   */
  private void persist() {
    admin.log("Payment.persist  productId = " + this.productId
        + " itemType = " + Integer.toString(this.itemType)
        + " state = " + stateName(this.state));
    this.admin.persist();
  }
}
