/*
 * Exposes copyText(text, message) to scripts: it places text on the system clipboard and then
 * shows message as a long toast. The static block registers the class, the function and one shared
 * instance that the function forwards to.
 */
package com.jallador.m2active.client.custom;

import script.engine.runtime.api.CallContext;
import script.engine.runtime.api.NativeFunction;

import android.content.ClipData;
import android.content.Context;
import android.widget.Toast;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.core.BridgeModule;
import com.jallador.m2active.client.script.errors.ArgumentCountException;

public class ClipBoard extends BridgeModule {
	private static ClipBoard instance;
	static {
		registerClass("ClipBoard",  ClipBoard.class);
		registerFunction("copyText", new CopyText());
		instance = new ClipBoard();
		registerInstance(instance);
	}
	
	private static class CopyText implements NativeFunction {
        @Override
        public int call(CallContext c, int argumentCount) {
            if (argumentCount < 2)
                throw new ArgumentCountException(2, argumentCount, "copyText");

            // Arguments past the second are ignored; an argument that is not a String fails at the
            // cast.
            instance.copyToClipboard((String) c.getArgument(0), (String) c.getArgument(1));
            return 0;
        }
    }
	
	private void copyToClipboard(String text, String message) {
		// API 11 and later use the content ClipboardManager with a plain-text clip labelled
		// "pincode"; older releases use setText on the text ClipboardManager.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager)M2ActiveClient.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("pincode", text);
			clipboard.setPrimaryClip(clip);
		} else {
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager)M2ActiveClient.getInstance().getSystemService(Context.CLIPBOARD_SERVICE); 
			clipboard.setText(text);
		}
		
		Toast.makeText(M2ActiveClient.getInstance(), message, Toast.LENGTH_LONG).show();
	}
	
	@Override
	protected String getTypeName() {
		return "ClipBoard";
	}
}
