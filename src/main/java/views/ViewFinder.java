package views;

import android.view.View;
import android.view.ViewGroup;

/**
 * The view lookup of a generated view binding: the first view with the id below the root's
 * children, or null.
 */
public abstract class ViewFinder {

    public static View find(View root, int id) {
        if (!(root instanceof ViewGroup)) {
            return null;
        }
        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            View found = group.getChildAt(i).findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
