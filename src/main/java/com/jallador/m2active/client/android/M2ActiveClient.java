/*
 * Starts the app on Android. onCreate records the application context, the activity and a
 * main-thread Handler in static fields, and gives MethodInvoker a new script thread. It then has
 * each script-visible class register itself, installs the registered classes as globals of that
 * thread and runs main.lua. A Component returned by the script becomes the content view, and the
 * activity's lifecycle callbacks are passed on to it afterwards. Registration has to come before
 * BridgeModule.install, because install only publishes the classes registered at the moment it
 * runs.
 */
package com.jallador.m2active.client.android;

import a.a.a.b.d;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.jallador.m2active.client.android.carousel.Carousel;
import com.jallador.m2active.client.android.carousel.Component;
import com.jallador.m2active.client.android.carousel.Container;
import com.jallador.m2active.client.android.carousel.MethodInvoker;
import com.jallador.m2active.client.android.carousel.TableView;
import com.jallador.m2active.client.core.BridgeModule;
import com.jallador.m2active.client.core.ResourceLoader;
import com.jallador.m2active.client.custom.ActionMenu;
import com.jallador.m2active.client.custom.Carousel2;
import com.jallador.m2active.client.custom.ClipBoard;
import com.jallador.m2active.client.custom.CustomCrypto;
import com.jallador.m2active.client.custom.ZXing;
import com.jallador.m2active.client.payment.Store;
import com.jallador.m2active.client.push.PushRegister;
import com.jallador.m2active.logging.AppLogger;
import com.jallador.m2active.logging.LuaLoggerLibrary;

import java.io.InputStream;

/**
 * The activity that runs the app's script: it registers the script classes, runs main.lua and
 * shows the component the script returns.
 */
public class M2ActiveClient extends Activity {
   /**
    * Set on each onCreate; Component.getContentView builds every component view with this context,
    * so no view can be made before the activity is created.
    */
   public static Context appContext;
   /**
    * Posts to the main looper; null until the first onCreate.
    */
   public static Handler mainHandler;
   /**
    * Returned by getInstance; null until onCreate runs.
    */
   private static M2ActiveClient instance;
   /** The component main.lua returned, shown as the content view. */
   private Component content;

   public static M2ActiveClient getInstance() {
      return instance;
   }

   /**
    * Gives the Configuration orientation constant, such as ORIENTATION_PORTRAIT or
    * ORIENTATION_LANDSCAPE.
    */
   public int getOrientation() {
      return this.getResources().getConfiguration().orientation;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      appContext = this.getApplicationContext();
      instance = this;
      mainHandler = new Handler(Looper.getMainLooper());
      AppLogger.getInstance().refreshLevels();
      // Must be set before the registrations, install and runScript below, all of which work
      // through this field.
      MethodInvoker.luaThread = new d();
      LuaLoggerLibrary.register();
      Component.register();
      Container.register();
      Carousel.register();
      TableView.registerTableView();
      Store.registerStore();
      PushRegister.register();
      // These register themselves when their class is first loaded.
      initializeClasses(ClipBoard.class, ActionMenu.class, ZXing.class, Carousel2.class, CustomCrypto.class);
      // Publishes every class registered so far as a global of the script thread, so it has to
      // follow all the registration calls above.
      BridgeModule.install(MethodInvoker.luaThread);
      // A missing file or a script RuntimeException gives null here, which leaves the activity
      // without a content view.
      Object result = this.runScript("main.lua");
      // Any other result, null included, is ignored and content stays null, so the lifecycle
      // forwards below do nothing.
      if(result instanceof Component) {
         this.content = (Component)result;
         this.setContentView(this.content.getContentView());
      }
   }

   @Override
   protected void onStart() {
      super.onStart();
      // content is null when main.lua returned no Component.
      if(this.content != null) {
         this.content.onStart();
      }
   }

   @Override
   protected void onResume() {
      super.onResume();
      if(this.content != null) {
         this.content.onResume();
      }
   }

   @Override
   protected void onPause() {
      super.onPause();
      if(this.content != null) {
         this.content.onPause();
      }
   }

   @Override
   protected void onStop() {
      super.onStop();
      if(this.content != null) {
         this.content.onStop();
      }
   }

   /**
    * Class.forName with initialize set to true runs each class's static initializer if it has not
    * run yet. The Class object is already in hand, so ClassNotFoundException is not expected; if
    * it happens, it becomes an IllegalStateException that stops onCreate.
    */
   private static void initializeClasses(Class<?>... types) {
      for(Class<?> type : types) {
         try {
            Class.forName(type.getName(), true, type.getClassLoader());
         } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
         }
      }
   }

   /**
    * Turns the name into an absolute resource path, e.g. "main.lua" becomes "/main.lua", and runs
    * it on MethodInvoker.luaThread. Only a RuntimeException is caught; it is logged under the tag
    * M2ActiveClient and gives null.
    */
   private Object runScript(String name) {
      InputStream script = ResourceLoader.openResource("/" + name);
      if(script == null) {
         AppLogger.error("M2ActiveClient", name + " not found");
         return null;
      }
      try {
         return MethodInvoker.luaThread.run(script, name);
      } catch (RuntimeException e) {
         AppLogger.error("M2ActiveClient", e.getMessage(), e);
         return null;
      }
   }
}
