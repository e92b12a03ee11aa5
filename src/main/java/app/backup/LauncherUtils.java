/*
 * Decides which game packs the device needs and checks each one by size and hash. It detects the
 * GPU's texture-compression family through a temporary EGL context and caches the result in the
 * shared BackupUtils.state field and in the "samp_settings" preferences. checkGameFiles drives the
 * flow: it rejects manifests the app is too old for, then for each entry asks isPackNeeded, which
 * runs detection on first use, and verifies the file with isPackValid. The other helpers read
 * display settings from the same preferences (render scale, an FPS limit matched to the display's
 * refresh rates, FPS scaled by resolution) and launch an APK install through a FileProvider URI.
 */
package app.backup;

import app.integrity.CryptoUtils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.FileProvider;

import app.update.UpdateManifest;

import es.caldetro.launcher.UpdateActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class LauncherUtils {
    /**
     * Render scale percentages that are accepted; getRenderScale falls back to 75 for any stored
     * value not listed here.
     */
    public static final int[] renderScales = {100, 85, 75, 60};

    /**
     * NONE and null are ignored, so an unknown result never overwrites a known type. The shared
     * state is set before the context check, so a null context still caches the type for this
     * process without persisting it.
     */
    public static void saveGpuType(Context context, GpuType gpuType) {
        if (gpuType == null || gpuType == GpuType.NONE) {
            return;
        }
        BackupUtils.state = gpuType;
        if (context == null) {
            return;
        }
        // Preference failures are swallowed; the in-memory state set above remains in effect.
        try {
            context.getApplicationContext().getSharedPreferences("samp_settings", Context.MODE_PRIVATE)
                    .edit()
                    .putString("gpu_type", gpuType.name())
                    .apply();
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Example: a stored 90 is not in renderScales, so 75 is returned; a stored 60 is returned as
     * is.
     */
    public static int getRenderScale(Context context) {
        int savedScale = context.getSharedPreferences("samp_settings", Context.MODE_PRIVATE).getInt("render_scale", 75);
        for (int scale : renderScales) {
            if (scale == savedScale) {
                return savedScale;
            }
        }
        return 75;
    }

    /**
     * Throws IOException when the app is too old for the manifest, the external files folder is
     * unavailable, or a needed pack is missing or fails validation. It returns normally only when
     * every needed pack checks out. An IllegalStateException from isPackNeeded passes through
     * uncaught.
     */
    public static void checkGameFiles(Context context, UpdateManifest updateManifest) throws IOException {
        // A manifest with theme or requestCode above 81 is rejected before any file is touched.
        if (81 < updateManifest.theme || 81 < updateManifest.requestCode) {
            throw new IOException("Hace falta actualizar la app");
        }

        File filesDir = context.getExternalFilesDir(null);
        if (filesDir == null) {
            throw new IOException("La carpeta del juego no est\u00e1 disponible");
        }

        for (ContentEntry packEntry : (List<ContentEntry>) updateManifest.permissions) {
            if (isPackNeeded(context, packEntry)) {
                File resolveUpdatePath = FileSafety.resolveUpdatePath(filesDir, packEntry.path);
                if (!isPackValid(resolveUpdatePath, packEntry)) {
                    throw new IOException("Hay que descargar o reparar los archivos del juego");
                }
            }
        }
    }

    /**
     * A pack is needed when its normalizedName is "all" or matches the detected type ("dxt",
     * "pvr", "etc"), and its normalizedType is "all" or "lite". For example, a "pvr"/"lite" entry
     * on a DXT device returns false. Any name other than "all" forces GPU detection first.
     */
    public static boolean isPackNeeded(Context context, ContentEntry packEntry) {
        if (!packEntry.normalizedName.equals("all")) {
            // The class lock keeps concurrent callers from running detection twice;
            // BackupUtils.state is read and written under it here.
            synchronized (LauncherUtils.class) {
                if (BackupUtils.state == GpuType.NONE) {
                    // Prefer the GPU type stored by an earlier detection, otherwise query the GL extensions
                    GpuType savedType = GpuType.NONE;
                    if (context != null) {
                        try {
                            // An unrecognised stored name makes valueOf throw, which is caught so
                            // detection falls back to querying GL.
                            savedType = GpuType.valueOf(context.getApplicationContext()
                                    .getSharedPreferences("samp_settings", Context.MODE_PRIVATE)
                                    .getString("gpu_type", GpuType.NONE.name()));
                        } catch (RuntimeException ignored) {
                        }
                    }
                    if (savedType != GpuType.NONE) {
                        BackupUtils.state = savedType;
                    } else {
                        String extensions = queryGlExtensions();
                        // If no extension string can be read, the state stays NONE and the check
                        // below throws.
                        if (extensions != null) {
                            saveGpuType(context, detectGpuType(extensions));
                        }
                    }
                }
            }
        }
        // Only packs tied to a GPU format need the type; "all" packs pass even when detection
        // failed.
        if (BackupUtils.state == GpuType.NONE && !packEntry.normalizedName.equals("all")) {
            throw new IllegalStateException("Todav\u00eda no se detect\u00f3 la tarjeta gr\u00e1fica del tel\u00e9fono");
        }
        boolean formatMatches = packEntry.normalizedName.equals("all") || ((packEntry.normalizedName.equals("dxt") && BackupUtils.state == GpuType.DXT) || ((packEntry.normalizedName.equals("pvr") && BackupUtils.state == GpuType.PVR) || (packEntry.normalizedName.equals("etc") && BackupUtils.state == GpuType.ETC)));
        if (!formatMatches) {
            return false;
        }
        return packEntry.normalizedType.equals("all") || packEntry.normalizedType.equals("lite");
    }

    public static boolean isPackValid(File packFile, ContentEntry packEntry) throws IOException {
        // The existence and length checks run first, so the file is hashed only when both pass.
        return packFile.isFile() && packFile.length() == packEntry.size && CryptoUtils.hashEquals(packEntry.hash, CryptoUtils.hashFile(packFile));
    }

    /**
     * Returns baseFps unchanged at full scale or for non-positive input; otherwise it scales,
     * rounds, evens and clamps the value. Base 30 at scale 60 gives 18, which is raised to 24.
     * Base 20 at scale 50 gives 10, which is raised to 24 and then capped to 20.
     */
    public static int scaleFps(int baseFps, int resolutionScale) {
        if (resolutionScale >= 100 || baseFps <= 0) {
            return baseFps;
        }
        int scaled = Math.round(resolutionScale * baseFps / 100.0f);
        // "& -2" clears the lowest bit, rounding down to even; for example, 45 becomes 44. The
        // result stays between 24 and the base.
        return Math.min(baseFps, Math.max(24, scaled & -2));
    }

    /**
     * Throws IllegalArgumentException when the file is missing. The content URI uses the authority
     * packageName + ".provider", which must match a FileProvider declared for the app, and the
     * intent carries the APK mime type.
     */
    public static void installApk(UpdateActivity updateActivity, File file) {
        Uri uri;
        Intent intent;
        if (!file.isFile()) {
            throw new IllegalArgumentException("Falta el archivo de la actualizaci\u00f3n");
        }
        StringBuilder sb = new StringBuilder();
        sb.append(updateActivity.getPackageName());
        sb.append(".provider");
        uri = FileProvider.getUriForFile(updateActivity, sb.toString(), file);
        intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(1);
        updateActivity.startActivity(intent);
    }

    /**
     * PVRTC is checked first, so a driver listing both PVRTC and S3TC, DXT1 or ATC reports PVR.
     * Any string without these extensions is treated as ETC.
     */
    public static GpuType detectGpuType(String extensions) {
        if (extensions.contains("GL_IMG_texture_compression_pvrtc")) {
            return GpuType.PVR;
        }
        if (extensions.contains("GL_EXT_texture_compression_dxt1") || extensions.contains("GL_EXT_texture_compression_s3tc") || extensions.contains("GL_AMD_compressed_ATC_texture")) {
            return GpuType.DXT;
        }
        return GpuType.ETC;
    }

    /**
     * A stored limit outside normalizeFps's list becomes 60. Limits above 120 skip the display
     * probe and are capped at 360 in a 64-bit process and 240 otherwise; a stored 300 in a 32-bit
     * process gives 240. Lower limits are matched against the display modes, and any failure or
     * missing display yields 60.
     */
    public static int getRefreshRateLimit(Context context) {
        int normalizeFps = normalizeFps(context.getSharedPreferences("samp_settings", Context.MODE_PRIVATE).getInt("fps_limit", 60));
        boolean is64Bit = android.os.Process.is64Bit();
        int limit = Math.min(normalizeFps(normalizeFps), is64Bit ? 360 : 240);
        if (limit > 120) {
            return limit;
        }
        try {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display defaultDisplay = windowManager == null ? null : windowManager.getDefaultDisplay();
            if (defaultDisplay != null) {
                // Refresh rates available at the current resolution
                Display.Mode mode = defaultDisplay.getMode();
                ArrayList arrayList = new ArrayList();
                for (Display.Mode value : defaultDisplay.getSupportedModes()) {
                    // Only modes with the same physical size as the current mode count, so refresh
                    // rates offered at other resolutions are ignored.
                    if (value.getPhysicalWidth() == mode.getPhysicalWidth() && value.getPhysicalHeight() == mode.getPhysicalHeight()) {
                        arrayList.add(Float.valueOf(value.getRefreshRate()));
                    }
                }
                float[] fArr = new float[arrayList.size()];
                for (int i = 0; i < arrayList.size(); i++) {
                    fArr[i] = ((Float) arrayList.get(i)).floatValue();
                }

                int normalizeFps2 = normalizeFps(limit);
                if (normalizeFps2 > 120) {
                    return normalizeFps2;
                }
                // Pick the highest preferred rate that some supported refresh rate is a multiple of
                int[] iArr = {120, 90};
                // 120 is tried before 90, and each only if it does not exceed the limit. With
                // limit 120 and only 180 Hz offered, 180/120 rounds to 2 and 240 is far from 180,
                // so 120 fails; 180/90 is exactly 2, so 90 is returned. With only 60 Hz neither
                // candidate qualifies, and 60 is returned.
                for (int k = 0; k < 2; k++) {
                    int preferredFps = iArr[k];
                    if (preferredFps <= normalizeFps2 && fArr.length != 0) {
                        for (float value2 : fArr) {
                            // Rates that are NaN, infinite, above 1000, or below the candidate
                            // minus the half-hertz tolerance are skipped.
                            if (!Float.isNaN(value2) && !Float.isInfinite(value2) && value2 >= ((float) preferredFps) - 0.5f && value2 <= 1000.0f) {
                                double rint = Math.rint(value2 / ((float) preferredFps));
                                if (rint >= 1.0d && Math.abs(value2 - (((float) preferredFps) * rint)) < 0.5d) {
                                    return preferredFps;
                                }
                            }
                        }
                    }
                }
                return 60;
            }
            return 60;
        } catch (RuntimeException ignored) {
            return 60;
        }
    }

    /**
     * Accepts only the listed rates; any other value, including 0 or a negative number, maps to
     * 60.
     */
    public static int normalizeFps(int fps) {
        if (fps != 60 && fps != 90 && fps != 120 && fps != 144 && fps != 165 && fps != 200 && fps != 240 && fps != 300 && fps != 360) {
            return 60;
        }
        return fps;
    }

    // Creates a temporary 1x1 pbuffer GLES2 context to read the GL extension string
    public static String queryGlExtensions() {
        // Returns null when the display cannot be obtained or initialised, or when choosing a
        // config, creating the context or pbuffer, or making them current fails.
        EGLDisplay eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        EGLContext eGLContext = EGL14.EGL_NO_CONTEXT;
        EGLSurface eGLSurface = EGL14.EGL_NO_SURFACE;
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            return null;
        }
        if (!EGL14.eglInitialize(eglDisplay, new int[2], 0, new int[2], 1)) {
            return null;
        }
        try {
            int[] iArr = {EGL14.EGL_RENDERABLE_TYPE, 4, 12339, 1, EGL14.EGL_NONE};
            EGLConfig[] eGLConfigArr = new EGLConfig[1];
            int[] iArr2 = new int[1];
            // Each failure branch unbinds the current context and destroys any surface or context
            // already created before it returns null, so no EGL objects outlive the call.
            if (!EGL14.eglChooseConfig(eglDisplay, iArr, 0, eGLConfigArr, 0, 1, iArr2, 0) || iArr2[0] < 1) {
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (eGLSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(eglDisplay, eGLSurface);
                }
                if (eGLContext != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(eglDisplay, eGLContext);
                }
                return null;
            }

            eGLContext = EGL14.eglCreateContext(eglDisplay, eGLConfigArr[0], EGL14.EGL_NO_CONTEXT, new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            if (eGLContext == EGL14.EGL_NO_CONTEXT) {
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (eGLSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(eglDisplay, eGLSurface);
                }
                if (eGLContext != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(eglDisplay, eGLContext);
                }
                return null;
            }

            eGLSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eGLConfigArr[0], new int[]{12375, 1, 12374, 1, EGL14.EGL_NONE}, 0);
            if (eGLSurface == EGL14.EGL_NO_SURFACE) {
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (eGLSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(eglDisplay, eGLSurface);
                }
                if (eGLContext != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(eglDisplay, eGLContext);
                }
                return null;
            }

            if (!EGL14.eglMakeCurrent(eglDisplay, eGLSurface, eGLSurface, eGLContext)) {
                EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
                if (eGLSurface != EGL14.EGL_NO_SURFACE) {
                    EGL14.eglDestroySurface(eglDisplay, eGLSurface);
                }
                if (eGLContext != EGL14.EGL_NO_CONTEXT) {
                    EGL14.eglDestroyContext(eglDisplay, eGLContext);
                }
                return null;
            }

            // The extension string is read while the temporary context is current; the context and
            // surface are released right after.
            String string = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eGLSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eGLSurface);
            }
            if (eGLContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eGLContext);
            }
            return string;
        } catch (RuntimeException ignored) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eGLSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eGLSurface);
            }
            if (eGLContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eGLContext);
            }
            return null;
        } catch (Throwable th) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            if (eGLSurface != EGL14.EGL_NO_SURFACE) {
                EGL14.eglDestroySurface(eglDisplay, eGLSurface);
            }
            if (eGLContext != EGL14.EGL_NO_CONTEXT) {
                EGL14.eglDestroyContext(eglDisplay, eGLContext);
            }
            throw th;
        }
    }
}
