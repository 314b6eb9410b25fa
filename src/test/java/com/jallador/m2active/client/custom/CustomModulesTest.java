/*
 * Checks the ClipBoard, ActionMenu and ZXing script modules and CustomClient's exit timer with
 * Robolectric shadows. @Before sets up the activity and defines the Lua globals log, note, which
 * appends to it, and target, a delegate whose callbacks note item choices, cancellations, the
 * destructive choice and scan results. Each test drives a module from Lua, then acts on the dialog
 * or activity result from Java, idling the main looper where callbacks are posted, and compares
 * the joined log.
 */
package com.jallador.m2active.client.custom;

import static com.jallador.m2active.Scripts.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CustomModulesTest {
   private ActivityController<CustomClient> controller;
   private CustomClient client;

   @Before
   public void start() {
      this.controller = Robolectric.buildActivity(CustomClient.class).setup();
      this.client = this.controller.get();
      run("log = {}\nfunction note(s) log[#log + 1] = s end\n"
         + "target = {actionMenuItemClicked = function(self, i, text) note(i .. ' ' .. text) end,\n"
         + "  actionMenuCancelled = function(self) note('cancelled') end,\n"
         + "  actionMenuDestructiveClicked = function(self) note('destroyed') end,\n"
         + "  scanResult = function(self, text, format) note(text .. ' ' .. format) end,\n"
         + "  scanCancelled = function(self) note('no scan') end}");
   }

   private String log() {
      return String.valueOf(run("return table.concat(log, ',')"));
   }

   @Test
   public void clipBoardCopiesAndToasts() {
      // copyText puts the text on the clipboard and shows its second argument as a toast.
      run("ClipBoard.copyText('123456', 'Copied')");
      ClipboardManager clipboard = (ClipboardManager)this.client.getSystemService(Context.CLIPBOARD_SERVICE);
      assertEquals("123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
      assertEquals("Copied", ShadowToast.getTextOfLatestToast());
      // Without the toast text the call raises, so pcall returns false.
      assertEquals(Boolean.FALSE, run("return pcall(ClipBoard.copyText, '123456')"));
   }

   @Test
   public void actionMenuReportsTheChoice() {
      run("ActionMenu.showActionMenuItems(target, 'Title', 'Cancel', {'A', 'B', 'C'})");
      AlertDialog dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
      assertEquals(3, shadowOf(dialog).getItems().length);
      // While a menu is open, a second showActionMenuItems raises an error containing actionMenu
      // already open.
      assertEquals("actionMenu already open", run("local ok, message = pcall(ActionMenu.showActionMenuItems, target, 'T', 'C', {'X'}) return message:match('actionMenu already open')"));
      // Clicking item 1 logs 1 B: the index is 0-based and comes with its text.
      shadowOf(dialog).clickOnItem(1);
      run("ActionMenu.showActionMenuItems(target, 'Title', 'Cancel', {a = 'A'})");
      dialog = (AlertDialog)ShadowAlertDialog.getLatestDialog();
      // A table with only string keys gives no list items, so the dialog has no ListView.
      assertNull(dialog.getListView());
      dialog.cancel();
      // Cancel notifications pass through the main looper, which must be idled before the callback
      // has run.
      shadowOf(android.os.Looper.getMainLooper()).idle();
      run("ActionMenu.showActionMenuDestructive(target, 'Title', 'Cancel', 'Delete')");
      ((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      // On the destructive menu the negative button reports destroyed.
      shadowOf(android.os.Looper.getMainLooper()).idle();
      assertEquals("1 B,cancelled,destroyed", this.log());
   }

   @Test
   public void actionMenuCallbacksMayOpenTheNextMenu() {
      // Both callbacks of chain open another menu from inside themselves, so the already-open
      // check must be cleared by the time a callback runs.
      run("chain = {actionMenuItemClicked = function(self, i, text) note(text) ActionMenu.showActionMenuDestructive(target, 'T', 'C', 'Delete') end,\n"
         + "  actionMenuCancelled = function(self) ActionMenu.showActionMenuItems(target, 'T', nil, {a = 'A'}) end}\n"
         + "ActionMenu.showActionMenuItems(chain, 'Title', 'Cancel', {'A'})");
      // Choosing A notes A and opens a destructive menu for target, whose negative button then
      // notes destroyed.
      shadowOf((AlertDialog)ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
      ((AlertDialog)ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      shadowOf(android.os.Looper.getMainLooper()).idle();
      run("ActionMenu.showActionMenuItems(chain, 'Title', 'Cancel', {'A'})");
      // Cancelling this menu opens an items menu for target with a nil cancel title; pressing back
      // on that one reports cancelled.
      ShadowAlertDialog.getLatestDialog().cancel();
      shadowOf(android.os.Looper.getMainLooper()).idle();
      ShadowAlertDialog.getLatestDialog().onBackPressed();
      shadowOf(android.os.Looper.getMainLooper()).idle();
      run("ActionMenu.showActionMenuDestructive(target, 'T', 'C', 'Delete')");
      // Cancelling a destructive menu reports cancelled as well.
      ShadowAlertDialog.getLatestDialog().cancel();
      shadowOf(android.os.Looper.getMainLooper()).idle();
      assertEquals("A,destroyed,cancelled,cancelled", this.log());
   }

   @Test
   public void scanResultsReachTheDelegate() {
      ShadowActivity activity = shadowOf((Activity)this.client);
      // scan starts an activity for result with the SCAN action.
      run("ZXing.scan(target)");
      ShadowActivity.IntentForResult scan = activity.getNextStartedActivityForResult();
      assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
      // An OK result carries the text and format to scanResult; the cancelled result reaches
      // scanCancelled.
      activity.receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4006381333931").putExtra("SCAN_RESULT_FORMAT", "EAN_13"));
      activity.receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
      // A result for another request, code 7, leaves the log unchanged.
      this.client.startActivityForResult(new Intent("other"), 7);
      activity.receiveResult(activity.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "x"));
      assertEquals("4006381333931 EAN_13,no scan", this.log());
   }

   @Test
   public void pausedClientFinishesUnlessResumed() throws Exception {
      // With window focus given, pausing then resuming leaves exitTimer null.
      this.controller.windowFocusChanged(true);
      this.controller.pause().resume();
      Field timer = CustomClient.class.getDeclaredField("exitTimer");
      timer.setAccessible(true);
      assertNull(timer.get(this.client));
      this.controller.pause();
      // Paused without a resume, the activity must be finishing after this 5.5-second wait.
      Thread.sleep(5500);
      assertTrue(this.client.isFinishing());
   }
}
