/*
 * Loads settings.properties once, on the first getInstance call. Each getter returns the raw
 * property value, or null when the key or the whole file is missing.
 */
package com.jallador.m2active.client.core;

import com.jallador.m2active.logging.AppLogger;

import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings, read once from settings.properties at the root of the class path.
 */
public class Settings {
   private static Settings instance;
   private final Properties properties = new Properties();

   /**
    * Synchronized, so concurrent first calls build only one instance.
    */
   public static synchronized Settings getInstance() {
      if(instance == null) {
         instance = new Settings();
      }
      return instance;
   }

   private Settings() {
      try (InputStream in = ResourceLoader.openResource("/settings.properties")) {
         if(in != null) {
            this.properties.load(in);
         }
      } catch (Exception e) {
         // A read error is logged, not thrown. The instance is still kept, so the file is never
         // read again.
         AppLogger.error(Settings.class.getSimpleName(), "Failed to read settings.properties", e);
      }
   }

   public boolean isDebugBuild() {
      // parseBoolean gives true only for "true" in any case; a missing or other value means false.
      return Boolean.parseBoolean(this.properties.getProperty("debug"));
   }

   public String getPushUrl() {
      return this.properties.getProperty("m2push_url");
   }

   public String getPushUsername() {
      return this.properties.getProperty("m2push_username");
   }

   public String getPushPassword() {
      return this.properties.getProperty("m2push_password");
   }

   public String getPushGoogleAccount() {
      return this.properties.getProperty("m2push_android_googleaccount");
   }

   public String getPushSenderId() {
      return this.properties.getProperty("m2push_android_sender_id");
   }

   public String getPushServiceName() {
      return this.properties.getProperty("m2push_service_name");
   }
}
