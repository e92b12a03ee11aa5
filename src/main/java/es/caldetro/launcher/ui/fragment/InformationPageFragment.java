/*
 * Drives the launcher's information page. onCreateView binds twenty views, wires seven option rows
 * to InfoPageClickListener, queues a check of the stored server on a two-thread pool, and handles
 * two argument flags after layout. checkAccount uses the saved character and whether the account
 * is online to pick one path: open CuentaActivity, queue a ServerCheckTask, or call saveAndSync
 * directly. saveAndSync stores character and server settings, writes a settings backup, then
 * reconciles data files in external storage against bundled assets. binding exists between
 * onCreateView and onDestroyView, the PolicyLoader listener between onResume and onPause, and the
 * pool until onDestroy.
 */
package es.caldetro.launcher.ui.fragment;

import androidx.appcompat.app.AlertDialog;

import app.strings.StringDecoder;

import account.AccountManager;

import app.backup.BackupUtils;
import app.backup.DeviceMemory;

import app.voice.VoiceCallback;

import databinding.InformationPageBinding;

import app.integrity.PolicyLoader;
import app.integrity.SecurityPolicy;
import app.integrity.SecurityPolicy2;
import app.integrity.VoiceChatGuard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ResultDispatchTask;
import androidx.fragment.app.Fragment;

import launcher.ui.actions.DelayedRefresh;
import launcher.ui.actions.InfoPageClickListener;
import launcher.ui.actions.ServerCheckTask;

import es.caldetro.launcher.R;
import es.caldetro.launcher.cuenta.CuentaActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.viewbinding.ViewBindings;

public class InformationPageFragment extends Fragment {

    public static final int DEFAULT_FLAG;

    static {
        DEFAULT_FLAG = 0;
        StringDecoder.decode(-60029381832200L);
        StringDecoder.decode(-60136756014600L);
    }

    /**
     * Two worker threads run the server queries. The pool is shut down in onDestroy(), and a shut-down
     * pool rejects any later execute call.
     */
    public final ExecutorService executor = Executors.newFixedThreadPool(2);

    /**
     * The same instance is added to PolicyLoader in onResume() and removed in onPause(). Replacing it between
     * those calls would leave the old one registered.
     */
    public final VoiceCallback resumeListener = new VoiceCallback(1, this);
    /**
     * Null before onCreateView assigns it and again after onDestroyView; every method that writes
     * labels dereferences it.
     */
    public InformationPageBinding binding;
    /**
     * Set to true in checkAccount just before a ServerCheckTask is queued; while it is true,
     * checkAccount returns at once, so repeated taps do not queue a second check.
     */
    public boolean busy;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.information_page, container, false);
        int id;
        // Each lookup stores its id before testing for null, so a break leaves the id of the first
        // missing view in id, and the code after the block uses it for the error message.
        missing: {
            id = 2131296392;
            TextView versionLabel = (TextView) ViewBindings.findChildViewById(root, id);
            if (versionLabel == null) {
                break missing;
            }
            id = 2131296455;
            TextView statusText = (TextView) ViewBindings.findChildViewById(root, id);
            if (statusText == null) {
                break missing;
            }
            id = 2131296456;
            TextView accountText = (TextView) ViewBindings.findChildViewById(root, id);
            if (accountText == null) {
                break missing;
            }
            id = 2131296457;
            LinearLayout optionRow0 = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (optionRow0 == null) {
                break missing;
            }
            id = 2131296458;
            TextView characterName = (TextView) ViewBindings.findChildViewById(root, id);
            if (characterName == null) {
                break missing;
            }
            id = 2131296501;
            LinearLayout optionRow6 = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (optionRow6 == null) {
                break missing;
            }
            id = 2131296620;
            LinearLayout optionRow4 = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (optionRow4 == null) {
                break missing;
            }
            id = 2131296621;
            TextView optionRow4Label = (TextView) ViewBindings.findChildViewById(root, id);
            if (optionRow4Label == null) {
                break missing;
            }
            id = 2131296788;
            TextView optionRow1Label = (TextView) ViewBindings.findChildViewById(root, id);
            if (optionRow1Label == null) {
                break missing;
            }
            id = 2131296789;
            FrameLayout optionRow1 = (FrameLayout) ViewBindings.findChildViewById(root, id);
            if (optionRow1 == null) {
                break missing;
            }
            id = 2131296790;
            TextView loadingText = (TextView) ViewBindings.findChildViewById(root, id);
            if (loadingText == null) {
                break missing;
            }
            id = 2131296795;
            TextView serverStatus = (TextView) ViewBindings.findChildViewById(root, id);
            if (serverStatus == null) {
                break missing;
            }
            id = 2131296796;
            TextView versionText = (TextView) ViewBindings.findChildViewById(root, id);
            if (versionText == null) {
                break missing;
            }
            id = 2131296800;
            TextView optionRow3 = (TextView) ViewBindings.findChildViewById(root, id);
            if (optionRow3 == null) {
                break missing;
            }
            id = 2131296801;
            LinearLayout infoRow = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (infoRow == null) {
                break missing;
            }
            id = 2131296802;
            TextView infoLabel = (TextView) ViewBindings.findChildViewById(root, id);
            if (infoLabel == null) {
                break missing;
            }
            id = 2131296803;
            TextView infoValue = (TextView) ViewBindings.findChildViewById(root, id);
            if (infoValue == null) {
                break missing;
            }
            id = 2131296828;
            LinearLayout optionRow2 = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (optionRow2 == null) {
                break missing;
            }
            id = 2131296872;
            TextView serverText = (TextView) ViewBindings.findChildViewById(root, id);
            if (serverText == null) {
                break missing;
            }
            id = 2131297011;
            LinearLayout optionRow5 = (LinearLayout) ViewBindings.findChildViewById(root, id);
            if (optionRow5 == null) {
                break missing;
            }
            // Reached only when all twenty lookups succeeded.
            binding = new InformationPageBinding(root, versionLabel, statusText, accountText, optionRow0,
                    characterName, optionRow6, optionRow4, optionRow4Label, optionRow1Label, optionRow1,
                    loadingText, serverStatus, versionText, optionRow3, infoRow, infoLabel, infoValue,
                    optionRow2, serverText, optionRow5);

            // Both label methods read binding, so they must run after it is assigned above.
            updateVersionText();
            updateAccountLabels();

            // Click en cada opción del menú
            binding.optionRow0.setOnClickListener(new InfoPageClickListener(this, 0));
            binding.optionRow1.setOnClickListener(new InfoPageClickListener(this, 1));
            binding.optionRow2.setOnClickListener(new InfoPageClickListener(this, 2));
            binding.optionRow3.setOnClickListener(new InfoPageClickListener(this, 3));
            binding.optionRow4.setOnClickListener(new InfoPageClickListener(this, 4));
            binding.optionRow5.setOnClickListener(new InfoPageClickListener(this, 5));
            binding.optionRow6.setOnClickListener(new InfoPageClickListener(this, 6));

            // Consultar el servidor guardado al entrar a la pantalla.
            SharedPreferences prefs = requireContext().getSharedPreferences(
                    StringDecoder.decode(-56447379107336L), Context.MODE_PRIVATE);
            // An empty address means no server is configured. The page then shows two fixed texts
            // and queues no network task; otherwise ResultDispatchTask runs on the pool, off the
            // main thread.
            String serverAddr = getServerAddress(prefs);
            int serverPort = getServerPort(prefs);
            if (serverAddr.isEmpty()) {
                binding.serverText.setText(StringDecoder.decode(-56498918714888L));
                binding.serverStatus.setText(StringDecoder.decode(-56563343224328L));
            } else {
                ResultDispatchTask task = new ResultDispatchTask(this, serverAddr, serverPort);
                executor.execute(task);
            }

            // Consumir los flags de los argumentos, si alguno está activo
            Bundle args = getArguments();
            // Entered only when either flag is true; a missing key reads as false, and a null
            // arguments bundle skips the block.
            if (args != null && (args.getBoolean(StringDecoder.decode(-53385067425288L), false) ||
                    args.getBoolean(StringDecoder.decode(-53492441607688L), false))) {
                boolean editMode = args.getBoolean(StringDecoder.decode(-53616995659272L), false);
                boolean notifyUpdate = args.getBoolean(StringDecoder.decode(-53724369841672L), false);
                args.remove(StringDecoder.decode(-53848923893256L));
                args.remove(StringDecoder.decode(-53956298075656L));
                // Post para ejecutarlo después de que el layout termine de renderizarse
                binding.root.post(new DelayedRefresh(this, editMode, notifyUpdate));
            }

            return binding.root;
        }
        // id still holds the resource id of the first view that was not found.
        String resourceName = root.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }


    /**
     * Stores the character and bypassCheck, then resolves the server address and shows a dialog
     * and returns if it is empty. Otherwise it writes address, port and a fixed value to the
     * server prefs, sets a flag in the account prefs to false, writes a settings backup, syncs
     * asset files and asks for voice permission. The character is stored before the address check,
     * so it persists even on the dialog path.
     */
    public final void saveAndSync(String character, boolean notifse, boolean bypassCheck) {
        // Guardar personaje
        SharedPreferences accountPrefs = requireContext().getSharedPreferences(
                StringDecoder.decode(-55596975582728L), Context.MODE_PRIVATE);
        // apply updates the in-memory values at once and writes to disk in the background.
        accountPrefs.edit()
                .putString(StringDecoder.decode(-55657105124872L), character)
                .putBoolean(StringDecoder.decode(-55700054797832L), bypassCheck)
                .apply();

        // Resolver dirección del servidor
        SharedPreferences prefs = requireContext().getSharedPreferences(
                StringDecoder.decode(-55760184339976L), Context.MODE_PRIVATE);
        String serverAddr = getServerAddress(prefs);
        if (serverAddr.isEmpty()) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(requireContext());
            dialog.setTitle(StringDecoder.decode(-55811723947528L));
            dialog.setMessage(StringDecoder.decode(-55914803162632L));
            dialog.setPositiveButton(StringDecoder.decode(-56292760284680L), null);
            dialog.show();
            return;
        }
        // When notifse is true the port is always 7790. Otherwise getServerPort decides; for
        // example, a stored "abc" yields 7777.
        int port = notifse ? 7790 : getServerPort(prefs);

        // Escribir datos del servidor
        prefs.edit()
                .putString(StringDecoder.decode(-56305645186568L), serverAddr)
                .putString(StringDecoder.decode(-56327120023048L), String.valueOf(port))
                .putString(StringDecoder.decode(-56348594859528L), StringDecoder.decode(-56387249565192L))
                .apply();

        accountPrefs.edit()
                .putBoolean(StringDecoder.decode(-56391544532488L), false)
                .apply();

        BackupUtils.writeSettingsBackup(requireContext());

        // Sincronizar los ficheros de los assets con la carpeta externa
        Context context = requireContext();
        // getExternalFilesDir can return null when shared storage is unavailable; the whole file
        // sync is then skipped, but the permission step still runs.
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir != null) {
            File targetDir = new File(externalDir, StringDecoder.decode(-80413296619016L));
            File backupDir = new File(externalDir, StringDecoder.decode(-80456246291976L));
            AssetManager assets = context.getAssets();
            // The default is true, so bundled assets are the source unless this key has been saved
            // as false.
            boolean useAssets = context.getSharedPreferences(StringDecoder.decode(-79734691786248L), Context.MODE_PRIVATE)
                    .getBoolean(StringDecoder.decode(-79833476034056L), true);
            // An IOException from any copy ends the loop for all remaining names, and the method
            // then goes on to the voice permission call.
            try {
                // Each name gives two files, a data file and a metadata file, built from two fixed
                // suffixes and looked up in the same asset folder, target folder and backup
                // folder.
                for (String name : DeviceMemory.prefKeys) {
                    String dataName = name + StringDecoder.decode(-80602275180040L);
                    String metaName = name + StringDecoder.decode(-80623750016520L);

                    // Tamaño del fichero incluido en los assets
                    long assetSize;
                    // The size is found by reading the whole asset stream in 64 KiB chunks,
                    // because an asset stream gives no length up front.
                    try (InputStream in = assets.open(StringDecoder.decode(-80031044529672L) + dataName)) {
                        byte[] buffer = new byte[65536];
                        assetSize = 0L;
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            assetSize += read;
                        }
                    } catch (IOException e) {
                        assetSize = -1L;
                    }
                    // A missing or unreadable data asset ends the loop, so names after it are not
                    // synced either; a missing metadata asset below does the same.
                    if (assetSize < 0L) {
                        break;
                    }

                    byte[] assetMeta;
                    try (InputStream in = assets.open(StringDecoder.decode(-80662404722184L) + metaName)) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = in.read(buffer)) > 0) {
                            out.write(buffer, 0, read);
                        }
                        assetMeta = out.toByteArray();
                    } catch (IOException e) {
                        break;
                    }

                    File target = new File(targetDir, dataName);
                    File targetMeta = new File(targetDir, metaName);
                    File backup = new File(backupDir, dataName);
                    File backupMeta = new File(backupDir, metaName);
                    byte[] currentMeta = DeviceMemory.readFileBytes(targetMeta);
                    // This counts as a match only when the on-device metadata file was read and
                    // its bytes equal the asset's bytes.
                    boolean metaMatches = currentMeta != null && Arrays.equals(currentMeta, assetMeta);
                    boolean sizeMatches = target.isFile() && target.length() == assetSize;
                    // For example, with useAssets true, a 10-byte target and a 12-byte asset,
                    // sizeMatches is false, so the asset is copied over the target.
                    if (useAssets && (!metaMatches || !sizeMatches)) {
                        // Guardar copia de lo existente y escribir la versión de los assets
                        if (target.isFile() && !backup.exists() && !sizeMatches) {
                            try (InputStream in = new FileInputStream(target)) {
                                DeviceMemory.writeFileAtomically(backup, in);
                            }
                        }
                        if (targetMeta.isFile() && !backupMeta.exists() && !metaMatches) {
                            try (InputStream in = new FileInputStream(targetMeta)) {
                                DeviceMemory.writeFileAtomically(backupMeta, in);
                            }
                        }
                        try (InputStream in = assets.open(StringDecoder.decode(-80756894002696L) + dataName)) {
                            DeviceMemory.writeFileAtomically(target, in);
                        }
                        // Metadata is written after the data file, so matching metadata implies
                        // the data copy above finished.
                        DeviceMemory.writeFileAtomically(targetMeta, new ByteArrayInputStream(assetMeta));
                    } else if (!useAssets && backup.isFile()) {
                        // Restaurar la copia guardada
                        if (!target.isFile() || target.length() != backup.length()) {
                            // With useAssets false and a backup present, the target is restored
                            // when it is missing or its length differs from the backup; only
                            // length is compared, not content.
                            try (InputStream in = new FileInputStream(backup)) {
                                DeviceMemory.writeFileAtomically(target, in);
                            }
                        }
                        byte[] savedMeta = DeviceMemory.readFileBytes(backupMeta);
                        // Saved metadata is restored only if it could be read and differs from
                        // what is on the device, including when no current metadata exists.
                        if (savedMeta != null && (currentMeta == null || !Arrays.equals(currentMeta, savedMeta))) {
                            DeviceMemory.writeFileAtomically(targetMeta, new ByteArrayInputStream(savedMeta));
                        }
                    }
                }
            } catch (IOException e) {
                StringDecoder.decode(-80851383283208L);
                StringDecoder.decode(-80902922890760L);
                StringDecoder.decode(useAssets ? -81066131648008L : -81091901451784L);
            }
        }

        // Reached whether or not the file sync ran or failed, but not on the empty-address path,
        // which returned earlier.
        VoiceChatGuard.requireVoicePermission(requireActivity());
    }

    //  Helpers de servidor

    /**
     * Dirección del servidor: el valor fijo si no está vacío; si no, la guardada
     * en las preferencias.
     */
    public static String getServerAddress(SharedPreferences prefs) {
        StringDecoder.decode(-58156776091144L);
        // The fixed value is trimmed before the check, so a value of only spaces falls back to the
        // stored address, which is returned without trimming.
        String general = StringDecoder.decode(-58221200600584L).trim();
        if (!general.isEmpty()) return general;
        return prefs.getString(StringDecoder.decode(-58281330142728L), StringDecoder.decode(-58302804979208L));
    }

    /**
     * Puerto del servidor: 7777 si hay valor fijo o si el guardado no es un número.
     */
    public static int getServerPort(SharedPreferences prefs) {
        StringDecoder.decode(-58307099946504L);
        // Example: a stored "7790" gives 7790, while " 7790" with a leading space makes parseInt
        // throw, and the catch returns 7777.
        boolean usarGeneral = !StringDecoder.decode(-58367229488648L).trim().isEmpty();
        if (usarGeneral) return 7777;
        try {
            return Integer.parseInt(prefs.getString(StringDecoder.decode(-58427359030792L), StringDecoder.decode(-58448833867272L)));
        } catch (Exception e) {
            return 7777;
        }
    }


    /**
     * For a local account with a saved character, the local account is cleared. For an online
     * account, the saved character is overwritten with a fixed value. A local account with no
     * character is left as is. Every path then opens CuentaActivity.
     */
    public final void openAccountScreen() {
        Context context = requireContext();
        if (!AccountManager.isOnlineAccount(context)
                && !context.getApplicationContext()
                .getSharedPreferences("vidarol_cuenta", Context.MODE_PRIVATE)
                .getString("personaje", "").isEmpty()) {
            AccountManager.clearLocalAccount(context);
        } else if (AccountManager.isOnlineAccount(context)) {
            String personaje = StringDecoder.decode(-55270558068232L);
            context.getApplicationContext()
                    .getSharedPreferences("vidarol_cuenta", Context.MODE_PRIVATE)
                    .edit()
                    .putString("personaje", personaje)
                    .apply();
        }
        Intent i = new Intent(context, CuentaActivity.class);
        startActivity(i);
    }

    /**
     * Has four exits. It returns early while busy. If either flag is set and the account is not
     * online with a saved character, it shows a toast and opens the account screen. An invalid
     * character also opens the account screen. Otherwise a local account goes straight to
     * saveAndSync, and an online one has its session checked on the pool.
     */
    public final void checkAccount(boolean openAccount, boolean showErrorMsg) {
        if (busy) {
            return;
        }

        Context context = requireContext();
        String savedCharacter = context.getApplicationContext()
                .getSharedPreferences("vidarol_cuenta", Context.MODE_PRIVATE)
                .getString("personaje", "");
        boolean legacyAccount = AccountManager.isOnlineAccount(context);

        // Example: openAccount true with a local account gives a toast and the account screen,
        // even if the saved character is valid.
        if ((openAccount || showErrorMsg)
                && !(legacyAccount && !savedCharacter.isEmpty())) {
            Toast.makeText(context, StringDecoder.decode(-55274853035528L), Toast.LENGTH_LONG).show();
            openAccountScreen();
            return;
        }

        // Sends the user to the account screen without a toast if the character is empty, fails
        // the pattern, or, for a local account, has no entry in AccountManager.
        if (savedCharacter.isEmpty()
                || !savedCharacter.matches(StringDecoder.decode(-54445924347400L))
                || (!legacyAccount && AccountManager.findCharacterInfo(savedCharacter) == null)) {
            openAccountScreen();
            return;
        }

        // Local accounts skip the server check and sync straight away, with port lookup and
        // bypassCheck both false.
        if (!legacyAccount) {
            saveAndSync(savedCharacter, false, false);
            return;
        }

        // busy is set and a progress text is shown before the task is queued, so the guard above
        // already holds while the task waits for a thread.
        busy = true;
        binding.loadingText.setText(StringDecoder.decode(-55541141007880L));
        String session = AccountManager.getSessionToken(context);
        ServerCheckTask task = new ServerCheckTask(this, session, savedCharacter, context, openAccount, showErrorMsg);
        executor.execute(task);
    }

    /**
     * Verified means SecurityPolicy.loadVerifiedPolicy returned without throwing. It selects both
     * the prefix and the colour: yellow when verified, green when not.
     */
    public final void updateVersionText() {
        binding.versionLabel.setText(StringDecoder.decode(-54080852127240L));
        try {
            SecurityPolicy2 policy = SecurityPolicy2.loadPolicy(requireContext());
            boolean verified;
            try {
                SecurityPolicy.loadVerifiedPolicy(requireContext());
                verified = true;
            } catch (Exception e) {
                verified = false;
            }
            String prefix = verified
                    ? StringDecoder.decode(-54132391734792L)
                    : StringDecoder.decode(-54175341407752L);
            binding.versionText.setText(prefix + policy.policyVersion);
            binding.versionText.setTextColor(
                    requireContext().getColor(verified ? R.color.yellow : R.color.green));
        } catch (Exception e) {
            // Reached if loading SecurityPolicy2 or anything after it throws. Only the
            // verified-policy load is retried, to pick one of two fixed texts, and the text colour
            // is not set on this path.
            boolean hasVerifiedPolicy = false;
            try {
                SecurityPolicy.loadVerifiedPolicy(requireContext());
                hasVerifiedPolicy = true;
            } catch (Exception ignored) {
            }
            binding.versionText.setText(hasVerifiedPolicy
                    ? StringDecoder.decode(-54209701146120L)
                    : StringDecoder.decode(-54244060884488L));
        }
    }

    /**
     * Shows one of three label sets. The first is for a saved character that is valid for its
     * account type, the second for an online account without one, and the third for neither. The
     * online variants append the stored user name.
     */
    public final void updateAccountLabels() {
        Context context = requireContext();
        String savedCharacter = context.getApplicationContext()
                .getSharedPreferences("vidarol_cuenta", Context.MODE_PRIVATE)
                .getString("personaje", "");
        boolean legacyAccount = AccountManager.isOnlineAccount(context);

        if (!savedCharacter.isEmpty()
                && (legacyAccount || AccountManager.findCharacterInfo(savedCharacter) != null)) {
            // Underscores display as spaces, so a saved "First_Last" shows as "First Last".
            binding.characterName.setText(savedCharacter.replace('_', ' '));
            binding.accountText.setText(legacyAccount
                    ? StringDecoder.decode(-54583363300872L)
                    + context.getApplicationContext()
                    .getSharedPreferences("vidarol_cuenta", Context.MODE_PRIVATE)
                    .getString("usuario", "")
                    : StringDecoder.decode(-54617723039240L));
            binding.statusText.setText(StringDecoder.decode(legacyAccount ? -54810996567560L : -54845356305928L));
        } else if (legacyAccount) {
            binding.characterName.setText(StringDecoder.decode(-54871126109704L));
            binding.accountText.setText(StringDecoder.decode(-54952730488328L)
                    + context.getApplicationContext()
                    .getSharedPreferences("vidarol_cuenta", Context.MODE_PRIVATE)
                    .getString("usuario", ""));
            binding.statusText.setText(StringDecoder.decode(-54987090226696L));
        } else {
            binding.characterName.setText(StringDecoder.decode(-55017154997768L));
            binding.accountText.setText(StringDecoder.decode(-55077284539912L));
            binding.statusText.setText(StringDecoder.decode(-55240493297160L));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // binding is null after onDestroyView() clears it, so labels are refreshed only while a view exists.
        if (binding != null) {
            updateVersionText();
            updateAccountLabels();
        }

        // The add holds PolicyLoader's class lock. The listener is registered before request is
        // called with the same instance.
        synchronized (PolicyLoader.class) {
            PolicyLoader.listeners.add(resumeListener);
        }
        PolicyLoader.request(requireContext(), resumeListener);
    }

    /**
     * Removes the listener registered in onResume().
     */
    @Override
    public final void onPause() {
        super.onPause();
        PolicyLoader.removeListener(resumeListener);
    }

    /**
     * Drops the binding. Until onCreateView builds a new one, updateVersionText, updateAccountLabels and
     * checkAccount past its busy check would throw on binding.
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // shutdownNow tries to interrupt running server queries and discards those still queued.
        executor.shutdownNow();
    }
}
