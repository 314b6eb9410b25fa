/*
 * Loads bitmaps into ImageViews off the main thread: the in-memory cache is checked on the calling
 * thread, then a background AsyncTask tries the disk cache and finally the subclass's
 * processBitmap. Each pending load links its view and its task both ways. The view shows an
 * AsyncDrawable placeholder that weakly references its BitmapWorkerTask, and the task weakly
 * references the view and delivers only if that view's drawable still points back to it. Starting
 * a load for different data cancels the view's earlier task. Cache setup and flushing run as
 * ControlTask commands in the background, and tasks wait on pauseWorkLock while pauseWork is true.
 */
package com.jallador.m2active.client.httpimageview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public abstract class ImageWorker
{
    private static final String TAG = "ImageWorker";
    private static final ThreadFactory threadFactory = new WorkerThreadFactory();
    /**
     * Static, so all ImageWorker instances share these two threads for their image tasks on
     * Honeycomb and later.
     */
    public static final Executor executor = Executors.newFixedThreadPool(2, threadFactory);
    /**
     * Read by setFadedBitmap to choose between a cross-fade and setting the bitmap directly.
     */
    protected boolean fadeIn = true;
    protected ImageCache cache;
    protected ImageCache.CacheParams cacheParams;
    protected Bitmap loadingBitmap;
    /**
     * When true, tasks skip the disk and processing steps, and deliverBitmap drops any result.
     */
    private boolean exitTasksEarly = false;
    /**
     * Read by task threads inside a synchronized block on pauseWorkLock, and they wait while it is
     * true.
     */
    protected boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();
    protected Resources resources;

    private final Hashtable workTable = new Hashtable(2);

    protected ImageWorker(Context context)
    {
        resources = context.getResources();
    }

    /**
     * Null data does nothing. A memory-cache hit is shown at once on the calling thread. Otherwise
     * a task starts only when cancelPotentialWork reports that no task is already loading the same
     * data into this view. The placeholder is the loadingBitmap argument.
     */
    public void loadImage(Object data, ImageView imageView, Bitmap loadingBitmap)
    {
        if (data != null) {
        Bitmap bitmap = null;
        if (cache != null)
        {
            // The key is String.valueOf(data), the same key used for the disk cache and for
            // storing results, so data objects with equal string forms share one entry.
            bitmap = cache.getBitmapFromMemCache(String.valueOf(data)); // memory-cache method
        }

        if (bitmap != null)
        {
            ImageLog.debug(TAG, "Got bitmap from memory-cache: "+data);
            imageView.setImageBitmap(bitmap);
            imageView.invalidate();
        }
        else if (cancelPotentialWork(data, imageView))
        {
            // This point is reached only when no task is loading equal data for this view, because
            // a false result from cancelPotentialWork skips this block.
            BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            // Installing the AsyncDrawable before execute lets the task's getAttachedImageView
            // find its own link from its first check.
            AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingBitmap, task);
            imageView.setImageDrawable(asyncDrawable);

            // From Honeycomb on, plain AsyncTask.execute runs tasks one at a time, so the shared
            // two-thread pool is used instead; earlier versions fall back to execute.
            if (VersionUtils.hasHoneycomb())
            {
                // Run on the shared worker pool
                task.executeOnExecutor(executor, data);
            }
            else
            {
                task.execute(data);
            }
        }
        }
    }

    /**
     * The cache object is set right away so memory lookups work immediately, while initDiskCache
     * runs later on a ControlTask thread.
     */
    public void initCache(ImageCache.CacheParams cacheParams)
    {
        this.cacheParams = cacheParams;
        setImageCache(new ImageCache(this.cacheParams));
        new ControlTask().execute(ControlTask.CONTROL_INIT_CACHE);
    }

    public void setImageCache(ImageCache cache)
    {
        this.cache = cache;
    }

    public void setFadeIn(boolean fadeIn)
    {
        this.fadeIn = fadeIn;
    }

    /**
     * cancel(true) may interrupt a running task. A cancelled task never sets its bitmap, because
     * deliverBitmap checks isCancelled, but the placeholder stays in the view.
     */
    public static void cancelWork(ImageView imageView)
    {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null)
        {
            bitmapWorkerTask.cancel(true);
            final Object bitmapData = bitmapWorkerTask.data;
            ImageLog.debug(TAG, "cancelWork - cancelled work for " + bitmapData);
        }
    }

    /**
     * Returns true when a new load may start. Example: the view's task is loading "a"; a call with
     * "b" cancels it and returns true, while a call with "a" returns false. With no task attached
     * it returns true. A task whose data is still null because it has not yet begun loadBitmap is
     * cancelled even if the new data is equal.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView)
    {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null)
        {
            final Object bitmapData = bitmapWorkerTask.data;
            if (bitmapData == null || !bitmapData.equals(data))
            {
                bitmapWorkerTask.cancel(true);
                ImageLog.debug(TAG, "cancelPotentialWork - cancelled work for " + data);
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for a null view, a drawable that is not an AsyncDrawable, or a task whose weak
     * reference has been cleared.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView)
    {
        if (imageView != null)
        {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable)
            {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Called on a background task thread with the original data object. A null result means
     * nothing is cached or shown.
     */
    protected abstract Bitmap processBitmap(Object data);

    /**
     * The view is held weakly so that a pending load does not keep a discarded view in memory.
     */
    private class BitmapWorkerTask extends AsyncTask
    {
        /**
         * Null until loadBitmap starts, and compared against new requests by cancelPotentialWork.
         */
        private Object data;
        private final WeakReference imageViewReference;

        public BitmapWorkerTask(ImageView imageView)
        {
            imageViewReference = new WeakReference(imageView);
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Object value)
        {
             // Runs on the main thread with the result of loadBitmap, which may be null.
             deliverBitmap((Bitmap)value);
        }

        protected Bitmap loadBitmap(Object... params) {
            Bitmap bitmap = null;
            ImageLog.debug(TAG, "doInBackground - starting work");

            // Recorded here so cancelPotentialWork can tell which data this task is loading.
            data = params[0];
            final String dataString = String.valueOf(data);

            // Wait here if work is paused and the task is not cancelled
            synchronized (pauseWorkLock) {
                // The loop rechecks the condition after every wake-up. An interrupt from
                // cancel(true) is swallowed, but isCancelled is then true, so the loop ends.
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {
                    }
                }
            }


            // Check disk cache in background thread
            ImageLog.debug(TAG, "doInBackground - check disk cache");
            // Each stage rechecks cancellation, attachment to the view and exitTasksEarly, so an
            // abandoned load skips the remaining lookups.
            if (cache != null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
                bitmap = cache.getBitmapFromDiskCache(dataString);
                if (bitmap!=null) ImageLog.debug(TAG, "Got bitmap from disk cache: "+dataString);
            }

            // If the bitmap was not found in the cache, process image (expensive)
            if(bitmap==null)
            {
                // Only reached on a disk-cache miss, and processBitmap receives the original data
                // object, not its string form.
                if (!isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
                    ImageLog.debug(TAG, "doInBackground - not found in cache, processBitmap");
                    bitmap = processBitmap(params[0]);
                }
            }

            // If the bitmap was processed, add to cache
            if (bitmap != null && cache != null) {
                // This runs even if the view has since been detached. A disk hit is also passed to
                // addBitmapToCache, so it returns to the memory cache.
                ImageLog.debug(TAG, "doInBackground - store in cache");
                cache.addBitmapToCache(dataString, bitmap);
            } else ImageLog.debug(TAG, "doInBackground - no bitmap or no cache");
            ImageLog.debug(TAG, "doInBackground - finished work");
            return bitmap;
        }

        /**
         * The bitmap is set only if the task was not cancelled, exitTasksEarly is false, and the
         * view still points to this task.
         */
        protected void deliverBitmap(Bitmap bitmap)
        {
            if (isCancelled() || exitTasksEarly) {
                ImageLog.debug(TAG, "Do not set bitmap:"+isCancelled()+"/"+exitTasksEarly);
                bitmap = null;
            }

            final ImageView imageView = getAttachedImageView();
            if (bitmap != null && imageView != null) {
                ImageLog.debug(TAG, "onPostExecute - setting bitmap");
                setFadedBitmap(imageView, bitmap);
            } else ImageLog.debug(TAG, "onPostExecute - no bitmap or no imageView:"+bitmap+"/"+imageView);
        }

        @Override
        protected void onCancelled()
        {
            super.onCancelled();
            synchronized (pauseWorkLock)
            {
                // Wakes every thread waiting on pauseWorkLock so each one rechecks its loop
                // condition.
                pauseWorkLock.notifyAll();
            }
        }

        /**
         * Example: a view was reused for a second load, so its drawable now refers to the newer
         * task; for the older task this != bitmapWorkerTask, so it gets null and its bitmap is
         * dropped.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = (ImageView) imageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

            if (this == bitmapWorkerTask) {
            return imageView;
            }

            return null;
        }
    }

    /**
     * Holds its task weakly, so getBitmapWorkerTask can return null once the task is gone, and
     * getBitmapWorkerTask then treats the view as having no work.
     */
    private static class AsyncDrawable extends BitmapDrawable
    {
        private final WeakReference bitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask)
        {
            super(res, bitmap);
            bitmapWorkerTaskReference = new WeakReference(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask()
        {
            return (BitmapWorkerTask) bitmapWorkerTaskReference.get();
        }
    }

    /**
     * Replacing the view's drawable also removes the AsyncDrawable, which ends the view's link to
     * the finished task.
     */
    private void setFadedBitmap(ImageView imageView, Bitmap bitmap)
    {
        if (fadeIn)
        {
            final TransitionDrawable td =
                    new TransitionDrawable(new Drawable[] {
                        new ColorDrawable(Color.TRANSPARENT),
                        new BitmapDrawable(resources, bitmap)
                    });
            // The old drawable, usually the placeholder, moves to the background so it stays
            // visible while the new image fades in from transparent over 200 ms.
            imageView.setBackgroundDrawable(imageView.getDrawable());
            imageView.setImageDrawable(td);
            td.startTransition(200);
        }
        else
        {
            imageView.setImageBitmap(bitmap);
            imageView.invalidate();
        }
    }

    /**
     * Runs flushCache on a ControlTask thread rather than the caller's.
     */
    public void flushCacheAsync() {
        new ControlTask().execute(ControlTask.CONTROL_FLUSH_CACHE);
    }


    protected void initDiskCache() {
        // Set up disk cache
        if (cache != null) {
            cache.initDiskCache();
        }
    }

    protected void flushCache() {
        if (cache != null) {
            cache.flush(false);
        }
    }

    /**
     * Differs from flushCache only in passing true to ImageCache.flush.
     */
    protected void clearCache() {
        if (cache != null) {
            cache.flush(true);
        }
    }

    protected void closeCache() {
        if (cache != null) {
            cache.close();
        }
    }

    /**
     * After this, cache is null, so loads skip caching and the other cache methods do nothing.
     */
    protected void shutdownCache() {
        if (cache != null) {
            cache.shutdown();
            cache = null;
        }
    }

    protected class ControlTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return runCommand(params);
        }

        /**
         * The first parameter must be an Integer command code, and an unknown code does nothing.
         */
        protected Void runCommand(Object... params) {
            switch ((Integer) params[0]) {
            case CONTROL_INIT_CACHE:
                initDiskCache();
                break;
            case CONTROL_FLUSH_CACHE:
                flushCache();
                break;
            case CONTROL_CLEAR_CACHE:
                clearCache();
                break;
            case CONTROL_CLOSE_CACHE:
                closeCache();
                break;
            case CONTROL_SHUTDOWN_CACHE:
                shutdownCache();
                break;
            }
            return null;
        }
        /**
         * These values only select a branch in runCommand.
         */
        private static final int CONTROL_INIT_CACHE = 1;
        private static final int CONTROL_FLUSH_CACHE = 0;
        private static final int CONTROL_CLEAR_CACHE = 4;
        private static final int CONTROL_CLOSE_CACHE = 2;
        private static final int CONTROL_SHUTDOWN_CACHE = 3;
    }
}
