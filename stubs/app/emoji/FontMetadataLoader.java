package app.emoji;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.FontRequestEmojiCompatConfig;

/**
 * Stand-in for emoji2's font-request metadata loader (package-private in the served library, so
 * the merged app.socialsdk.dispatch.DeferredTask kind 11, its createMetadata step, can't reach it).
 * Members as that step calls them: q = lock, u = the waiting callback (null once cleaned up),
 * p = the font provider helper, n = context, b() = fetch the one emoji font, a() = clean up.
 */
public class FontMetadataLoader {
    public final Object q = new Object();
    public EmojiCompat.MetadataRepoLoaderCallback u;
    public final FontRequestEmojiCompatConfig.FontProviderHelper p;
    public final Context n;
    private final FontRequest request;

    public FontMetadataLoader(Context context, FontRequest request, FontRequestEmojiCompatConfig.FontProviderHelper helper,
                              EmojiCompat.MetadataRepoLoaderCallback callback) {
        this.n = context;
        this.request = request;
        this.p = helper;
        this.u = callback;
    }

    /** The first font of the provider's answer; a failed or empty fetch throws. */
    public FontsContractCompat.FontInfo b() {
        FontsContractCompat.FontFamilyResult result;
        try {
            result = p.fetchFonts(n, request);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("provider not found", e);
        }
        if (result.getStatusCode() != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            throw new RuntimeException("fetchFonts failed (" + result.getStatusCode() + ")");
        }
        FontsContractCompat.FontInfo[] fonts = result.getFonts();
        if (fonts == null || fonts.length == 0) {
            throw new RuntimeException("fetchFonts failed (empty result)");
        }
        return fonts[0];
    }

    public void a() {
        synchronized (q) {
            u = null;
        }
    }
}
