/*
 * Passes TableListView's scroll callback on to the script, converting pixels with the table's
 * toUnits, e.g. 150 pixels at density 1.5 arrives as 100.0.
 */
package com.jallador.m2active.client.android.carousel;

import com.jallador.m2active.client.android.carousel.views.TableListView;

/**
 * Passes a table's scroll position to the script's
 * scrollPositionListener:scrollPositionChanged(table, position), in units.
 */
class ScrollPositionForwarder implements TableListView.ScrollPositionListener {
   final TableView table;

   ScrollPositionForwarder(TableView table) {
      this.table = table;
   }

   @Override
   public void onScrollPositionChanged(int position) {
      // Nothing is called when scrollPositionListener is null or has no such function.
      TableView.callMethod(this.table.scrollPositionListener, "scrollPositionChanged", this.table, Double.valueOf(this.table.toUnits(position)));
   }
}
