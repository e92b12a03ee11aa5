package es.caldetro.game;

import android.app.Activity;
import android.graphics.Paint;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for the in-game overlays. Their layouts are drawn in pixels for a 1080 px tall screen
 * and are scaled to the real screen; game text carries {RRGGBB} colour tags.
 */
public final class Utils {
    private static final float BASE_HEIGHT = 1080f;
    private static final Pattern COLOR_TAG = Pattern.compile("\\{([0-9A-Fa-f]{6})\\}");

    private Utils() {
    }

    /**
     * Pixels on this screen for a size drawn for the 1080 px reference. The shorter side of the
     * display is taken, so the factor is the same in either orientation.
     */
    public static float scale(Activity activity, int size) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        return size * Math.min(metrics.widthPixels, metrics.heightPixels) / BASE_HEIGHT;
    }

    /**
     * Scales the fixed sizes, margins, paddings and text sizes of a freshly inflated view and all
     * its children. Must run once per view: a second call scales again.
     */
    public static void scaleViewAndChildren(Activity activity, View view) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        scaleView(view, Math.min(metrics.widthPixels, metrics.heightPixels) / BASE_HEIGHT);
    }

    private static void scaleView(View view, float factor) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            if (params.width > 0) params.width = Math.round(params.width * factor);
            if (params.height > 0) params.height = Math.round(params.height * factor);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins(Math.round(margins.leftMargin * factor), Math.round(margins.topMargin * factor),
                        Math.round(margins.rightMargin * factor), Math.round(margins.bottomMargin * factor));
            }
            view.setLayoutParams(params);
        }
        view.setPadding(Math.round(view.getPaddingLeft() * factor), Math.round(view.getPaddingTop() * factor),
                Math.round(view.getPaddingRight() * factor), Math.round(view.getPaddingBottom() * factor));
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * factor);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                scaleView(group.getChildAt(i), factor);
            }
        }
    }

    public static int getTextWidth(String text, Paint paint) {
        return (int) Math.ceil(paint.measureText(text));
    }

    /**
     * Drops the tags and colours the text after each tag with it, up to the next tag. Text before
     * the first tag keeps the view's colour.
     */
    public static CharSequence getColoredString(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        Matcher matcher = COLOR_TAG.matcher(text);
        int last = 0;
        int color = 0;
        boolean colored = false;
        while (matcher.find()) {
            appendColored(builder, text.substring(last, matcher.start()), color, colored);
            color = 0xFF000000 | Integer.parseInt(matcher.group(1), 16);
            colored = true;
            last = matcher.end();
        }
        appendColored(builder, text.substring(last), color, colored);
        return builder;
    }

    private static void appendColored(SpannableStringBuilder builder, String part, int color, boolean colored) {
        int start = builder.length();
        builder.append(part);
        if (colored && !part.isEmpty())
            builder.setSpan(new ForegroundColorSpan(color), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static String getStringWithoutColors(String text) {
        return COLOR_TAG.matcher(text).replaceAll("");
    }
}
