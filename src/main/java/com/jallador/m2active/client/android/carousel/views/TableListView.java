/*
 * A ListView with a pull-to-refresh header and scroll-position reporting for its TableView.
 * onTouchEvent tracks a downward drag that begins while the header position is visible. As the
 * drag passes the header's height the indicator text switches from pull to release, and letting go
 * past that point shows the refresh text and calls notifyRefreshTriggered. The indicator stays
 * until hideRefreshIndicator runs. The list is its own OnScrollListener, and each onScroll
 * computes the offset from the top and passes it to the registered ScrollPositionListener.
 */
package com.jallador.m2active.client.android.carousel.views;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.jallador.m2active.client.android.carousel.TableView;

/**
 * The list of a TableView. Its header, at position 0, is the pull-to-refresh indicator: pulling
 * the list down past it and letting go tells the table a refresh was triggered.
 */
public class TableListView extends ListView implements AbsListView.OnScrollListener {
   /** Receives the scroll position in pixels. */
   public interface ScrollPositionListener {
      void onScrollPositionChanged(int position);
   }

   private final TableView table;
   private final TextView indicator;
   /**
    * 50 units in pixels, e.g. 100 at density 2.0. It is both the header's height and the drag
    * distance needed to trigger a refresh.
    */
   private final int indicatorHeight;
   /**
    * Empty until setRefreshTexts is called, so the indicator shows no text before then.
    */
   private String pullText = "", releaseText = "", refreshText = "";
   private boolean pullToRefreshEnabled;
   /**
    * True from showRefreshIndicator until hideRefreshIndicator; while it is set, touches are not
    * tracked as pulls.
    */
   private boolean refreshing;
   /**
    * Y of the ACTION_DOWN that began a pull, or -1 while no pull is being tracked.
    */
   private float pullStart = -1;
   private ScrollPositionListener scrollPositionListener;

   public TableListView(Context context, TableView table) {
      super(context);
      this.table = table;
      this.indicatorHeight = table.toPixels(50);
      this.indicator = new TextView(context);
      this.indicator.setGravity(Gravity.CENTER);
      this.indicator.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.indicatorHeight));
      this.indicator.setVisibility(View.GONE);
      // The header sits at adapter position 0, cannot be selected and stays GONE until a pull
      // shows it.
      this.addHeaderView(this.indicator, null, false);
      // setOnScrollListener keeps one listener, so setting another one later would replace this
      // list's own scroll handling.
      this.setOnScrollListener(this);
   }

   public void setRefreshTexts(String pull, String release, String refresh) {
      this.pullText = pull;
      this.releaseText = release;
      this.refreshText = refresh;
   }

   public void setPullToRefreshEnabled(boolean enabled) {
      this.pullToRefreshEnabled = enabled;
      // Disabling also ends a refresh in progress, clearing refreshing and hiding the indicator.
      if(!enabled) {
         this.hideRefreshIndicator();
      }
   }

   public void showRefreshIndicator() {
      this.refreshing = true;
      this.showIndicator(this.refreshText);
   }

   public void hideRefreshIndicator() {
      this.refreshing = false;
      this.indicator.setVisibility(View.GONE);
   }

   private void showIndicator(String text) {
      this.indicator.setText(text);
      this.indicator.setVisibility(View.VISIBLE);
   }

   /** Drops a pull in progress: the rows it started on are going. */
   public void prepareReload() {
      this.pullStart = -1;
   }

   public void setScrollPositionListener(ScrollPositionListener listener) {
      this.scrollPositionListener = listener;
   }

   /** How far the list is scrolled from its top, in pixels. */
   public int getScrollPosition() {
      // Before any child has been laid out, the position is 0.
      if(this.getChildCount() == 0) {
         return 0;
      }
      // Starts with how far the first visible child has scrolled above the top, then adds the
      // height of every position above it: the header at position 0 (0 when GONE) and
      // getRowHeight(index - 1) for each row. Example: first visible position 2, child top -30,
      // visible header of 100 and row 0 of 80 give 30 + 100 + 80 = 210.
      int position = -this.getChildAt(0).getTop();
      for(int index = 0; index < this.getFirstVisiblePosition(); ++index) {
         position += index == 0 ? (this.indicator.getVisibility() == View.GONE ? 0 : this.indicator.getHeight()) : this.table.getRowHeight(index - 1);
      }
      return position;
   }

   @Override
   public boolean onTouchEvent(MotionEvent event) {
      if(this.pullToRefreshEnabled && !this.refreshing) {
         switch(event.getAction()) {
         case MotionEvent.ACTION_DOWN:
            // A pull can only start while the header position is the first one visible; otherwise
            // -1 turns it off for this gesture.
            this.pullStart = this.getFirstVisiblePosition() == 0 ? event.getY() : -1;
            break;
         case MotionEvent.ACTION_MOVE:
            // Only moves below the starting point change the text; the release text appears once
            // the drag is more than indicatorHeight, e.g. more than 100 pixels at density 2.0.
            if(this.pullStart >= 0 && event.getY() > this.pullStart) {
               this.showIndicator(event.getY() - this.pullStart > this.indicatorHeight ? this.releaseText : this.pullText);
            }
            break;
         case MotionEvent.ACTION_UP:
         case MotionEvent.ACTION_CANCEL:
            // Worked out before pullStart is reset. A CANCEL never triggers a refresh, even past
            // the threshold; it only hides the indicator.
            boolean pulledPast = this.pullStart >= 0 && event.getY() - this.pullStart > this.indicatorHeight;
            this.pullStart = -1;
            if(pulledPast && event.getAction() == MotionEvent.ACTION_UP) {
               this.showRefreshIndicator();
               this.table.notifyRefreshTriggered();
            } else {
               this.hideRefreshIndicator();
            }
            break;
         }
      }
      // The event always reaches ListView, so the list keeps scrolling whether or not a pull is
      // being tracked.
      return super.onTouchEvent(event);
   }

   @Override
   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      if(this.scrollPositionListener != null) {
         // Reports on every onScroll call, even when the position has not changed.
         this.scrollPositionListener.onScrollPositionChanged(this.getScrollPosition());
      }
   }

   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) {
   }
}
