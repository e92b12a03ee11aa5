/*
 * Handles clicks in RegistroErroresActivity's error-log screen, with mode picking the action. Mode
 * 0 closes the activity. Mode 1 writes the report text held in label to a file under the app's
 * files directory and offers it in a share chooser through a FileProvider URI. Mode 2 copies that
 * text to the clipboard. Any other mode asks for confirmation before clearing, using
 * DialogActionListener mode 0, which in turn runs ErrorLogClearTask. Modes 1 and 2 return at once
 * while label is empty.
 */
package app.crash;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import androidx.appcompat.app.AlertDialog;

import app.strings.StringDecoder;

import es.caldetro.launcher.diagnostico.RegistroErroresActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class ErrorLogClickListener implements View.OnClickListener
{
    public final int               mode;
    public final RegistroErroresActivity activity;

    public ErrorLogClickListener(RegistroErroresActivity activity, int mode)
    {
        this.mode     = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v)
    {
        RegistroErroresActivity inst = activity;
        switch (mode) {
            case 0:
                inst.finish();
                return;

            case 1:
                // Compartir el registro como archivo
                if (inst.label.isEmpty()) return;
                try {
                    File filesDir   = new File(inst.getFilesDir(),
                            StringDecoder.decode(-36647579872776L));
                    File deliverDir = new File(filesDir,
                            StringDecoder.decode(-36681939611144L));
                    // The directory is created only when missing; if mkdirs fails, the IOException
                    // lands in the catch below, so the user gets a toast instead of a crash.
                    if (!deliverDir.isDirectory() && !deliverDir.mkdirs())
                        throw new IOException(
                                StringDecoder.decode(-36724889284104L));
                    File out = new File(deliverDir,
                            StringDecoder.decode(-36759249022472L));
                    // Opening with append false truncates any earlier copy, so the shared file
                    // holds only the current label, encoded as UTF-8.
                    try (FileOutputStream fos = new FileOutputStream(out, false)) {
                        fos.write(inst.label.getBytes(StandardCharsets.UTF_8));
                    }
                    // The authority is the package name plus a decoded suffix; getUriForFile
                    // throws when no matching FileProvider is declared, and that exception is
                    // caught below.
                    String authority = inst.getPackageName() +
                            StringDecoder.decode(-36883803074056L);
                    Uri uri = FileProvider.getUriForFile(inst, authority, out);
                    Intent intent =
                            new Intent(StringDecoder.decode(-36926752747016L))
                                    .setType(StringDecoder.decode(-37042716864008L))
                                    .putExtra(
                                            StringDecoder.decode(-37089961504264L),
                                            StringDecoder.decode(-37214515555848L))
                                    .putExtra(StringDecoder.decode(-37382019280392L),
                                            StringDecoder.decode(-37493688430088L) +
                                                    Build.MANUFACTURER +
                                                    StringDecoder.decode(-37674077056520L) +
                                                    Build.MODEL +
                                                    StringDecoder.decode(-37682666991112L) +
                                                    Build.VERSION.RELEASE)
                                    .putExtra(StringDecoder.decode(-37734206598664L), uri)
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Putting the URI into ClipData as well as the stream extra makes
                    // FLAG_GRANT_READ_URI_PERMISSION apply to it for the app picked in the
                    // chooser.
                    intent.setClipData(ClipData.newRawUri(
                            StringDecoder.decode(-37854465682952L), uri));
                    inst.startActivity(Intent.createChooser(
                            intent, StringDecoder.decode(-37858760650248L)));
                } catch (Exception e) {
                    // Any failure from directory creation through starting the chooser is logged
                    // through CrashLogger and reported with a long toast.
                    CrashLogger.writeLogEntry(
                            StringDecoder.decode(-37953249930760L),
                            StringDecoder.decode(-37991904636424L), e);
                    Toast.makeText(inst,
                            StringDecoder.decode(-38133638557192L),
                            Toast.LENGTH_LONG).show();
                }
                return;

            case 2:
                // Copiar al portapapeles
                if (inst.label.isEmpty()) return;
                ClipboardManager cm = (ClipboardManager)
                        inst.getSystemService(StringDecoder.decode(-36364112031240L));
                // getSystemService can return null; in that case the copy is skipped without any
                // message.
                if (cm == null) return;
                cm.setPrimaryClip(ClipData.newPlainText(
                        StringDecoder.decode(-36407061704200L), inst.label));
                // From API 33 the system shows its own clipboard confirmation, so the toast is
                // shown only on older versions.
                if (Build.VERSION.SDK_INT < 33)
                    Toast.makeText(inst,
                            StringDecoder.decode(-36574565428744L),
                            Toast.LENGTH_SHORT).show();
                return;

            default:
                AlertDialog.Builder b = new AlertDialog.Builder(inst);
                b.setTitle(StringDecoder.decode(-38374156725768L));
                b.setMessage(StringDecoder.decode(-38455761104392L));
                b.setPositiveButton(StringDecoder.decode(-38859488030216L),
                        new DialogActionListener(0, inst));
                b.setNegativeButton(StringDecoder.decode(-38889552801288L), null);
                b.show();
        }
    }
}
