/*
 * Wraps a Context in an overlay theme taken from the view attributes, and returns the same context
 * when no overlay is set or the context already uses it. A theme from the attributes is layered on
 * top, with a fallback attribute used when the first is unset.
 */
package ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

public abstract class ThemeOverlayUtil {
    public static final int[] THEME_ATTRS = {android.R.attr.theme, 2130904228};
    public static final int[] OVERLAY_ATTRS = {2130903837};

    /** Wraps the context in the overlay theme set by the attributes, unless it is already wrapped in it. */
    public static Context wrapContext(Context context, AttributeSet attributeSet, int defStyleAttr, int defStyleRes) {
        TypedArray overlayArray = context.obtainStyledAttributes(attributeSet, OVERLAY_ATTRS, defStyleAttr, defStyleRes);
        // The result is 0 when the overlay attribute is not set, which leads to the context being
        // returned unchanged below.
        int resourceId = overlayArray.getResourceId(0, 0);
        overlayArray.recycle();
        boolean alreadyWrapped = false;
        // Checking the wrapper's theme id avoids wrapping the same overlay twice when this is
        // called on an already-wrapped context.
        if ((context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == resourceId) {
            alreadyWrapped = true;
        }
        if (resourceId == 0 || alreadyWrapped) {
            return context;
        }
        ContextThemeWrapper themeContextWrapper = new ContextThemeWrapper(context, resourceId);
        TypedArray themeArray = context.obtainStyledAttributes(attributeSet, THEME_ATTRS);
        int themeId = themeArray.getResourceId(0, 0);
        int fallbackThemeId = themeArray.getResourceId(1, 0);
        themeArray.recycle();
        // The second attribute is used only when the first one has no theme.
        if (themeId == 0) {
            themeId = fallbackThemeId;
        }
        if (themeId != 0) {
            // Applied with force set to true, so this theme's values override the overlay's.
            themeContextWrapper.getTheme().applyStyle(themeId, true);
        }
        return themeContextWrapper;
    }
}
