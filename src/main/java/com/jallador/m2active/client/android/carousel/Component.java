/*
 * Base of the script UI components. Each one pairs a BridgeModule script object with an Android
 * view that getContentView creates on first use with the application context and registers in
 * ComponentLookup. compose and decompose record whether the component is shown and detach its view
 * from any parent. onStart through onStop record the lifecycle in viewState, and release stops and
 * then decomposes. Numeric script properties arrive in density-independent units and are converted
 * to pixels before BridgeModule stores them; the helpers at the end route calls back into the
 * script through MethodInvoker.
 */
package com.jallador.m2active.client.android.carousel;

import a.a.a.b.c;
import a.a.a.b.g;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.android.carousel.widget.CloneView;
import com.jallador.m2active.client.core.BridgeModule;

import java.util.ArrayList;
import java.util.List;

import script.engine.runtime.api.JsFunction;
import script.engine.runtime.api.JsObject;

/**
 * Base of every UI component: a script object with an Android view, made once by createView.
 * Scripts know the plain component as "View".
 */
public class Component extends BridgeModule implements ViewElement {
   /**
    * Set by Container.addChild and cleared by removeChild; while it is non-null, another addChild
    * of this component throws.
    */
   public Component parent;
   /**
    * Filled by Container.addChild in the order the children were added.
    */
   public final List<Component> children = new ArrayList<Component>();
   public CloneView cloneView;
   public boolean touchPassthrough;
   /** 0 and 1 lay out each added child in one batch. */
   public int buildMode;
   /** The component that shows this one as a row. */
   public Component owner;
   public int marginLeft, marginTop, marginRight, marginBottom;
   public boolean clipsToBounds;
   /** Lifecycle: 0 stopped, 1 started, 2 resumed, 3 paused. */
   public int viewState;
   /** Keeps the component started and resumed whatever its holder's state. */
   protected boolean alwaysActive;
   /** False while the component is hidden. */
   public boolean displayed = true;
   private boolean composed;
   private View view;

   public static void register() {
      registerClass("View", Component.class);
      finishRegistration();
   }

   /** A plain view; components override it with their own. */
   protected View createView(Context context) {
      return new View(context);
   }

   /**
    * Subclasses change the view through createView, not here. The first call fixes the view for
    * the component's whole life, and it needs M2ActiveClient.appContext to be set.
    */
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

   public boolean isComposed() {
      return this.composed;
   }

   /** Builds the component for showing, once. */
   public void compose() {
      this.getContentView();
      this.composed = true;
   }

   /** Takes the component out of what shows it. */
   public void decompose() {
      this.composed = false;
      // A view without a parent gives null, which fails instanceof, so a detached component is
      // left as it is.
      if(this.getContentView().getParent() instanceof ViewGroup) {
         ((ViewGroup)this.getContentView().getParent()).removeView(this.getContentView());
      }
   }

   public void onStart() {
      this.viewState = 1;
   }

   public void onResume() {
      this.viewState = 2;
   }

   public void onPause() {
      this.viewState = 3;
   }

   public void onStop() {
      this.viewState = 0;
   }

   /** Ends the component's life. */
   public void release() {
      // onStop runs first, so viewState is 0 before the view leaves its parent.
      this.onStop();
      this.decompose();
   }

   /** Shows the component when it is visible and not hidden. */
   protected void setVisibleState(boolean visible) {
      // Both the argument and displayed must be true to show the view; e.g. setVisibleState(true)
      // on a hidden component still gives INVISIBLE. INVISIBLE, unlike GONE, keeps the view's
      // space in the layout.
      this.getContentView().setVisibility(visible && this.displayed ? View.VISIBLE : View.INVISIBLE);
   }

   public void setHiddenState(boolean hidden) {
      // displayed is updated first because setVisibleState reads it.
      this.displayed = !hidden;
      this.setVisibleState(!hidden);
   }

   /** The element that has the user's attention: the component itself. */
   public ViewElement getActiveElement() {
      return this;
   }

   public boolean handlesTouch() {
      return false;
   }

   public boolean isTouchEnabled() {
      // Follows the view's enabled flag; TableTouchListener reads this to swallow the touches of a
      // disabled table.
      return this.getContentView().isEnabled();
   }

   /** [left, top, right, bottom] on the screen, right and bottom exclusive. */
   public int[] getScreenBounds() {
      View view = this.getContentView();
      int[] location = new int[2];
      view.getLocationOnScreen(location);
      // Example: a 100x40 view at (10, 20) gives [10, 20, 110, 60].
      return new int[]{location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight()};
   }

   public int toPixels(double units) {
      // Rounds units times the display density, e.g. 50 units at density 2.0 gives 100 pixels.
      return dpToPx(units);
   }

   public double toUnits(int pixels) {
      // Reverses toPixels without rounding, using the same system density, e.g. 75 pixels at
      // density 2.0 gives 37.5 units.
      return pixels / (double)Resources.getSystem().getDisplayMetrics().density;
   }

   /** A number in units: -1 and the like go to setDoubleProperty, other numbers to setIntProperty in pixels. */
   @Override
   protected boolean setNumberProperty(String key, double value) {
      // setDoubleProperty gets the raw units first. Only if it declines is the value converted,
      // e.g. 10 at density 1.5 becomes 15 pixels.
      return this.setDoubleProperty(key, value) || this.setIntProperty(key, this.toPixels(value));
   }

   protected boolean setDoubleProperty(String key, double value) {
      return false;
   }

   protected boolean setIntProperty(String key, int value) {
      // The pixel count is widened back to double for BridgeModule.setNumberProperty, which stores
      // it only under a declared property.
      return super.setNumberProperty(key, value);
   }

   /** Calls {@code function(self, arguments...)}; gives its first result. */
   protected Object callFunction(JsObject self, JsFunction function, Object... arguments) {
      // A null function, or a failed call that MethodInvoker returns as null, gives null, and so
      // does a call with no results.
      Object[] results = function == null ? null : MethodInvoker.callAsMethod(function, self, arguments);
      return results == null || results.length == 0 ? null : results[0];
   }

   /** The script function stored under {@code name} on the component, or null. */
   protected c findCallback(Component component, String name) {
      // Looks the name up on the component's script table; any value that is not a c gives null.
      Object callback = MethodInvoker.lookup(component.getScriptTable(), name);
      return callback instanceof c ? (c)callback : null;
   }

   protected void invokeCallback(c callback, Object... arguments) {
      if(callback != null) {
         // A script error inside the callback is logged by MethodInvoker.call and then dropped.
         MethodInvoker.call(callback, arguments);
      }
   }

   /** Calls {@code listener:name(arguments...)}. */
   protected void callListener(g listener, String name, Object[] arguments) {
      // Does nothing if the listener has no function under that name.
      MethodInvoker.callMethod(listener, name, arguments);
   }
}
