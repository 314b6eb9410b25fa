/*
 * Opens resources through this class's class loader, whose resource names take no leading slash.
 */
package com.jallador.m2active.client.core;

import java.io.InputStream;

/**
 * Reads the app's content from the root of the class path.
 */
public class ResourceLoader {
   /** A leading "/" names the root; null when the resource is missing. */
   public static InputStream openResource(String name) {
      // Only one leading slash is removed: "/settings.properties" becomes "settings.properties".
      return ResourceLoader.class.getClassLoader().getResourceAsStream(name.startsWith("/") ? name.substring(1) : name);
   }
}
