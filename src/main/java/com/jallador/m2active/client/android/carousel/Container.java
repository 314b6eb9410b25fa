/*
 * A component whose view is a FrameLayout holding its children's views. The script functions
 * addChild and removeChild call the methods of the same name, which keep the children list, each
 * child's parent and the view hierarchy in step.
 */
package com.jallador.m2active.client.android.carousel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import script.engine.runtime.api.NativeFunction;

/**
 * A component that holds other components; scripts know it as "ContainerView", with
 * addChild(child) and removeChild(child).
 */
public class Container extends Component {
   public static void register() {
      registerClass("ContainerView", Container.class);
      setSuperClass("View");
      // Argument 0 is the receiver of the colon call and argument 1 is the child; an argument of
      // any other type fails the cast with ClassCastException.
      registerFunction("addChild", (NativeFunction)(context, count) -> {
         ((Container)context.getArgument(0)).addChild((Component)context.getArgument(1));
         return 0;
      });
      // Removals made by scripts pass fake as false.
      registerFunction("removeChild", (NativeFunction)(context, count) -> {
         ((Container)context.getArgument(0)).removeChild((Component)context.getArgument(1), false);
         return 0;
      });
      finishRegistration();
   }

   @Override
   protected View createView(Context context) {
      return new FrameLayout(context);
   }

   public void addChild(Component component) {
      // initialize runs before the parent check, so a child that already has a parent still gets
      // its view made before the exception.
      component.initialize();
      if(component.parent != null) {
         throw new RuntimeException("Double parented view");
      }
      component.parent = this;
      ((ViewGroup)this.getContentView()).addView(component.getContentView());
      this.children.add(component);
   }

   /** {@code fake} marks a removal the container makes itself. */
   public void removeChild(Component component, boolean fake) {
      // A component that is not a child is ignored. Its view is removed only if it still sits
      // directly in this container's view, because decompose may already have detached it.
      if(this.children.remove(component)) {
         component.parent = null;
         if(component.getContentView().getParent() == this.getContentView()) {
            ((ViewGroup)this.getContentView()).removeView(component.getContentView());
         }
      }
   }

   public void removeAllChildren() {
      while(!this.children.isEmpty()) {
         // Each pass removes the current last child, so the list shrinks by one until it is empty;
         // these removals pass fake as true.
         this.removeChild(this.children.get(this.children.size() - 1), true);
      }
   }

   /** Fills the page it is about to become. */
   public void prepareForPaging() {
      this.getContentView().setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
   }
}
