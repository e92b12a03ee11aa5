/*
 * Dispatches clicks on the information page by the action code fixed at construction. Codes 0 and
 * 1 go back to the fragment (open the account screen, or check the account with force and notify
 * off). Codes 2 and 3 both start the repair flow, and 4 builds and shows a diagnostics dialog.
 * Code 5 and any other code open one of two links held in BackupUtils. The code is the only
 * per-instance state, so nothing carries over between clicks.
 */
package launcher.ui.actions;

import app.integrity.SecurityDialogs;
import app.integrity.SecurityPolicy;
import app.integrity.SecurityPolicy2;
import app.integrity.PolicyLoader;
import app.integrity.ScanReport;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.backup.BackupUtils;

import app.crash.DialogActionListener;

import es.caldetro.launcher.ui.fragment.InformationPageFragment;
import es.caldetro.launcher.utils.SignatureChecker;

import java.util.concurrent.ExecutorService;

import app.strings.StringDecoder;

public final class InfoPageClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value outside 0 to 5 takes the default branch and opens
     * the secondary link.
     */
    public final int action;
    public final InformationPageFragment fragment;

    public InfoPageClickListener(InformationPageFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (this.action) {
            case 0:
                fragment.openAccountScreen();
                break;
            case 1:
                fragment.checkAccount(false, false);
                break;
            case 2:
                SecurityDialogs.startRepair(fragment.requireActivity());
                break;
            case 3:
                SecurityDialogs.startRepair(fragment.requireActivity());
                break;
            case 4: {
                Fragment frag = fragment;
                Context context = frag.requireContext();
                // Checked on every click, so the first line of the report reflects the signature
                // of the running package at that moment.
                boolean javaOk = SignatureChecker.isJavaSignatureValid(context, context.getPackageName());
                String policyLabel;
                // A failure loading SecurityPolicy2 replaces the whole policy label with a fixed
                // text; a failure in the second loader only sets native2Ok to false and still
                // shows the policy version.
                try {
                    SecurityPolicy2 policy = SecurityPolicy2.loadPolicy(context);
                    boolean native2Ok = true;
                    try {
                        SecurityPolicy.loadVerifiedPolicy(context);
                    } catch (Exception e) {
                        native2Ok = false;
                    }

                    StringBuilder sb = new StringBuilder();
                    sb.append(native2Ok ? StringDecoder.decode(-56726551981576L) : StringDecoder.decode(-56773796621832L));
                    sb.append(policy.policyVersion);
                    policyLabel = sb.toString();
                } catch (Exception e) {
                    policyLabel = StringDecoder.decode(-56838221131272L);
                }

                ExecutorService executor = PolicyLoader.executor;
                ScanReport currentScan;
                // lastPolicy is read once under the PolicyLoader class lock. Both later checks use
                // this snapshot so they agree even if a new scan lands meanwhile.
                synchronized (PolicyLoader.class) {
                    currentScan = PolicyLoader.lastPolicy;
                }
                StringBuilder diagBuilder = new StringBuilder();
                diagBuilder.append(StringDecoder.decode(-56898350673416L));
                diagBuilder.append(StringDecoder.decode(javaOk ? -56975660084744L : -57022904725000L));
                diagBuilder.append(StringDecoder.decode(-57083034267144L));
                diagBuilder.append(policyLabel);
                diagBuilder.append(StringDecoder.decode(-57190408449544L));
                // Three outcomes from the one snapshot: no scan recorded yet, a scan with blocking
                // findings, or a scan without them.
                diagBuilder.append(StringDecoder.decode(currentScan == null ? -57293487664648L
                        : currentScan.hasBlocking() ? -57336437337608L : -57396566879752L));
                diagBuilder.append(StringDecoder.decode(-57456696421896L));
                diagBuilder.append(81);
                diagBuilder.append(StringDecoder.decode(-57508236029448L));
                diagBuilder.append(StringDecoder.decode(-57525415898632L));
                // Details and the scan id are added only for a blocking scan, so a clean or absent
                // scan yields the shorter report.
                if (currentScan != null && currentScan.hasBlocking()) {
                    diagBuilder.append(StringDecoder.decode(-57551185702408L));
                    diagBuilder.append(SecurityDialogs.describe(currentScan));
                    diagBuilder.append(StringDecoder.decode(-57564070604296L));
                    diagBuilder.append(currentScan.id);
                }
                StringBuilder message = diagBuilder.append(StringDecoder.decode(-57611315244552L));

                AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                String title = StringDecoder.decode(-58049401908744L);
                dialog.setTitle(title);
                dialog.setMessage(message);
                // The positive button hands control to DialogActionListener with code 2 and this
                // fragment; the negative button passes no listener, so it only dismisses the
                // dialog.
                dialog.setPositiveButton(StringDecoder.decode(-58092351581704L), new DialogActionListener(2, frag));
                dialog.setNegativeButton(StringDecoder.decode(-58126711320072L), null);
                dialog.show();
                break;
            }
            case 5: {
                Fragment frag = fragment;
                // The target URI is read from BackupUtils on each click, so a changed
                // primaryLinkUrl takes effect on the next tap.
                Intent intent = new Intent(StringDecoder.decode(-59913417715208L), Uri.parse(BackupUtils.primaryLinkUrl));
                frag.startActivity(intent);
                break;
            }
            default: {
                Fragment frag = fragment;
                Intent intent = new Intent(StringDecoder.decode(-59797453598216L), Uri.parse(BackupUtils.secondaryLinkUrl));
                frag.startActivity(intent);
                break;
            }
        }
    }
}
