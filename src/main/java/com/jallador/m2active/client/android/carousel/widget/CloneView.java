/*
 * A View that draws nothing of its own: onDraw paints the source view onto this view's canvas, so
 * it shows the source as it looks at each of its own draws.
 */
package com.jallador.m2active.client.android.carousel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Shows another view's content: a carousel's wrap page draws the page it copies.
 */
public class CloneView extends View {
   private final View source;

   public CloneView(Context context, View source) {
      super(context);
      this.source = source;
   }

   @Override
   protected void onDraw(Canvas canvas) {
      this.source.draw(canvas);
   }
}
