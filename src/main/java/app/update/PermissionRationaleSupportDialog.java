/*
 * AndroidX counterpart of PermissionRationaleDialog: it builds the same non-cancelable rationale
 * dialog from arguments parsed by UpdateManifest and sends both buttons to one
 * PermissionDialogListener. Unlike that class, it gives the parent fragment to the listener as
 * host when there is one, so the permission request then goes through that fragment.
 */
package app.update;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import pub.devrel.easypermissions.EasyPermissions.PermissionCallbacks;

public class PermissionRationaleSupportDialog
        extends AppCompatDialogFragment
{
    /* --- FIELDS --- */

    public PermissionCallbacks listener ;

    /* --- IMPLEMENTATION OF AppCompatDialogFragment --- */

    @Override
    public final void onAttach(Context context)
    {
        super.onAttach(context) ;

        // If both the parent and the context implement PermissionCallbacks, the context wins
        // because it is assigned last.
        Fragment parent = getParentFragment() ;
        if (parent != null && parent instanceof PermissionCallbacks) {
            listener = (PermissionCallbacks) parent ;
        }

        if (context instanceof PermissionCallbacks) {
            listener = (PermissionCallbacks) context ;
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Diálogo no cancelable
        setCancelable(false) ;
        // getDialog() is normally still null while onCreateDialog runs, so this branch matters
        // only if a dialog already exists; the setCancelable(false) call above covers the usual
        // case.
        Dialog dialog = getDialog() ;
        if (dialog != null) {
            dialog.setCancelable(false) ;
        }

        Bundle args = getArguments() ;
        UpdateManifest rationale = new UpdateManifest(args) ;
        // The callback is captured when the dialog is built. It stays null if neither the parent
        // nor the context implements PermissionCallbacks, and the negative button then reports
        // nothing.
        PermissionCallbacks callback = listener ;

        PermissionDialogListener clickListener = new PermissionDialogListener() ;
        Object parent = getParentFragment() ;
        // Without a parent fragment, the value of getActivity() becomes the host. PermissionDialogListener
        // accepts it only if it is an Activity.
        clickListener.host = parent == null ? getActivity() : parent ;
        clickListener.params = rationale ;
        clickListener.listener = callback ;

        Context context = getContext() ;
        int theme = rationale.theme ;
        AlertDialog.Builder builder ;
        // A theme above 0 is passed to the builder; otherwise AlertDialog uses the context's
        // default dialog theme.
        if (theme > 0) {
            builder = new AlertDialog.Builder(context, theme) ;
        }
        else {
            builder = new AlertDialog.Builder(context) ;
        }
        builder.setCancelable(false) ;
        builder.setPositiveButton(rationale.positiveText, clickListener) ;
        builder.setNegativeButton(rationale.negativeText, clickListener) ;
        builder.setMessage((String) rationale.rationale) ;
        return builder.create() ;
    }

    @Override
    public final void onDetach()
    {
        super.onDetach() ;
        // Clearing the reference on detach keeps the dialog from holding the parent fragment or
        // activity after it leaves.
        listener = null;
    }
}
