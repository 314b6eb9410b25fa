/*
 * Exercises TableView through a Lua delegate set in @Before: two sections whose row counts come
 * from the global counts, 40-unit rows, a 20-unit header only for section 1, and rows reused
 * through dequeueTableRow under the identifier id. The global note appends to log, so selections,
 * reuse and refreshes show up there in order. The list is measured and laid out at 480 by 800
 * pixels after each data change, since ListView creates its child views only during layout. Tests
 * compare list children, heights and the log to check selection, reload, pull-to-refresh, row
 * pooling and the positions returned by getItem.
 */
package com.jallador.m2active.client.android.carousel;

import static com.jallador.m2active.Scripts.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jallador.m2active.client.android.carousel.views.ScrollableRowGroup;
import com.jallador.m2active.client.custom.CustomClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TableViewTest {
   private TableView table;

   @Before
   public void build() {
      Robolectric.buildActivity(CustomClient.class).setup();
      // Sections and rows arrive 1-based, so counts[section] indexes the Lua list directly;
      // prepareForReuse notes reuse each time a pooled row is handed out again.
      this.table = (TableView)run("t = TableView.new()\n"
         + "counts = {3, 2}\n"
         + "log = {}\n"
         + "function note(s) log[#log + 1] = s end\n"
         + "t.tableViewDelegate = {\n"
         + "  getNumberOfSections = function(self, table) return #counts end,\n"
         + "  getNumberOfRows = function(self, table, section) return counts[section] end,\n"
         + "  getViewForRow = function(self, table, row, section)\n"
         + "    local v = table:dequeueTableRow('id') or View.new()\n"
         + "    v.reuseIdentifier = 'id'\n"
         + "    v.prepareForReuse = function(self) note('reuse') end\n"
         + "    return v end,\n"
         + "  heightForRow = function(self, table, row, section) return 40 end,\n"
         + "  heightForSectionHeader = function(self, table, section) return section == 1 and 20 or 0 end,\n"
         + "  getViewForSectionHeader = function(self, table, section) return View.new() end}\n"
         + "t.tableViewListener = {didSelectRow = function(self, table, row, section) note(row .. '/' .. section) end}\n"
         + "t.pullToRefreshListener = {refreshTriggered = function(self, table) note('refresh') end}\n"
         + "return t");
      this.layout();
   }

   private ListView list() {
      return (ListView)this.table.getContentView();
   }

   private void layout() {
      // EXACTLY specs fix the list at 480 by 800 pixels whatever its content.
      this.list().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      this.list().layout(0, 0, 480, 800);
   }

   private String log() {
      return String.valueOf(run("return table.concat(log, ',')"));
   }

   private void touch(int action, float y) {
      // x stays at 100; only y matters to the pull gesture.
      this.list().onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 100, y, 0));
   }

   @Test
   public void delegateFillsTheTable() {
      // The refresh indicator, the header of section 1, its three rows and the two rows of section 2.
      assertEquals(7, this.list().getChildCount());
      // Child 0 is the refresh indicator, so child 1 is section 1's header, 20 units high.
      assertEquals(this.table.toPixels(20), this.list().getChildAt(1).getHeight());
      assertEquals(this.table.toPixels(40), this.list().getChildAt(6).getHeight());
      ((ViewGroup)this.list().getChildAt(6)).getChildAt(0).performClick();
      ((ViewGroup)this.list().getChildAt(3)).getChildAt(0).performClick();
      // Child 6 is row 2 of section 2 and child 3 is row 2 of section 1; section 2 has no header
      // child because its height is 0, and clicks are logged as row/section.
      assertEquals("2/2,2/1", this.log());

      run("counts = {1, 1}\nt:reloadTable()");
      this.layout();
      // One row per section leaves the indicator, the header and two rows.
      assertEquals(4, this.list().getChildCount());
      // The two rows come from the pool, so prepareForReuse fired twice.
      assertTrue(this.log().endsWith("reuse,reuse"));
      // reloadTable with three arguments raises, so pcall returns false.
      assertEquals(Boolean.FALSE, run("return pcall(t.reloadTable, t, 1, 2, 3)"));

      run("t:enablePullToRefresh('Pull', 'Release', 'Loading')");
      // enablePullToRefresh puts its three texts, in order, on the indicator at child 0.
      TextView indicator = (TextView)this.list().getChildAt(0);
      this.touch(MotionEvent.ACTION_DOWN, 10);
      this.touch(MotionEvent.ACTION_MOVE, 30);
      assertEquals("Pull", indicator.getText().toString());
      // A drag down from y 10 to 30 still shows the first text; the drag to 300 switches to the
      // second.
      this.touch(MotionEvent.ACTION_MOVE, 300);
      assertEquals("Release", indicator.getText().toString());
      // Lifting past that point shows the third text and calls refreshTriggered.
      this.touch(MotionEvent.ACTION_UP, 300);
      assertEquals("Loading", indicator.getText().toString());
      assertTrue(this.log().endsWith("refresh"));
      // indicateRefreshFinished hides the indicator and leaves scrollPosition at 0.
      run("t:indicateRefreshFinished()");
      assertEquals(View.GONE, indicator.getVisibility());
      assertEquals(Double.valueOf(0), run("return t.scrollPosition"));
   }

   @Test
   public void positionsAndHeightsFollowTheLayout() {
      // getItem maps an adapter position to {row, section}, both 0-based, with row -1 for a
      // header: 0 is section 1's header, 3 its third row, 4 the first row of section 2, which has
      // no header position.
      assertArrayEquals(new int[]{-1, 0}, (int[])this.table.getItem(0));
      assertArrayEquals(new int[]{2, 0}, (int[])this.table.getItem(3));
      assertArrayEquals(new int[]{0, 1}, (int[])this.table.getItem(4));
      // A fixed rowHeight overrides heightForRow for rows, while headers keep their 20.
      run("t.rowHeight = 30");
      assertEquals(this.table.toPixels(30), this.table.getRowHeight(4));
      assertEquals(this.table.toPixels(20), this.table.getRowHeight(0));
      // Setting rowHeight to -1 and dropping heightForRow, then assigning the delegate again,
      // leaves rows 0 high.
      run("t.rowHeight = -1\nt.tableViewDelegate.heightForRow = nil\nt.tableViewDelegate = t.tableViewDelegate");
      assertEquals(0, this.table.getRowHeight(4));
   }

   @Test
   public void atMostFiveRowsPerIdentifierArePooled() {
      // Eight rows in one section.
      run("counts = {8}\nt:reloadTable()");
      this.layout();
      // Recycles every row child, stopping before the indicator and header at indexes 0 and 1.
      for(int index = this.list().getChildCount() - 1; index > 1; --index) {
         this.table.recycleRow(this.list().getChildAt(index));
      }
      // The pool for id hands back five rows; after that dequeueTableRow gives nil and
      // takeRecycledRow null.
      assertEquals(Double.valueOf(5), run("local n = 0 while t:dequeueTableRow('id') do n = n + 1 end return n"));
      assertNull(this.table.takeRecycledRow("id"));
   }

   @Test
   public void deprecatedDataSourceGetsNoTableAndScrollsToTheBottom() {
      // The older dataSource form has no table argument in its methods and also takes
      // didSelectRow; setting it logs a deprecation warning.
      run("t.dataSource = {\n"
         + "  getNumberOfSections = function(self) return 1 end,\n"
         + "  getNumberOfRows = function(self, section) return 40 end,\n"
         + "  getViewForRow = function(self, row, section) return View.new() end,\n"
         + "  heightForRow = function(self, row, section) return 40 end,\n"
         + "  heightForSectionHeader = function(self, section) return 0 end,\n"
         + "  didSelectRow = function(self, row, section) note(row .. '/' .. section) end}");
      assertTrue(ShadowLog.getLogsForTag("m2active").get(0).msg.contains("dataSource property is deprecated"));
      this.layout();
      ((ViewGroup)this.list().getChildAt(2)).getChildAt(0).performClick();
      // With header height 0 there is no header child, so child 2 is row 2 and the click logs 2/1.
      assertEquals("2/1", this.log());
      run("t:scrollToBottom()");
      this.layout();
      // Forty rows after the indicator at position 0 make 40 the last position.
      assertEquals(40, this.list().getLastVisiblePosition());
   }

   @Test
   public void rowsFarDownTheListFollowTheTable() {
      // After scrolling to row 50 the first visible position exceeds the attached child count, so
      // the views on screen are far from the top.
      run("counts = {60}\nt:reloadTable()\nt:scrollToRow(50)");
      this.layout();
      assertTrue(this.list().getFirstVisiblePosition() > this.list().getChildCount());
      this.table.onResume();
      for(int index = 0; index < this.list().getChildCount(); ++index) {
         // Each child's tag holds the row view whose component is looked up; after onResume every
         // one is in viewState 2.
         assertEquals(2, ComponentLookup.fromView((View)this.list().getChildAt(index).getTag()).viewState);
      }
   }

   @Test
   public void touchesReachOnlyEnabledPartsOfAClippedRow() {
      // Rows become ContainerView; assigning the delegate again makes the table use the new
      // getViewForRow.
      run("t.tableViewDelegate.getViewForRow = function(self, table, row, section) return ContainerView.new() end\n"
         + "t.tableViewDelegate = t.tableViewDelegate\npart = View.new()");
      this.layout();
      ViewGroup row = (ViewGroup)this.list().getChildAt(2);
      // Clipping is set on the row's component.
      ComponentLookup.fromView(row.getChildAt(0)).clipsToBounds = true;
      ScrollableRowGroup scrolling = new ScrollableRowGroup(row.getContext());
      View part = ((Component)run("return part")).getContentView();
      // A minimum width gives the part room to sit under the touch at (10, 10).
      part.setMinimumWidth(100);
      scrolling.addView(part);
      ((ViewGroup)row.getChildAt(0)).addView(scrolling);
      this.layout();
      MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0);
      // The same down event is consumed while the part is enabled and refused once it is disabled.
      assertTrue(row.dispatchTouchEvent(down));
      part.setEnabled(false);
      assertFalse(row.dispatchTouchEvent(down));
   }
}
