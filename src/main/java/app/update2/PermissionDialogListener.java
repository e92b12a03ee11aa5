package app.update2;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.fragment.app.G_2;
import androidx.fragment.app.J_2;
import androidx.fragment.app.q_2;

import app.compat.BaseActivity;

import app.permission.ActivityPermissionHost;

import app.util.SeverityMapper;

import java.util.Arrays;

/**
 * Button handler for the permission rationale dialog. Only the positive button requests
 * permissions; the other button requests nothing.
 */
public final class PermissionDialogListener implements DialogInterface.OnClickListener
{
    /* --- FIELDS --- */

    public UpdateManifest params ;
    public Object  host ;

    public PermissionCallback listener ;

    /* --- IMPLEMENTATION OF DialogInterface.OnClickListener --- */

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        UpdateManifest rationale = params ;
        int rc = rationale.requestCode ;

        // The host must be a q_2 or an Activity; anything else throws. A q_2 host that is not
        // attached also throws.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            String [] perms = (String []) rationale.permissions ;

            /*  Si el host es un fragmento...  */
            if ( host instanceof q_2) {
                q_2 fragment = (q_2) host ;

                if (fragment.F_3 == null) {
                    throw new IllegalStateException(SeverityMapper.format("Fragment ", fragment, " not attached to Activity")) ;
                }
                else {
                    J_2 fragmentManager = fragment.g() ;

                    if (fragmentManager.B != null) {
                        // The entry holding the request code is queued before the request is
                        // launched. If B is null, nothing is requested.
                        G_2 r = new G_2(fragment.r, rc) ;
                        fragmentManager.C.addLast(r);

                        fragmentManager.B.a(perms) ;
                    }
                    else {
                        fragmentManager.t.getClass() ;
                    }
                }
            }
            /*  Sino, es una activity normal...  */
            else if (host instanceof Activity) {
                // BaseActivity hosts get ActivityPermissionHost variant 1, and other activities
                // get variant 0.
                Activity activity = (Activity) host ;

                (activity instanceof BaseActivity
                        ? new ActivityPermissionHost((BaseActivity) activity, 1)
                        : new ActivityPermissionHost(activity, 0)).requestPermissions(rc, perms) ;
            }
            else {
                throw new RuntimeException("Host must be an Activity or Fragment!");
            }
        }
        else if (listener != null) {
            Arrays.asList((String []) rationale.permissions) ;
        }
    }
}
