package app.update2;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.q_2;
import androidx.fragment.app.v_2;

import app.compat.CompatDialogFragment;
import app.compat.DialogParams;
import app.dialog.DialogBuilder;

/**
 * Same rationale dialog for the compat fragment classes. The parent fragment is preferred as host,
 * so the listener takes its fragment path.
 */
public class PermissionRationaleSupportDialog
        extends CompatDialogFragment
{
    /* --- FIELDS --- */

    public PermissionCallback listener ;

    /* --- IMPLEMENTATION OF CompatDialogFragment --- */

    @Override
    public final void o(v_2 context)
    {
        super.o(context) ;

        // If both the parent and the context implement PermissionCallback, the context wins
        // because it is assigned last.
        q_2 parent = H ;
        if (parent != null && parent instanceof PermissionCallback) {
            listener = (PermissionCallback) parent ;
        }

        if (context instanceof PermissionCallback) {
            listener = (PermissionCallback) context ;
        }
    }

    @Override
    public final Dialog I()
    {
        // Diálogo no cancelable
        k0 = false ;
        // Cancelling is turned off on any dialog that already exists, as well as through params
        // below.
        Dialog dialog = p0 ;
        if (dialog != null) {
            dialog.setCancelable(false) ;
        }

        Bundle args = this.s ;
        UpdateManifest rationale = new UpdateManifest(args) ;
        PermissionCallback callback = listener ;

        PermissionDialogListener clickListener = new PermissionDialogListener() ;
        Object parent = H ;
        // Without a parent fragment, the value of c() becomes the host. PermissionDialogListener
        // accepts it only if it is an Activity.
        clickListener.host = parent == null ? c() : parent ;
        clickListener.params = rationale ;
        clickListener.listener = callback ;

        Context context = e() ;
        int theme = rationale.theme ;
        DialogBuilder builder ;
        if (theme > 0) {
            builder = new DialogBuilder(context, theme) ;
        }
        else {
            builder = new DialogBuilder(context) ;
        }
        DialogParams params = (DialogParams) builder.params ;
        params.cancelable = false ;
        builder.setPositiveButton(rationale.positiveText, clickListener) ;
        builder.setNegativeButton(rationale.negativeText, clickListener) ;
        params.message = (String) rationale.rationale ;
        return builder.create() ;
    }

    @Override
    public final void t()
    {
        super.t() ;
        // Clears the callback here, as onDetach does in the framework variant.
        listener = null;
    }
}
