/*
 * Implemented by DefaultLogListener, which prints each message to android.util.Log.
 */
package com.jallador.m2active.logging;

/**
 * Receives the messages AppLogger lets through.
 */
public interface LogListener {
   void onLog(int level, String application, String message, Throwable throwable);
}
