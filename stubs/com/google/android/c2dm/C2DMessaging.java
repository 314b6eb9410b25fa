package com.google.android.c2dm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Stand-in for Google's cloud messaging client. register issues a registration id once, keeps it
 * in the app's preferences and hands it to the app's own receiver as the REGISTRATION broadcast;
 * getRegistrationId reads it back until unregister forgets it. Messages reach the app as RECEIVE
 * broadcasts that the host sends.
 */
public class C2DMessaging {
   private static final String PREFERENCES = "com.google.android.c2dm";

   /**
    * Real client gets the id from Google's service; this invents it.
    */
   public static void register(Context context, String senderId) {
      SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, 0);
      String id = preferences.getString("registration_id", null);
      if(id == null) {
         id = "c2dm-" + senderId + "-" + UUID.randomUUID();
         preferences.edit().putString("registration_id", id).commit();
      }
      context.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(context.getPackageName()).putExtra("registration_id", id));
   }

   /**
    * Real client asks the service to unregister; this just forgets it.
    */
   public static void unregister(Context context) {
      context.getSharedPreferences(PREFERENCES, 0).edit().remove("registration_id").commit();
   }

   public static String getRegistrationId(Context context) {
      return context.getSharedPreferences(PREFERENCES, 0).getString("registration_id", null);
   }
}
