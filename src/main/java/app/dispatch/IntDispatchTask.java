/*
 * Works like the object-argument dispatcher, but the payload is an int. run() reads value and
 * target once and uses kind to choose among a font failure report, a side-sheet state change, the
 * splash screen's permission step and an adapter row refresh. Kinds 0–2 are explicit, and any
 * other kind refreshes the row at position value.
 */
package app.dispatch;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.sidesheet.SideSheetBehavior;

import es.caldetro.launcher.SplashActivity;

import actions.DialogAction;
import app.host.HostAdapter;
import app.strings.StringDecoder;

/**
 * Runs one of several deferred actions, selected by {@code kind}, on a target with an int value.
 */
public final class IntDispatchTask implements Runnable {
   public final int kind;
   public final Object target;
   public final int value;

   /**
    * Parameters come in the order value, kind, target, which differs from both the field order and
    * DispatchTask's constructor.
    */
   public IntDispatchTask(int value, int kind, Object target) {
      this.kind = kind;
      this.target = target;
      this.value = value;
   }

   @Override
   public final void run() {
      int value = this.value;
      Object target = this.target;
      switch (this.kind) {
         case 0:
            ResourcesCompat.FontCallback identity = (ResourcesCompat.FontCallback)target;
            // Here value is the failure reason code that is passed to the callback.
            identity.onFontRetrievalFailed(value);
            break;
         case 1:
            SideSheetBehavior behavior = (SideSheetBehavior)target;
            // The settling that setState defers; it needs the behavior's view, which only
            // setState reaches.
            behavior.setState(value);
            break;
         case 2:
            SplashActivity splash = (SplashActivity)target;
            if(!splash.isFinishing() && !splash.isDestroyed()) {
               // Nothing happens once the splash is finishing or destroyed. A value of 0 goes on
               // to request permissions. Any other value shows a non-cancelable dialog whose two
               // buttons run DialogAction kinds 6 and 7 on the splash.
               if(value == 0) {
                  splash.requestRequiredPermissions();
               } else {
                  AlertDialog.Builder builder = new AlertDialog.Builder(splash);
                  String title = StringDecoder.decode(-47750070332936L);
                  builder.setTitle(title);
                  builder.setMessage(StringDecoder.decode(-47913279090184L));
                  builder.setPositiveButton(StringDecoder.decode(-48527459413512L), new DialogAction(splash, 6));
                  builder.setNegativeButton(StringDecoder.decode(-48596178890248L), new DialogAction(splash, 7));
                  builder.setCancelable(false);
                  builder.show();
               }
            }
            break;
         default:
            HostAdapter adapter = (HostAdapter)target;
            // Any kind other than 0–2 lands here, with value used as the adapter position to
            // rebind.
            adapter.notifyItemChanged(value);
      }

   }
}
