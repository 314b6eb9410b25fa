/*
 * A HorizontalScrollView subclass for a row's content; it adds nothing beyond a constructor that
 * takes the context.
 */
package com.jallador.m2active.client.android.carousel.views;

import android.content.Context;
import android.widget.HorizontalScrollView;

/**
 * A row's scrollable content: touches on its parts that scroll out of sight are not delivered.
 */
public class ScrollableRowGroup extends HorizontalScrollView {
   public ScrollableRowGroup(Context context) {
      super(context);
   }
}
