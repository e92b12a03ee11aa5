package es.caldetro.game.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.nio.charset.Charset;

/**
 * Renders plate text into a 128x32 image and returns it as RGBA bytes.
 */
final class VehiclePlate {
    private VehiclePlate() {
    }

    public static byte[] render(byte[] gameEncodedText) {
        // Windows-1252 maps one byte to one char, so a cap of 32 bytes keeps the chars and colors
        // arrays from overflowing. Null or longer input returns null.
        if (gameEncodedText == null || gameEncodedText.length > 32)
            return null;
        String text = new String(gameEncodedText, Charset.forName("windows-1252"));
        // Laid out 64 px high; the image is the top 32 rows, or the whole scaled to half height.
        Bitmap bitmap = Bitmap.createBitmap(128, 64, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xffbeb6a8);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            paint.setTextSize(24f);
            char[] chars = new char[32];
            int[] colors = new int[32];
            int count = 0;
            int color = 0xee444470;
            // "{RRGGBB}" switches the color of the following characters
            for (int i = 0; i < text.length(); ) {
                char token = text.charAt(i);
                // A colour tag needs 8 chars including both braces. Bad hex falls through, and the
                // '{' is drawn literally. Alpha is forced to opaque.
                if (token == '{' && i + 7 < text.length() && text.charAt(i + 7) == '}') {
                    try {
                        color = 0xff000000 | Integer.parseInt(text.substring(i + 1, i + 7), 16);
                        i += 8;
                        continue;
                    } catch (NumberFormatException ignored) {
                    }
                }
                chars[count] = text.charAt(i++);
                colors[count++] = color;
            }

            // Lay out centered lines, wrapping on '\n' or when a line gets too wide
            float y = 25f;
            // Baselines start at 25 and step by 28, so at most two lines are laid out (y = 25 and
            // 53). Any remaining chars are dropped. Two lines are scaled down to fit 32 px.
            for (int i = 0; i < count && y < 64f; y += 28f) {
                float width = 0f;
                int end = i;
                while (end < count && chars[end] != '\n') {
                    float charWidth = paint.measureText(chars, end, 1);
                    // Because of end > i, every line takes at least one char, so an overly wide
                    // glyph cannot stall the loop. A width of 124 leaves 2 px on each side.
                    if (end > i && width + charWidth > 124f)
                        break;
                    width += charWidth;
                    end++;
                }
                float x = (128f - width) * .5f;
                while (i < end) {
                    paint.setColor(colors[i]);
                    canvas.drawText(chars, i, 1, x, y, paint);
                    x += paint.measureText(chars, i, 1);
                    i++;
                }
                // Consumes the newline so the next line starts after it.
                if (i < count && chars[i] == '\n')
                    i++;
            }

            // Convert ARGB pixels to RGBA bytes
            int[] pixels = new int[128 * 32];
            Bitmap plate = y > 53f ? Bitmap.createScaledBitmap(bitmap, 128, 32, true) : bitmap;
            plate.getPixels(pixels, 0, 128, 0, 0, 128, 32);
            if (plate != bitmap)
                plate.recycle();
            byte[] rgba = new byte[pixels.length * 4];
            for (int i = 0; i < pixels.length; ++i) {
                int offset = i * 4;
                int color2 = pixels[i];
                // Reorders ARGB ints into R, G, B, A bytes. For example, 0xff102030 becomes 10 20
                // 30 ff.
                rgba[offset] = (byte) (color2 >> 16);
                rgba[offset + 1] = (byte) (color2 >> 8);
                rgba[offset + 2] = (byte) color2;
                rgba[offset + 3] = (byte) (color2 >>> 24);
            }
            return rgba;
        } finally {
            // Recycled even if drawing throws. The returned bytes are a separate copy.
            bitmap.recycle();
        }
    }
}
