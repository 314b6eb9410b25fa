/*
 * Maps each view to the component that registered it. The view is a WeakHashMap key and the
 * component is held through a WeakReference, so the map keeps neither of them alive. The
 * synchronized wrapper lets registration and lookup run from any thread.
 */
package com.jallador.m2active.client.android.carousel;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Finds the component a view belongs to.
 */
public class ComponentLookup {
   private static final Map<View, WeakReference<Component>> components = Collections.synchronizedMap(new WeakHashMap<View, WeakReference<Component>>());

   static void register(View view, Component component) {
      // Registering the same view again replaces the earlier component.
      components.put(view, new WeakReference<Component>(component));
   }

   /** The view's component, or null. */
   public static Component fromView(View view) {
      WeakReference<Component> component = components.get(view);
      // Null when the view was never registered or its component has been collected.
      return component == null ? null : component.get();
   }
}
