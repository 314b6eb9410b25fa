package com.jallador.m2active.client.android.carousel;

import a.a.a.b.c;
import a.a.a.b.g;

import android.content.Context;
import android.view.View;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.carousel.widget.CloneView;
import com.jallador.m2active.client.core.BridgeModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every UI component: a script object with an Android view, made once by createView.
 * Scripts know the plain component as "View".
 */
public class Component extends BridgeModule {
   public Component parent;
   public final List<Component> children = new ArrayList<Component>();
   public CloneView cloneView;
   public boolean touchPassthrough;
   /** 0 and 1 lay out each added child in one batch. */
   public int buildMode;
   private View view;

   public static void register() {
      registerClass("View", Component.class);
      finishRegistration();
   }

   /** A plain view; components override it with their own. */
   protected View createView(Context context) {
      return new View(context);
   }

   public View getContentView() {
      if(this.view == null) {
         this.view = this.createView(M2ActiveClient.appContext);
         ComponentLookup.register(this.view, this);
      }
      return this.view;
   }

   /** Makes the view, once. */
   @Override
   public void initialize() {
      this.getContentView();
   }

   public boolean handlesTouch() {
      return false;
   }

   public boolean isTouchEnabled() {
      return this.getContentView().isEnabled();
   }

   /** [left, top, right, bottom] on the screen, right and bottom exclusive. */
   public int[] getScreenBounds() {
      View view = this.getContentView();
      int[] location = new int[2];
      view.getLocationOnScreen(location);
      return new int[]{location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight()};
   }

   public int toPixels(double units) {
      return dpToPx(units);
   }

   /** The script function stored under {@code name} on the component, or null. */
   protected c findCallback(Component component, String name) {
      Object callback = MethodInvoker.lookup(component.getScriptTable(), name);
      return callback instanceof c ? (c)callback : null;
   }

   protected void invokeCallback(c callback, Object... arguments) {
      if(callback != null) {
         MethodInvoker.call(callback, arguments);
      }
   }

   /** Calls {@code listener:name(arguments...)}. */
   protected void callListener(g listener, String name, Object[] arguments) {
      MethodInvoker.callMethod(listener, name, arguments);
   }
}
