/*
 * Tells whether the device runs API level 11, Honeycomb, or later.
 */
package com.jallador.m2active.client.httpimageview;

import android.os.Build;

/**
 * Platform version checks.
 */
class VersionUtils {
   static boolean hasHoneycomb() {
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
   }
}
