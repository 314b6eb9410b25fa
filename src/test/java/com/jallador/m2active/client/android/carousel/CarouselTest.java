/*
 * Drives Carousel through Lua on a set-up CustomClient and checks the Java side: the pager, its
 * adapter, the indicator dots and the listener callbacks. The @Before script leaves globals c (a
 * Carousel with three View pages), changes (a list the callbacks append to) and L, whose
 * pageChanged records the page, or false if the carousel is not c. Helpers read these globals back
 * with later scripts, so every test relies on the Lua state lasting between run calls.
 */
package com.jallador.m2active.client.android.carousel;

import static com.jallador.m2active.Scripts.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.a.a.b.g;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.jallador.m2active.client.common.ResourceManager;
import com.jallador.m2active.client.custom.CustomClient;

import java.time.Duration;
import java.util.Iterator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CarouselTest {
   private Carousel carousel;
   private CustomClient client;

   @Before
   public void build() {
      // The activity is set up before any script runs, since every script here works against the
      // running client.
      this.client = Robolectric.buildActivity(CustomClient.class).setup().get();
      this.carousel = (Carousel)run("c = Carousel.new()\n"
         + "for i = 1, 3 do c:addChild(View.new()) end\n"
         + "changes = {}\n"
         + "L = {}\n"
         + "function L:pageChanged(carousel, page) changes[#changes + 1] = (carousel == c) and page end\n"
         + "return c");
   }


   private String changes() {
      return String.valueOf(run("return table.concat(changes, ',')"));
   }

   private ViewGroup dots() {
      // Child 1 of the content view holds one indicator dot per page; tests read its child count
      // and visibility.
      return (ViewGroup)((ViewGroup)this.carousel.getContentView()).getChildAt(1);
   }

   private boolean opaque(int dot) throws Exception {
      // Identity comparison: a dot counts as opaque only when its background bitmap is the very
      // object ResourceManager returns for that image name.
      return ((BitmapDrawable)this.dots().getChildAt(dot).getBackground()).getBitmap() == ResourceManager.getInstance().getImage("page_indicator_opaque.326.png").getBitmap();
   }

   @Test
   public void scriptPagesThroughACarousel() throws Exception {
      assertEquals(3, this.dots().getChildCount());
      assertTrue(this.opaque(0));
      // pageSelected counts from 1 on the script side: setting 2 moves the pager to item 1, as the
      // next assertion checks.
      run("c.carouselListener = L\nc.pageSelected = 2");
      assertEquals(1, this.carousel.pager.getCurrentItem());
      assertTrue(this.opaque(1) && !this.opaque(0));
      // Moving the pager from Java still notifies L, which records 3; with the earlier 2 the list
      // reads 2,3.
      this.carousel.pager.setCurrentItem(2);
      assertEquals("2,3", this.changes());
      // Lua numbers come back to Java as Double, hence Double.valueOf(3).
      assertEquals(Double.valueOf(3), run("return c.pageSelected"));
      // With the listener cleared, the function stored as c.pageChanged gets the change instead,
      // and a deprecation warning is logged under the m2active tag.
      run("c.carouselListener = nil\nfunction c.pageChanged(page) changes[#changes + 1] = page end\nc.pageSelected = 1");
      assertEquals("2,3,1", this.changes());
      assertTrue(ShadowLog.getLogsForTag("m2active").get(0).msg.contains("pageChanged callback is deprecated"));
      run("c.interPageMargin = 20\nc.showPageIndicator = false");
      assertEquals("20 false", run("return c.interPageMargin .. ' ' .. tostring(c.showPageIndicator)"));
      assertEquals(View.GONE, this.dots().getVisibility());
      // The margin is set in script units and reaches the pager only after toPixels.
      assertEquals(this.carousel.toPixels(20), this.carousel.pager.getPageMargin());
      g pages = (g)run("return c.subViews");
      assertEquals(3, pages.an().length);
      // Script index 3 is adapter position 2: subViews counts from 1.
      assertSame(this.carousel.adapter.getPage(2), pages.e(Double.valueOf(3)));
      run("c:removeChild(c.subViews[3])");
      // Removing a page also removes its dot.
      assertEquals(2, this.dots().getChildCount());
      assertEquals(2, this.carousel.adapter.getCount());
   }

   @Test
   public void wrapPagesLeadBackToTheRealPages() {
      run("c.wraparound = true\nc.carouselListener = L");
      // Wraparound adds one clone page at each end, so three real pages give 5 items with a
      // ClonePage at position 0.
      assertEquals(5, this.carousel.adapter.getCount());
      assertTrue(this.carousel.adapter.getPage(0) instanceof ClonePage);
      this.carousel.pager.setCurrentItem(3);
      // Item 4 is the trailing clone; the hand-run ScrollResetTask below moves the pager to item
      // 1, the first real page.
      this.carousel.pager.setCurrentItem(4);
      new ScrollResetTask(new PageChangeListener(this.carousel)).run();
      assertEquals(1, this.carousel.pager.getCurrentItem());
      // Position 0 is the leading clone; once the scroll state is reported idle (0) and the looper
      // runs, the pager jumps to item 3, the last real page.
      this.carousel.pager.setCurrentItem(0);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      new PageChangeListener(this.carousel).onPageScrollStateChanged(0);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      assertEquals(3, this.carousel.pager.getCurrentItem());
      // Three entries only: 3, then 1 after the reset, then 3 again, so landing on a clone adds no
      // entry of its own.
      assertEquals("3,1,3", this.changes());
      // Counting keys with pairs would also catch clone pages if subViews held them; only the
      // three real pages are there.
      assertEquals(Double.valueOf(3), run("local n = 0 for k in pairs(c.subViews) do n = n + 1 end return n"));
   }

   @Test
   public void removingPagesKeepsTheWrapPagesAndTheLastPage() {
      // One of three real pages removed leaves two plus the two clones: 4 adapter items but 2
      // dots.
      run("c.wraparound = true\nc:removeChild(c.subViews[1])");
      assertEquals(4, this.carousel.adapter.getCount());
      assertEquals(2, this.dots().getChildCount());
      run("c:removeChild(c.subViews[2])");
      // With one page left the clones are dropped, giving a count of 1.
      assertEquals(1, this.carousel.adapter.getCount());
      // Removing the last page raises a Lua error, seen as pcall returning false, and the page
      // stays.
      assertEquals(Boolean.FALSE, run("return pcall(c.removeChild, c, c.subViews[1])"));
      assertEquals(1, this.carousel.adapter.getCount());
   }

   /** The pager's child laid out at its current item. */
   private View shownPage() {
      // Pages are laid out side by side, each pager width plus page margin apart, so item n starts
      // at n times that stride.
      int left = this.carousel.pager.getCurrentItem() * (this.carousel.pager.getWidth() + this.carousel.pager.getPageMargin());
      for(int index = 0; index < this.carousel.pager.getChildCount(); ++index) {
         if(this.carousel.pager.getChildAt(index).getLeft() == left) {
            return this.carousel.pager.getChildAt(index);
         }
      }
      return null;
   }

   @Test
   public void pagesFarFromTheCurrentOneAreReachedToo() {
      // Brings the carousel to six pages and attaches it so the pager really lays out children.
      run("for i = 1, 3 do c:addChild(View.new()) end");
      this.client.setContentView(this.carousel.getContentView());
      shadowOf(Looper.getMainLooper()).idle();
      Component first = this.carousel.adapter.getPage(0);
      run("c.wraparound = true");
      shadowOf(Looper.getMainLooper()).idle();
      // Once wraparound is on, the view shown must still be the first page's own content view.
      assertSame(first.getContentView(), this.shownPage());

      // removeAllChildren empties the dots and the children list together.
      this.carousel.removeAllChildren();
      assertEquals(0, this.dots().getChildCount());
      assertTrue(this.carousel.children.isEmpty());
   }

   @Test
   public void iteratorRemovesThePageItReturned() {
      // The adapter's iterator supports remove, which drops the page last returned by next; the
      // following next then yields the new first page.
      Iterator pages = this.carousel.adapter.iterator();
      Object first = pages.next();
      pages.remove();
      assertNotSame(first, this.carousel.adapter.getPage(0));
      assertSame(this.carousel.adapter.getPage(0), pages.next());
   }
}
