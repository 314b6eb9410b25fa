/*
 * Caches bitmaps under string keys in two places. Memory holds them in an LruCache bounded by
 * bytes. Once initDiskCache has made the folder, disk holds one PNG file per key, named by the
 * SHA-1 hex of the key. addBitmapToCache fills both, while each getter reads one side. close turns
 * the disk side off, shutdown also empties memory, and flush(true) empties both.
 */
package com.jallador.m2active.client.httpimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps by key: in memory, and, once initDiskCache has run, as PNG files in a folder of the
 * app's cache folder.
 */
public class ImageCache {
   /** Where and how much to cache. */
   public static class CacheParams {
      final File diskCacheDir;
      final int memoryCacheSize;

      /** A memory cache of an eighth of the heap, and the cache folder {@code uniqueName}. */
      public CacheParams(Context context, String uniqueName) {
         this.diskCacheDir = new File(context.getCacheDir(), uniqueName);
         // A 256 MB heap gives 33554432, a limit in bytes, because sizeOf counts each bitmap's
         // bytes.
         this.memoryCacheSize = (int)Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8);
      }
   }

   private final CacheParams params;
   private final LruCache<String, Bitmap> memory;
   private boolean diskReady;

   public ImageCache(CacheParams params) {
      this.params = params;
      this.memory = new LruCache<String, Bitmap>(params.memoryCacheSize) {
         @Override
         protected int sizeOf(String key, Bitmap bitmap) {
            return bitmap.getByteCount();
         }
      };
   }

   public Bitmap getBitmapFromMemCache(String key) {
      return this.memory.get(key);
   }

   public synchronized Bitmap getBitmapFromDiskCache(String key) {
      File file = this.file(key);
      // Null when the disk side is off, the file is missing, or decodeFile cannot decode it.
      return this.diskReady && file.isFile() ? BitmapFactory.decodeFile(file.getPath()) : null;
   }

   public synchronized void addBitmapToCache(String key, Bitmap bitmap) {
      this.memory.put(key, bitmap);
      File file = this.file(key);
      // An existing file is kept rather than rewritten, and a failed write deletes what was partly
      // written. The memory copy is stored in every case.
      if(this.diskReady && !file.exists()) {
         try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
         } catch (IOException e) {
            ImageLog.debug("ImageCache", "Cannot write " + file + ": " + e);
            file.delete();
         }
      }
   }

   private File file(String key) {
      try {
         // BigInteger's hex drops leading zeros, so names can be shorter than 40 digits; the same
         // key always maps to the same name.
         return new File(this.params.diskCacheDir, new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))).toString(16) + ".png");
      } catch (NoSuchAlgorithmException e) {
         throw new IllegalStateException(e);
      }
   }

   public synchronized void initDiskCache() {
      this.diskReady = this.params.diskCacheDir.isDirectory() || this.params.diskCacheDir.mkdirs();
   }

   /** Files are written as they come, so only {@code clear}, which empties both caches, does anything. */
   public synchronized void flush(boolean clear) {
      if(clear) {
         this.memory.evictAll();
         File[] files = this.params.diskCacheDir.listFiles();
         // Deletes files even while the disk side is off. listFiles returns null when the folder
         // is absent.
         for(File file : files == null ? new File[0] : files) {
            file.delete();
         }
      }
   }

   public synchronized void close() {
      this.diskReady = false;
   }

   public synchronized void shutdown() {
      this.memory.evictAll();
      this.close();
   }
}
