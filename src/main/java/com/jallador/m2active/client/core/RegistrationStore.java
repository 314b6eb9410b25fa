/*
 * Persists tables under string keys, one file each, in the app's "registrations" folder. Each
 * table is turned into nested LinkedHashMaps, written with Java serialization, and rebuilt as h
 * tables on read. Every public method is synchronized on the single instance. write goes through a
 * ".new" file that is then renamed over the old one. Every method needs M2ActiveClient.appContext,
 * which getInstance checks for.
 */
package com.jallador.m2active.client.core;

import a.a.a.b.g;
import a.a.a.b.h;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.core.storage.DataNotFoundException;
import com.jallador.m2active.client.core.storage.DataStoreFullException;
import com.jallador.m2active.client.core.storage.RegistrationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps script tables by key in the app's private storage, across restarts. Values keep their
 * Java types (String, Double, Integer, Boolean, nested tables).
 */
public class RegistrationStore {
   private static final RegistrationStore INSTANCE = new RegistrationStore();

   /** Null while the app has no context. */
   public static RegistrationStore getInstance() {
      return M2ActiveClient.appContext == null ? null : INSTANCE;
   }

   private File file(String key) throws RegistrationException {
      File folder = M2ActiveClient.appContext.getDir("registrations", 0);
      if(!folder.isDirectory()) {
         throw new RegistrationException("No storage folder " + folder, null);
      }
      // Every character other than letters, digits, "_", "." and "-" becomes "_". So "user/prefs"
      // is stored as "user_prefs", and keys that differ only in such characters share one file.
      return new File(folder, key.replaceAll("[^A-Za-z0-9_.-]", "_"));
   }

   public synchronized boolean contains(String key) throws RegistrationException {
      return this.file(key).isFile();
   }

   public synchronized g read(String key) throws RegistrationException, DataNotFoundException {
      File file = this.file(key);
      if(!file.isFile()) {
         throw new DataNotFoundException("Nothing stored under " + key, null);
      }
      try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
         // A stored object that is not a Map, or holds a class that cannot be loaded, ends as
         // RegistrationException, just like an I/O error.
         return toTable((Map<?, ?>)in.readObject());
      } catch (IOException | ClassNotFoundException | ClassCastException e) {
         throw new RegistrationException("Cannot read " + key, e);
      }
   }

   public synchronized void write(String key, g table) throws RegistrationException, DataStoreFullException {
      File file = this.file(key);
      // A failed write deletes the partial ".new" file and leaves the previous file untouched; the
      // old data is replaced only by the rename.
      File temporary = new File(file.getPath() + ".new");
      try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temporary))) {
         out.writeObject(toMap(table));
      } catch (IOException e) {
         temporary.delete();
         throw new DataStoreFullException("Cannot write " + key, e);
      }
      if(!temporary.renameTo(file)) {
         throw new DataStoreFullException("Cannot replace " + key, null);
      }
   }

   public synchronized void delete(String key) throws RegistrationException {
      File file = this.file(key);
      // A missing file counts as deleted, so deleting twice is not an error.
      if(file.exists() && !file.delete()) {
         throw new RegistrationException("Cannot delete " + key, null);
      }
   }

   private static LinkedHashMap<Object, Object> toMap(g table) {
      LinkedHashMap<Object, Object> map = new LinkedHashMap<Object, Object>();
      // Values that are g become nested maps; all others are stored as they are, so they must be
      // serializable or write fails.
      for(Object key : table.an()) {
         Object value = table.e(key);
         map.put(key, value instanceof g ? toMap((g)value) : value);
      }
      return map;
   }

   private static g toTable(Map<?, ?> map) {
      g table = new h();
      for(Map.Entry<?, ?> entry : map.entrySet()) {
         // Map values become nested h tables, handed to a in the order the map was written.
         table.a(entry.getKey(), entry.getValue() instanceof Map ? toTable((Map<?, ?>)entry.getValue()) : entry.getValue());
      }
      return table;
   }
}
