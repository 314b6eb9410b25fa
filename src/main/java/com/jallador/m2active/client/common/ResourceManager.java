/*
 * Keeps decoded bitmaps by name in one shared instance. Each request wraps the cached bitmap in a
 * new BitmapDrawable, so drawables are separate but share one bitmap. getImage throws IOException
 * when the resource is missing or cannot be decoded, getDrawable turns that into null and preload
 * ignores it.
 */
package com.jallador.m2active.client.common;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.jallador.m2active.client.core.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Images of the app's content, read through ResourceLoader once and kept.
 */
public class ResourceManager {
   private static final ResourceManager INSTANCE = new ResourceManager();
   /**
    * Never cleared and guarded by getImage's lock. Only successful decodes are stored, so a
    * missing image is looked up again on every request.
    */
   private final Map<String, Bitmap> images = new HashMap<String, Bitmap>();

   public static ResourceManager getInstance() {
      return INSTANCE;
   }

   /** Loads an image by name ahead of its use. */
   public void preload(Object name) {
      try {
         this.getImage(String.valueOf(name));
      } catch (IOException e) {
         // getImage reports it again when the image is used.
      }
   }

   public Drawable getDrawable(String name) {
      try {
         return this.getImage(name);
      } catch (IOException e) {
         return null;
      }
   }

   public synchronized BitmapDrawable getImage(String name) throws IOException {
      Bitmap bitmap = this.images.get(name);
      if(bitmap == null) {
         // Names become absolute resource paths, e.g. "icons/a.png" becomes "/icons/a.png".
         // Try-with-resources closes the stream and skips closing when it is null.
         try (InputStream in = ResourceLoader.openResource("/" + name)) {
            bitmap = in == null ? null : BitmapFactory.decodeStream(in);
         }
         if(bitmap == null) {
            throw new IOException("Image not found: " + name);
         }
         this.images.put(name, bitmap);
      }
      // The system Resources give the density that the drawable uses to scale the bitmap.
      return new BitmapDrawable(Resources.getSystem(), bitmap);
   }
}
