/*
 * Sends the image loader's messages to AppLogger.debug, keeping the caller's tag.
 */
package com.jallador.m2active.client.httpimageview;

import com.jallador.m2active.logging.AppLogger;

/**
 * The image loader's trace, at AppLogger's debug level.
 */
class ImageLog {
   static void debug(String tag, String message) {
      AppLogger.debug(tag, message);
   }
}
