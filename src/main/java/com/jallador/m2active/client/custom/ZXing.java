/*
 * Lets a script call scan(delegate) to start a scan activity. The delegate is held in a static
 * field until onScanResult or onScanCancelled passes the outcome to it through callMethod.
 */
package com.jallador.m2active.client.custom;

import android.content.Intent;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.core.BridgeModule;
import com.jallador.m2active.client.script.errors.ArgumentCountException;

import script.engine.runtime.api.CallContext;
import script.engine.runtime.api.NativeFunction;

/**
 * Script module that starts the barcode scanner app and reports its result to a script delegate
 * as delegate:scanResult(text, format) or delegate:scanCancelled().
 */
public class ZXing extends BridgeModule {
   /**
    * Passed with the scan intent to startActivityForResult.
    */
   public static final int REQUEST_CODE = 0x2a5c;
   /**
    * Shared by all callers: a second scan before the first answers replaces the delegate, so both
    * outcomes go to the newer one.
    */
   private static Object delegate;

   static {
      // Runs once, at class load, registering the module, its scan function and an instance.
      registerClass("ZXing", ZXing.class);
      registerFunction("scan", new Scan());
      registerInstance(new ZXing());
   }

   private static class Scan implements NativeFunction {
      @Override
      public int call(CallContext c, int argumentCount) {
         if(argumentCount != 1) {
            throw new ArgumentCountException(1, argumentCount, "scan(delegate)");
         }
         delegate = c.getArgument(0);
         M2ActiveClient.getInstance().startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), REQUEST_CODE);
         return 0;
      }
   }

   public static void onScanResult(Intent intent) {
      // Both extras may be null; they are passed to scanResult as given.
      callMethod(delegate, "scanResult", new Object[]{intent.getStringExtra("SCAN_RESULT"), intent.getStringExtra("SCAN_RESULT_FORMAT")});
   }

   public static void onScanCancelled() {
      callMethod(delegate, "scanCancelled", null);
   }

   @Override
   protected String getTypeName() {
      return "ZXing";
   }
}
