/*
 * Builds Typefaces on the API 29+ platform font classes for the androidx compatibility layer. Its
 * sources are font resource entries, fetched font files opened through the content resolver, or a
 * single font resource. The two multi-font paths load each entry into a Font and collect the
 * loaded fonts into one FontFamily. pickBestFont then uses styleDistance to choose the member
 * nearest the requested bold and italic flags, and that member's style becomes the Typeface style.
 * Entries that fail to load are skipped, while an empty family or any other failure gives null.
 */
package app.font;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.content.res.FontResourcesParserCompat.FontFileResourceEntry;
import androidx.core.graphics.TypefaceCompatApi29Impl;
import androidx.core.provider.FontsContractCompat.FontInfo;

public final class ApiFontFallback extends TypefaceCompatApi29Impl {
    /**
     * Returns null when no entry loads, or when anything other than a per-entry IOException is
     * thrown. An exception from addFont, build or the Typeface builder therefore drops the whole
     * family, not just one entry.
     */
    @Override
    public final Typeface createFromFontFamilyFilesResourceEntry(
            Context context, FontFamilyFilesResourceEntry requestFamily, final Resources resources, int flags) {
        try {
            FontFamily.Builder family = null;
            for (FontFileResourceEntry entry : requestFamily.getEntries()) {
                try {
                    final Font buildFont = new Font.Builder(resources, entry.getResourceId())
                            .setWeight(entry.getWeight())
                            .setSlant(entry.isItalic() ? FontStyle.FONT_SLANT_ITALIC :
                                    FontStyle.FONT_SLANT_UPRIGHT)
                            .setTtcIndex(entry.getTtcIndex())
                            .setFontVariationSettings(entry.getVariationSettings())
                            .build();
                    // The first font that loads seeds the builder, because FontFamily.Builder
                    // needs a font to be constructed. Later fonts are appended, so the family
                    // keeps entry order without the skipped entries.
                    if (family == null) {
                        family = new FontFamily.Builder(buildFont);
                    } else {
                        family.addFont(buildFont);
                    }
                } catch (IOException e) {
                    // Could not load font, skip.
                }
            }
            if (family == null) {
                return null;  // No font found.
            }
            final FontFamily fontFamily = family.build();
            // Only the chosen font's style is passed on; the fallback Typeface still holds every
            // loaded font.
            final Font bestFont = pickBestFont(fontFamily, flags);
            return new Typeface.CustomFallbackBuilder(fontFamily)
                    .setStyle(bestFont.getStyle())
                    .build();
        } catch (Exception e) {
            // Unexpected error, skip.
        }
        return null;
    }

    /**
     * Follows the same flow as the resource-entry path, but fonts come from content URIs opened
     * read-only. A null descriptor skips that entry, and no variation settings are applied.
     */
    @Override
    public final Typeface createFromFontInfo(
            Context context, CancellationSignal cancellationSignal, FontInfo[] FontFetchResults, int flags) {
        final ContentResolver resolver = context.getContentResolver();
        try {
            FontFamily.Builder family = null;
            for (FontInfo FontFetchResult : FontFetchResults) {
                // try-with-resources closes the descriptor at the end of each iteration, after the
                // Font has been built from it.
                try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(
                        FontFetchResult.getUri(), "r", null)) {
                    if (pfd == null) {
                        continue;
                    }
                    final Font buildFont = new Font.Builder(pfd)
                            .setWeight(FontFetchResult.getWeight())
                            .setSlant(FontFetchResult.isItalic() ? FontStyle.FONT_SLANT_ITALIC :
                                    FontStyle.FONT_SLANT_UPRIGHT)
                            .setTtcIndex(FontFetchResult.getTtcIndex())
                            .build();
                    if (family == null) {
                        family = new FontFamily.Builder(buildFont);
                    } else {
                        family.addFont(buildFont);
                    }
                } catch (IOException e) {
                    // Could not load font, skip.
                }
            }
            if (family == null) {
                return null;  // No font found.
            }
            final FontFamily fontFamily = family.build();
            final Font bestFont = pickBestFont(fontFamily, flags);
            return new Typeface.CustomFallbackBuilder(fontFamily)
                    .setStyle(bestFont.getStyle())
                    .build();
        } catch (Exception e) {
            // Unexpected error, skip.
        }
        return null;
    }

    /**
     * The family needs at least one font, since index 0 is read unconditionally. Ties keep the
     * earliest font, because only a strictly lower score replaces it. Example for BOLD|ITALIC,
     * target 700 italic: 400 upright scores 2+3=5, 700 upright scores 2+0=2 and 400 italic scores
     * 0+3=3, so 700 upright wins.
     */
    public static Font pickBestFont(FontFamily family, int flags) {
        final int targetWeight = (flags & Typeface.BOLD) != 0 ? FontStyle.FONT_WEIGHT_BOLD :
                FontStyle.FONT_WEIGHT_NORMAL;
        final boolean isItalic = (flags & Typeface.ITALIC) != 0;
        final FontStyle targetStyle = new FontStyle(targetWeight,
                isItalic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);

        Font bestFont = family.getFont(0);
        int bestScore = styleDistance(targetStyle, bestFont.getStyle());
        for (int i = 1; i < family.getSize(); i++) {
            final Font newFont = family.getFont(i);
            final int score = styleDistance(targetStyle, newFont.getStyle());
            if (score < bestScore) {
                bestScore = score;
                bestFont = newFont;
            }
        }
        return bestFont;
    }

    /**
     * A slant mismatch costs as much as 200 weight units, and weight differences are truncated per
     * 100. So 400 vs 550 gives 150/100=1, and 400 vs 499 counts as a perfect weight match.
     */
    public static int styleDistance(FontStyle s1, FontStyle s2) {
        int slantDistance = s1.getSlant() == s2.getSlant() ? 0 : 2;
        int weightDistance = Math.abs(s1.getWeight() - s2.getWeight()) / 100;
        return slantDistance + weightDistance;
    }

    /**
     * Wraps a single font resource without reading the text or style arguments, so the Typeface
     * takes the style the font reports. Any failure returns null.
     */
    @Override
    public final Typeface createFromResourcesFontFile(
            Context context, Resources resources, int id, String text, int style) {
        try {
            final Font font = new Font.Builder(resources, id).build();
            final FontFamily fontFamily = new FontFamily.Builder(font).build();
            return new Typeface.CustomFallbackBuilder(fontFamily)
                    .setStyle(font.getStyle())
                    .build();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This method and createFromInputStream always throw, so nothing that goes through this
     * implementation may call them.
     */
    @Override
    public final FontInfo findBestInfo(FontInfo[] fontFetchResults, int i) {
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }

    @Override
    public final Typeface createFromInputStream(Context context, InputStream inputStream) {
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }
}
