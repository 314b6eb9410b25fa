package com.jallador.m2active.client.payment;

/**
 * Status values for the state column of a persisted payment
 */
enum PaymentState {

  Idle,
  BackendInitSent,
  BackendInitSuccess,
  BackendInitError,
  StorePaymentRequestSent,
  StorePaymentSuccess,
  StorePaymentError,
  BackendRegisterSent,
  BackendRegisterSuccess,
  BackendRegisterError,
  BackendRegisterBackOffError,
  BackendRegisterDenied,
  PaymentComplete;

  /**
   * Returns a new array, so callers can change it without affecting values() or other callers.
   */
  public static PaymentState[] copyValues() {
    return (PaymentState[])values().clone();
  }

}
