/*
 * Touch listener for a table's list: returning true consumes the event, so while the table's view
 * is disabled the list receives no touches.
 */
package com.jallador.m2active.client.android.carousel;

import android.view.MotionEvent;
import android.view.View;

/**
 * Swallows the touches of a table whose touch is disabled.
 */
class TableTouchListener implements View.OnTouchListener {
   final TableView table;

   TableTouchListener(TableView table) {
      this.table = table;
   }

   @Override
   public boolean onTouch(View view, MotionEvent event) {
      return !this.table.isTouchEnabled();
   }
}
