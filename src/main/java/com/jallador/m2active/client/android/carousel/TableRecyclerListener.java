/*
 * AbsListView calls this when a row view moves to its scrap heap for reuse, and the view is handed
 * to TableView.recycleRow.
 */
package com.jallador.m2active.client.android.carousel;

import android.view.View;
import android.widget.AbsListView;

/**
 * Hands a row that leaves the screen to its table for pooling.
 */
class TableRecyclerListener implements AbsListView.RecyclerListener {
   final TableView table;

   TableRecyclerListener(TableView table) {
      this.table = table;
   }

   @Override
   public void onMovedToScrapHeap(View view) {
      this.table.recycleRow(view);
   }
}
