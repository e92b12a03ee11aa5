/*
 * Framework DialogFragment that shows a non-cancelable permission rationale built from its
 * arguments through UpdateManifest. Both buttons are routed to one PermissionDialogListener whose
 * host is the activity. The callback listener is picked up in onAttach and cleared in onDetach, so
 * it is set only while the fragment is attached.
 */
package app.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

import pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks;

public class PermissionRationaleDialog
extends DialogFragment
{
    /* --- FIELDS --- */

    public PermissionCallbacks listener ;
    public boolean stateSaved = false ;

    /* --- IMPLEMENTATION OF DialogFragment --- */

    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context) ;

        // The parent fragment is checked first, then the context. If both implement
        // PermissionCallbacks, the context wins because it is assigned last.
        if (getParentFragment() != null) {
            if (getParentFragment() instanceof PermissionCallbacks) {
                listener = (PermissionCallbacks) getParentFragment() ;
            }

            getParentFragment() ;
        }

        if (context instanceof PermissionCallbacks) {
            listener = (PermissionCallbacks) context ;
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Both the fragment and the builder are made non-cancelable, so back presses and outside
        // touches cannot dismiss the dialog, and the user must press a button.
        setCancelable(false);

        Bundle args = getArguments() ;
        UpdateManifest info = new UpdateManifest(args) ;
        PermissionCallbacks callback = listener ;
        PermissionDialogListener clickListener = new PermissionDialogListener() ;
        // The host is always the activity, even when a parent fragment exists, so
        // PermissionDialogListener takes its Activity branch.
        clickListener.host = getActivity() ;
        clickListener.params = info ;
        clickListener.listener = callback ;
        Activity activity = getActivity() ;
        int theme = info.theme ;
        // A theme of 0 or less, including a missing theme argument, which reads as 0, uses the
        // builder's default theme.
        return (theme > 0 ? new AlertDialog.Builder(activity, theme) : new AlertDialog.Builder(activity))
                .setCancelable(false)
                .setPositiveButton(info.positiveText, clickListener)
                .setNegativeButton(info.negativeText, clickListener)
                .setMessage((String) info.rationale)
                .create() ;
    }

    @Override
    public final void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        stateSaved = true ;
        super.onSaveInstanceState(outState) ;
    }
}
