/*
 * Tests Carousel2, whose pages come from a Lua dataSource: carouselNumberOfPages returns the
 * global n, carouselPageAtIndex builds a View only when no page is passed in (counting them in
 * made) and stores the index on it, and carouselDidCachePage and carouselPageChanged record
 * indices into cached and changes. The pager is attached to the activity and laid out at 480 by
 * 800 so it creates pages; state joins made, cached and changes with spaces.
 */
package com.jallador.m2active.client.custom;

import static com.jallador.m2active.Scripts.run;
import static org.junit.Assert.assertEquals;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.jallador.m2active.client.android.carousel.Component;
import com.jallador.m2active.client.android.carousel.ComponentLookup;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Carousel2Test {
   private Carousel2 carousel;


   @Before
   public void build() {
      CustomClient client = Robolectric.buildActivity(CustomClient.class).setup().get();
      this.carousel = (Carousel2)run("c = Carousel2.new()\n"
         + "made, cached, changes, n = 0, {}, {}, 5\n"
         + "ds = {}\n"
         + "function ds:carouselNumberOfPages() return n end\n"
         + "function ds:carouselPageAtIndex(index, page)\n"
         + "  if not page then made = made + 1 page = View.new() end\n"
         + "  page.index = index\n"
         + "  return page end\n"
         + "function ds:carouselDidCachePage(page) cached[#cached + 1] = page.index end\n"
         + "function ds:carouselPageChanged(index) changes[#changes + 1] = index end\n"
         + "c.dataSource = ds\n"
         + "return c");
      client.setContentView(this.pager());
      this.layout();
   }

   private ViewPager pager() {
      return (ViewPager)this.carousel.getContentView();
   }

   private void layout() {
      this.pager().measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
      this.pager().layout(0, 0, 480, 800);
   }

   private String state() {
      return String.valueOf(run("return made .. ' ' .. table.concat(cached, ',') .. ' ' .. table.concat(changes, ',')"));
   }

   @Test
   public void dataSourceFillsAndReusesThePages() {
      assertEquals(5, this.pager().getAdapter().getCount());
      // Two pages built, for item 0 and its neighbour; cached and changes are still empty, hence
      // the trailing spaces.
      assertEquals("2  ", this.state());
      this.pager().setCurrentItem(3, false);
      this.layout();
      // Jumping to item 3 builds pages up to five; pages with indices 1 and 2 go to the cache and
      // the change reports 4, so indices count from 1.
      assertEquals("5 1,2 4", this.state());
      this.pager().setCurrentItem(0, false);
      this.layout();
      // Back at item 0 made stays 5, so the cached pages are handed back for reuse; all five
      // indices have been cached and the change reports 1.
      assertEquals("5 1,2,3,4,5 4,1", this.state());
      this.pager().setCurrentItem(2, false);
      run("n = 4\nc:reload()");
      this.layout();
      // Reloading with n at 4 keeps the current item at 2 while the adapter shrinks to 4 pages.
      assertEquals(2, this.pager().getCurrentItem());
      assertEquals(4, this.pager().getAdapter().getCount());
      // reload with an extra argument raises, so pcall returns false.
      assertEquals(Boolean.FALSE, run("return pcall(Carousel2.reload, c, 1)"));
   }

   @Test
   public void pagesJoinInTheCarouselsState() {
      this.carousel.onStart();
      this.carousel.onResume();
      // onStart then onResume puts the pages already made into viewState 2.
      assertEquals(2, ((Component)ComponentLookup.fromView(this.pager().getChildAt(0))).viewState);
      this.pager().setCurrentItem(2, false);
      this.layout();
      // Pages made after resuming, around item 2, take the same state.
      for(int i = 0; i < this.pager().getChildCount(); ++i) {
         assertEquals(2, ComponentLookup.fromView(this.pager().getChildAt(i)).viewState);
      }
      this.carousel.onPause();
      // onPause moves the pages to viewState 3.
      assertEquals(3, ComponentLookup.fromView(this.pager().getChildAt(0)).viewState);
   }
}
