package app.update;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.permission.ActivityPermissionHost;

import pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks;

import java.util.Arrays;

/**
 * Button handler for the permission rationale dialog. Only the positive button requests
 * permissions; the other button requests nothing and tells the callback they were denied.
 */
public final class PermissionDialogListener implements DialogInterface.OnClickListener
{
    /* --- FIELDS --- */

    public UpdateManifest params ;
    public Object  host ;

    public PermissionCallbacks listener ;

    /* --- IMPLEMENTATION OF DialogInterface.OnClickListener --- */

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        UpdateManifest rationale = params ;
        int rc = rationale.requestCode ;

        // The host must be a Fragment or an Activity; anything else throws. A Fragment host that
        // is not attached also throws.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String [] perms = (String []) rationale.permissions ;

            /*  Si el host es un fragmento...  */
            if ( host instanceof Fragment) {
                Fragment fragment = (Fragment) host ;

                if (fragment.getHost() == null) {
                    throw new IllegalStateException("Fragment " + fragment + " not attached to Activity") ;
                }
                else {
                    // The fragment manager keeps the request code and launches the request.
                    fragment.requestPermissions(perms, rc) ;
                }
            }
            /*  Sino, es una activity normal...  */
            else if (host instanceof Activity) {
                // AppCompatActivity hosts get ActivityPermissionHost variant 1, and other activities
                // get variant 0.
                Activity activity = (Activity) host ;

                (activity instanceof AppCompatActivity
                        ? new ActivityPermissionHost((AppCompatActivity) activity, 1)
                        : new ActivityPermissionHost(activity, 0)).requestPermissions(rc, perms) ;
            }
            else {
                throw new RuntimeException("Host must be an Activity or Fragment!");
            }
        }
        else if (listener != null) {
            listener.onPermissionsDenied(rc, Arrays.asList((String []) rationale.permissions)) ;
        }
    }
}
