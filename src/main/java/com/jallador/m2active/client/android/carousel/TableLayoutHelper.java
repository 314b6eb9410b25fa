/*
 * Wraps a table's ListView and, when constructed, sets it to stack its items from the top instead
 * of the bottom.
 */
package com.jallador.m2active.client.android.carousel;

import android.widget.ListView;

/**
 * Keeps a table's list laid out from the top: rows fill its width.
 */
class TableLayoutHelper {
   final ListView list;

   TableLayoutHelper(ListView list) {
      this.list = list;
      list.setStackFromBottom(false);
   }
}
