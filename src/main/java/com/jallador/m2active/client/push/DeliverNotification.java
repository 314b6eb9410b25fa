/*
 * Runnable that passes a push message to the register's notificationHandler through
 * MethodInvoker.call.
 */
package com.jallador.m2active.client.push;

import com.jallador.m2active.client.android.carousel.MethodInvoker;

import script.engine.runtime.api.JsObject;

/**
 * Hands a push message to the script's notificationHandler.
 */
class DeliverNotification implements Runnable {
   final PushRegister register;
   final JsObject message;

   DeliverNotification(PushRegister register, JsObject message) {
      this.register = register;
      this.message = message;
   }

   @Override
   public void run() {
      // The handler is read at run time, not at construction, so one set in between is the one
      // called.
      MethodInvoker.call(this.register.notificationHandler, this.message);
   }
}
