/*
 * Checks that an ImageWorker subclass puts loaded bitmaps into ImageViews, serves them again from
 * its caches, and cancels an older load when new data goes into the same view. Worker's
 * processBitmap makes a bitmap whose width is the requested number, so each assertion reads the
 * width to tell which load won. The helpers unwrap the view's drawable and pump the main looper,
 * because results are posted there from a background task.
 */
package com.jallador.m2active.client.httpimageview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.widget.ImageView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageWorkerTest {
   /** Makes a bitmap as wide as the number in the data. */
   static class Worker extends ImageWorker {
      /**
       * Counts processBitmap calls that got past the gate, so a test can tell a cache hit (no
       * increment) from a fresh bitmap.
       */
      final AtomicInteger made = new AtomicInteger();
      /**
       * When set, processBitmap blocks on it for up to five seconds, which keeps a load in flight
       * long enough to be replaced; it is volatile because the background thread reads it.
       */
      volatile CountDownLatch gate;

      Worker() {
         super(RuntimeEnvironment.getApplication());
      }

      @Override
      protected Bitmap processBitmap(Object data) {
         try {
            if(this.gate != null) {
               this.gate.await(5, TimeUnit.SECONDS);
            }
         } catch (InterruptedException e) {
            // An interrupted wait returns before the counter moves, so a load cancelled while
            // gated adds nothing to made.
            return null;
         }
         this.made.incrementAndGet();
         // Data "7" gives a 7x3 bitmap.
         return Bitmap.createBitmap(Integer.parseInt(String.valueOf(data)), 3, Bitmap.Config.ARGB_8888);
      }
   }

   private static ImageView view() {
      return new ImageView(RuntimeEnvironment.getApplication());
   }

   /**
    * With fade-in the view holds a TransitionDrawable whose layer 1 is the new image; otherwise it
    * holds a plain BitmapDrawable.
    */
   private static Bitmap bitmap(Drawable drawable) {
      return drawable instanceof TransitionDrawable ? ((BitmapDrawable)((TransitionDrawable)drawable).getDrawable(1)).getBitmap() : ((BitmapDrawable)drawable).getBitmap();
   }

   /** The view's bitmap once it is no longer the placeholder, or the placeholder after five seconds. */
   private static Bitmap await(ImageView view, Bitmap placeholder) throws InterruptedException {
      // Polls at most 250 times 20 ms, idling the main looper each round so the posted result
      // reaches the view.
      for(int wait = 0; wait < 250 && bitmap(view.getDrawable()) == placeholder; ++wait) {
         Thread.sleep(20);
         shadowOf(Looper.getMainLooper()).idle();
      }
      return bitmap(view.getDrawable());
   }

   private static void settle(ImageWorker worker) throws Exception {
      // Blocks up to five seconds until a ControlTask run with -1 has finished, before the test
      // loads any image.
      worker.new ControlTask().execute(-1).get(5, TimeUnit.SECONDS);
   }

   @Test
   public void imagesArriveAndComeBackFromTheCaches() throws Exception {
      Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
      Worker worker = new Worker();
      worker.initCache(new ImageCache.CacheParams(RuntimeEnvironment.getApplication(), "images"));
      settle(worker);
      ImageView first = view();
      worker.loadImage("7", first, placeholder);
      // Right after loadImage the view still shows the placeholder, since the bitmap is made on
      // another thread.
      assertSame(placeholder, bitmap(first.getDrawable()));
      assertEquals(7, await(first, placeholder).getWidth());
      assertTrue(first.getDrawable() instanceof TransitionDrawable);

      ImageView second = view();
      worker.loadImage("7", second, placeholder);
      // There is no await here: the bitmap is there at once and made stays 1, so it came from the
      // worker's cache.
      assertEquals(7, bitmap(second.getDrawable()).getWidth());
      assertEquals(1, worker.made.get());

      Worker fresh = new Worker();
      fresh.setFadeIn(false);
      fresh.initCache(new ImageCache.CacheParams(RuntimeEnvironment.getApplication(), "images"));
      settle(fresh);
      ImageView third = view();
      fresh.loadImage("7", third, placeholder);
      assertEquals(7, await(third, placeholder).getWidth());
      assertFalse(third.getDrawable() instanceof TransitionDrawable);
      // A second worker over the same "images" cache shows width 7 without calling processBitmap,
      // and with fade-in off the drawable is no TransitionDrawable.
      assertEquals(0, fresh.made.get());

      fresh.loadImage(null, third, placeholder);
      assertEquals(7, bitmap(third.getDrawable()).getWidth());
   }

   @Test
   public void aReusedViewCancelsTheOldLoad() throws Exception {
      Bitmap placeholder = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
      Worker worker = new Worker();
      worker.gate = new CountDownLatch(1);
      ImageView view = view();
      worker.loadImage("5", view, placeholder);
      // Gives the background task time to enter processBitmap and block on the gate.
      Thread.sleep(100);
      // The same data on the same view needs no new work, because "5" is already loading there.
      assertFalse(ImageWorker.cancelPotentialWork("5", view));
      // New data cancels the gated "5" task; made ending at 1 shows that task was interrupted out
      // of processBitmap.
      worker.loadImage("9", view, placeholder);
      worker.gate.countDown();
      assertEquals(9, await(view, placeholder).getWidth());
      // A later looper pass gives a stray "5" result the chance to overwrite the view, and width 9
      // shows it never does.
      Thread.sleep(100);
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(9, bitmap(view.getDrawable()).getWidth());
      assertEquals(1, worker.made.get());
   }
}
