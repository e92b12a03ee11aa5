/*
 * Supplies the Intent used to navigate to the parent activity.
 */
package app.launch;

import android.content.Intent;

/**
 * Proveedor del intent de la actividad padre.
 */
public interface ParentActivityIntentProvider {
    Intent getSupportParentActivityIntent();
}
