/*
 * Extends the main client activity to route barcode-scan results and to close itself after it
 * leaves the foreground. onActivityResult passes results for ZXing.REQUEST_CODE to ZXing,
 * onWindowFocusChanged records focus in windowFocused, and onPause and onResume start and stop a
 * five-second timer that calls finish.
 */
package com.jallador.m2active.client.custom;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import com.jallador.m2active.client.android.M2ActiveClient;

import java.util.Timer;
import java.util.TimerTask;

public class CustomClient extends M2ActiveClient {
    protected final static String className = CustomClient.class.getName();
	public static boolean windowFocused = false;
	private PowerManager powerManager = null;
	private Timer exitTimer = null;
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == ZXing.REQUEST_CODE) {
            // For scan requests, result codes other than OK and cancelled are ignored.
            switch(resultCode) {
            case Activity.RESULT_OK:
               	ZXing.onScanResult(intent);
                break;
            case Activity.RESULT_CANCELED:
               	ZXing.onScanCancelled();
               	break;
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("CustomClient:onCreate");
		powerManager = (PowerManager)getSystemService(POWER_SERVICE);
		
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Only a pause while the window had focus and the screen is on arms the timer, so a pause
		// with the screen off doesn't close the activity; a timer that is already pending is not
		// created again.
		if(windowFocused && powerManager.isScreenOn() && exitTimer == null) {
			exitTimer = new Timer("exittimer");
			exitTimer.schedule(new TimerTask(){
				public void run() {
					finish();
				}
			}, 5000);
		}
	}
	
	@Override
	protected void onResume() {
		// Coming back within 5000 ms cancels the pending finish.
		if( exitTimer != null ) {
			exitTimer.cancel();
			exitTimer = null;
		}
		
		super.onResume();
		getIntent();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		windowFocused = hasFocus;
		super.onWindowFocusChanged(hasFocus);
	}
}
