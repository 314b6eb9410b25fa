/*
 * Reads a bundled key resource into a 4096-byte buffer, takes the key's position and length from
 * two header bytes, and unmasks each key byte with XOR before returning it. A missing resource or
 * an I/O failure is logged through AppLogger and yields null, so callers must check the result.
 */
package com.jallador.m2active.client.security;

import com.jallador.m2active.logging.AppLogger;
import com.jallador.m2active.client.core.ResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;

public class KeyLoader {
	private static final String TAG = KeyLoader.class.getSimpleName();
	private static SecureRandom random = new SecureRandom();
	
	public byte[] loadKey() {
		InputStream keyFile = ResourceLoader.openResource("m2active.key");
		if (keyFile != null) {
			try {
				byte[] data = new byte[4096];
				keyFile.read(data);
				
				// Bytes 13 and 26 hold the key offset (past 1024) and length; the key is XOR-masked with 0xAA.
				int m = ((int) data[14 - 1]) & 0xFF;
				int n = ((int) data[27-1]) & 0xFF;
				// Both header bytes are read unsigned (0 to 255), so the key starts between 1024
				// and 1279 and holds at most 255 bytes, keeping offset + n inside the buffer.
				int offset = m + 1024;
				
				byte[] keyData = new byte[n];
				for (int i = 0; i < n; i++) {
					int xored = 0xAA ^ ((int) data[offset + i]);
					keyData[i] = (byte) xored;
				}
				
				return keyData;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		AppLogger.error(TAG,"Failed to load m2active.key");
		return null;
	}
}
