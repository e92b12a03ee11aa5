/*
 * Turns a numeric step into one screen change on the account activity, so that a screen switch can
 * be passed around as a Runnable for buttons, links and back actions. Most steps call a single
 * show method. Two steps save the launch character, and one step builds the form for adding an
 * older character to the account.
 */
package account;

import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import app.ui.PlaceholderAction;
import es.caldetro.launcher.cuenta.CuentaActivity;

public final class AccountActionRunnable implements Runnable {
    public final int step;
    public final CuentaActivity activity;

    public AccountActionRunnable(CuentaActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public void run() {
        CuentaActivity h = activity;
        // Steps 4 to 7 repeat step 1, and step 3 repeats step 2. Any value outside 0 to 13,
        // negative values included, falls to the registration screen.
        switch (step) {
            case 0:
                h.showRegisterForm();
                break;
            case 1:
                h.showLogin(null, null);
                break;
            case 2:
                h.showAccount(null);
                break;
            case 3:
                h.showAccount(null);
                break;
            case 4:
                h.showLogin(null, null);
                break;
            case 5:
                h.showLogin(null, null);
                break;
            case 6:
                h.showLogin(null, null);
                break;
            case 7:
                h.showLogin(null, null);
                break;
            case 8:
                // Saves the character described by launchCharacter with false as the fourth
                // argument, while the play reply saves with true. A missing adminLevel counts as
                // 0, and missing strings become empty.
                h.saveCharacter(h.launchCharacter.optString("username"),
                        h.launchCharacter.optString("identityToken"),
                        h.launchCharacter.optString("expiresAt"), false, h.launchCharacter.optInt("adminLevel", 0));
                break;
            case 9:
                // The step-3 runnable given to clearContent reopens the account screen.
                h.clearContent(new AccountActionRunnable(h, 3));
                h.addBackLink("Volver", h.backAction);
                h.addKicker("Personaje antiguo");
                h.addTitle("Súmalo a tu cuenta");
                h.addParagraph("Si tienes otro personaje de antes que no aparece en tu cuenta, escribe su nombre y su contraseña. Solo los personajes que no están en otra cuenta.");
                EditText legacyName = h.addInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 24, "Nombre del personaje", "Nombre_Apellido");
                EditText legacyPass = h.addInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 64, "Su contraseña", "");
                TextView legacyMessage = h.addHiddenMessage();
                // The button starts with a placeholder action and then gets a LoginClickListener
                // in mode 0, which reads the two inputs and writes into the hidden message view.
                TextView legacyButton = h.addButton("Sumar a mi cuenta", true, new PlaceholderAction(1));
                legacyButton.setOnClickListener(new LoginClickListener(h, legacyName, legacyPass, legacyButton, legacyMessage, 0));
                break;
            case 10:
                h.saveCharacter(h.launchCharacter.optString("username"),
                        h.launchCharacter.optString("identityToken"),
                        h.launchCharacter.optString("expiresAt"), false, h.launchCharacter.optInt("adminLevel", 0));
                break;
            case 11:
                h.onSessionExpired();
                break;
            case 12:
                h.showLinkedAccount();
                break;
            case 13:
                h.showReview();
                break;
            default:
                h.showRegistration();
                break;
        }
    }
}
