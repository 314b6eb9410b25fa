/*
 * Handles the two cloud messaging broadcasts. Registration results go to PushClient or
 * PushRegister, and received messages go to PushClient.handleNotification; any other action is
 * ignored.
 */
package com.jallador.m2active.client.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The app's receiver of cloud messaging broadcasts: a registration id, a registration error, or a
 * message whose JSON payload is in the "payload" extra.
 */
public class PushReceiver extends BroadcastReceiver {
   public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
   public static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

   @Override
   public void onReceive(Context context, Intent intent) {
      if(REGISTRATION.equals(intent.getAction())) {
         // A registration broadcast without registration_id counts as a failure, and its error
         // extra, which may be null, is passed on.
         if(intent.getStringExtra("registration_id") != null) {
            PushClient.getInstance().updateRegistration(intent.getStringExtra("registration_id"));
         } else {
            PushRegister.getInstance().notifyRegisterTokenFailed(intent.getStringExtra("error"));
         }
      } else if(RECEIVE.equals(intent.getAction())) {
         // The payload extra is passed as a string, or null when it is absent.
         PushClient.handleNotification(intent.getStringExtra("payload"));
      }
   }
}
