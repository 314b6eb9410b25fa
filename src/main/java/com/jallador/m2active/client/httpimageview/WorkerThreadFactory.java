/*
 * Makes daemon threads named ImageWorker-1, ImageWorker-2 and so on, each of which lowers its own
 * priority before running its work.
 */
package com.jallador.m2active.client.httpimageview;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes the image loaders' threads: daemons at background priority.
 */
class WorkerThreadFactory implements ThreadFactory {
   private final AtomicInteger count = new AtomicInteger();

   @Override
   public Thread newThread(final Runnable work) {
      Thread thread = new Thread(() -> {
         // Set inside the new thread because setThreadPriority acts on the calling thread.
         Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
         work.run();
      }, "ImageWorker-" + this.count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
   }
}
