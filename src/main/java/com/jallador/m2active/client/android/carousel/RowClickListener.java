/*
 * Click handler for one table row. It sends the tap to the script with the 0-based row and section
 * turned into 1-based Doubles, e.g. row 0 of section 2 goes out as 1.0 and 3.0.
 */
package com.jallador.m2active.client.android.carousel;

import android.view.View;

/**
 * Reports a tap on a row: to tableViewListener:didSelectRow(table, ...), or on the deprecated
 * dataSource path to its didSelectRow without the table, with the 1-based numbers in the order
 * getViewForRow gets them.
 */
class RowClickListener implements View.OnClickListener {
   final TableView table;
   final int row;
   final int section;

   RowClickListener(TableView table, int row, int section) {
      this.table = table;
      this.row = row;
      this.section = section;
   }

   @Override
   public void onClick(View view) {
      Double first = Double.valueOf(this.row + 1);
      Double second = Double.valueOf(this.section + 1);
      // When usesDelegate is set, the function in didSelectRowFn is called with tableViewDelegate
      // as self; otherwise the listener's didSelectRow method gets the table as its first
      // argument.
      if(this.table.usesDelegate) {
         this.table.callFunction(this.table.tableViewDelegate, this.table.didSelectRowFn, first, second);
      } else {
         TableView.callMethod(this.table.tableViewListener, "didSelectRow", this.table, first, second);
      }
   }
}
