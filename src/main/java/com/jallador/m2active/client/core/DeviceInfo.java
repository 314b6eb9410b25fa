/*
 * Gives the runtime's fixed API level and a device id that stays the same across calls. The id is
 * the platform's id when it has one; otherwise it is a random UUID made on first need and kept in
 * the app's preferences.
 */
package com.jallador.m2active.client.core;

import android.content.SharedPreferences;
import android.provider.Settings.Secure;

import com.jallador.m2active.client.android.M2ActiveClient;

import java.util.UUID;

/**
 * The runtime's API level and this device's id.
 */
public class DeviceInfo {
   /** The M2Active API level this runtime implements. */
   public static final int API_LEVEL = 1;
   /**
    * Created eagerly and holds no state, since the fallback id lives in preferences.
    */
   private static final DeviceInfo INSTANCE = new DeviceInfo();

   public static int getApiLevel() {
      return API_LEVEL;
   }

   public static DeviceInfo getInstance() {
      return INSTANCE;
   }

   /** The platform's device id; where it has none, an id made once and kept in the app's preferences. */
   public synchronized String getDeviceId() {
      String id = Secure.getString(M2ActiveClient.appContext.getContentResolver(), Secure.ANDROID_ID);
      if(id == null) {
         SharedPreferences preferences = M2ActiveClient.appContext.getSharedPreferences("m2active", 0);
         id = preferences.getString("device_id", null);
         // Synchronized, so two first calls cannot each make and store a different UUID. commit
         // writes the id before it is returned.
         if(id == null) {
            id = UUID.randomUUID().toString();
            preferences.edit().putString("device_id", id).commit();
         }
      }
      return id;
   }
}
