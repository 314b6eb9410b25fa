/*
 * Shows a modal Android dialog for a script and reports the user's choice back to a script object.
 * The static block registers the class, two native functions and one shared instance; each
 * function checks the argument count, casts its arguments and forwards to that instance. The
 * fields alertDialog, items and target are shared by both show methods and the listeners, and a
 * non-null alertDialog means a menu is open. Each outcome clears that state first, then calls
 * actionMenuItemClicked, actionMenuDestructiveClicked or actionMenuCancelled on the target.
 */
package com.jallador.m2active.client.custom;

import script.engine.runtime.api.CallContext;
import script.engine.runtime.api.JsObject;
import script.engine.runtime.api.NativeFunction;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.jallador.m2active.client.android.M2ActiveClient;
import com.jallador.m2active.client.core.BridgeModule;
import com.jallador.m2active.client.script.errors.ArgumentCountException;

public class ActionMenu extends BridgeModule implements DialogInterface.OnCancelListener {
	AlertDialog alertDialog = null;
	CharSequence[] items = null;
	JsObject target = null;
	private static ActionMenu instance;
	static {
		registerClass("ActionMenu",  ActionMenu.class);
		registerFunction("showActionMenuDestructive", new ShowDestructive());
		registerFunction("showActionMenuItems", new ShowItems());
		instance = new ActionMenu();
		registerInstance(instance);
	}
	
	private static class ShowDestructive implements NativeFunction {
        @Override
        public int call(CallContext c, int argumentCount) {
            if (argumentCount < 4)
                throw new ArgumentCountException(4, argumentCount, "showActionMenuDestructive");

            // Arguments are target, title, cancel text and button label; a value of another type
            // fails at the cast with ClassCastException, and arguments past the fourth are
            // ignored.
            instance.showDestructive((JsObject) c.getArgument(0), (String) c.getArgument(1), (String) c.getArgument(2), (String) c.getArgument(3));
            return 0;
        }
    }
	
	private static class ShowItems implements NativeFunction {
        @Override
        public int call(CallContext c, int argumentCount) {
            if (argumentCount < 4)
                throw new ArgumentCountException(4, argumentCount, "showActionMenuItems");

            instance.showItems((JsObject) c.getArgument(0), (String) c.getArgument(1), (String) c.getArgument(2), (JsObject) c.getArgument(3));
            return 0;
        }
    }
	
	// Checks whether all keys are numbers of at least 1 and the highest key equals the number of keys
	private static boolean isIndexList(JsObject t) {
		// Example: keys 1, 2, 3 give count 3 and max 3, so true; keys 1 and 3 give count 2 against
		// max 3, so false; an empty object is false because count must be positive.
		boolean b = false;
		Object[] keys = t.getKeys();
		double max = 0;
		int count = 0;
		for (int i=0; i<keys.length; i++) {
			if (keys[i] instanceof Double) {
				count ++;
				double index = (Double)keys[i];
				if (index > max)
					max = index;
				if (index < 1)
					return false;
			}
			else
				return false;
		}
		if (count == max && count > 0)
			b = true;
		
		return b;
	}

	protected void showItems(JsObject target, String sTitle, String sCancel, JsObject values) {
		// Only one menu may be open; each click or cancel handler clears the field before it calls
		// the script, so the next menu can open, even from that call.
		if (alertDialog != null)
			throw new ArgumentCountException("actionMenu already open");

		this.target = target;
		
		// build view
		AlertDialog.Builder builder = new AlertDialog.Builder(M2ActiveClient.getInstance());

		if (sTitle != null)
			builder.setTitle(sTitle);
		// The cancel text is never shown; whether it is null only decides whether back or
		// outside-touch can dismiss the menu. A menu without items can always be dismissed.
		if (sCancel != null || !isIndexList(values)) {
			builder.setCancelable(true);
			builder.setOnCancelListener(this);
		}
		else
			builder.setCancelable(false);
		
		// Without an index list the dialog gets no items and shows only the title, so cancelling
		// is its only way to close.
		if (isIndexList(values)) {
			Object[] keys = values.getKeys();
			items = new CharSequence[keys.length];
			for (int x=0; x<keys.length; x++) {
				// Items are read by key x+1 rather than in getKeys order, so rows follow the
				// numeric keys; a value that is not a String shows as an empty row.
				Object obj = values.get((double) (x + 1));
				if (obj instanceof String) 
					items[x] = (String)obj;
				else
					items[x] = "";
			}	
	
			builder.setItems(items, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int i) {
					// i is the zero-based row, one less than the script key: tapping the second
					// row of {1:"A", 2:"B"} sends (1.0, "B"). items is read here before the next
					// line clears it.
					Object[] arguments = new Object[]{(double)i, items[i]};
					alertDialog = null; items = null;
					callMethod(target, "actionMenuItemClicked", arguments);
			   }
			});
		}
					
		// create & show		
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	protected void showDestructive(JsObject target, String sTitle, String sCancel, String sDestructive) {
		if (alertDialog != null)
			throw new ArgumentCountException("actionMenu already open");

		this.target = target;

		// build view
		AlertDialog.Builder builder = new AlertDialog.Builder(M2ActiveClient.getInstance());

		if (sTitle != null)
			builder.setTitle(sTitle);

		// cancel
		builder.setCancelable(true);
		builder.setOnCancelListener(this);

		// destructive button
		builder.setNegativeButton(sDestructive, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			    alertDialog = null; items = null;
				callMethod(target, "actionMenuDestructiveClicked", null);		
			}
		});
		
		// create & show		
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	@Override
	protected String getTypeName() {
		return "ActionMenu";
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
	    // Shared by both dialog kinds; target is the one stored by the most recent show call.
	    alertDialog = null; items = null;
		callMethod(target, "actionMenuCancelled", null);
	}
}
