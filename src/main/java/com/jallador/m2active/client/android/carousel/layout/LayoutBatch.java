/*
 * Counts nested begin calls per container, comparing containers by identity, in one shared
 * instance. A layout is requested only when a container's count goes back down to zero.
 */
package com.jallador.m2active.client.android.carousel.layout;

import com.jallador.m2active.client.android.carousel.Component;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Batches the changes made to a container between begin and commit into one layout pass.
 */
public class LayoutBatch {
   private static final LayoutBatch INSTANCE = new LayoutBatch();
   private final Map<Component, Integer> open = new IdentityHashMap<Component, Integer>();

   public static LayoutBatch getInstance() {
      return INSTANCE;
   }

   /** Holds the container's layout until the matching commit. */
   public synchronized void begin(Component container, Component component) {
      Integer depth = this.open.get(container);
      this.open.put(container, depth == null ? 1 : depth + 1);
   }

   /** The last commit of a container lays it out once. */
   public synchronized void commit(Component container) {
      // Example: begin, begin, commit, commit moves the depth 1, 2, 1 and then removes it, and
      // only the second commit calls requestLayout. A commit with no open begin lays out at once.
      Integer depth = this.open.remove(container);
      if(depth != null && depth > 1) {
         this.open.put(container, depth - 1);
      } else {
         container.getContentView().requestLayout();
      }
   }
}
