/*
 * Builds each page in code into one scrolling column. Each page method starts from clearContent,
 * which empties the column and sets the back action, then appends rows through the add helpers
 * with dp margins. Requests to the account service go through requestServer, which locks the
 * button and queues the call on the single worker thread; replies reach callbacks and handlers
 * that are given this activity. State that pages and those listeners share lives in public fields:
 * quiz answers, form values and account data. AccountSession's static token, name and expiry are
 * touched only under a lock on AccountSession.class.
 */
package es.caldetro.launcher.cuenta;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import account.AccountActionRunnable;
import account.AccountApi;
import account.AccountClickListener;
import account.AccountManager;
import account.AccountResponseHandler;
import account.AccountRunnable;
import account.AccountSession;
import account.ApiRequestRunnable;
import account.ButtonStateUpdater;
import account.JsonCallback;
import account.ListenerRegistry;
import account.LoginClickListener;
import account.RecoveryClickListener;
import account.ResponseCallback;
import account.RunnableClickListener;
import account.RunnableTextWatcher;
import account.SaveClickListener;
import account.StepRunnable;
import account.UsernameWatcher;

import app.notification.DispatchTask;
import app.ui.PlaceholderAction;

import com.google.android.material.button.MaterialButton;

import es.caldetro.launcher.R;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account screen. Its pages are built in code into {@link #content}: sign-in, the registration
 * quiz and its result, the registration form with the name check, the e-mail code, password
 * recovery, moving an old character into a new account, and the account with its characters, where
 * "jugar" saves the chosen character for the launcher (prefs "vidarol_cuenta": personaje,
 * admin_&lt;personaje&gt;). Requests run on {@link #worker}; replies come back on {@link #mainHandler}.
 */
public final class CuentaActivity extends AppCompatActivity {
    // 3 to 20 lower-case letters, digits and dots, with at least one letter.
    public static final Pattern USERNAME_PATTERN = Pattern.compile("^(?=.*[a-z])[a-z0-9.]{3,20}$");
    /**
     * The platform's standard e-mail address pattern.
     */
    public static final Pattern EMAIL_PATTERN = Patterns.EMAIL_ADDRESS;

    /**
     * Bound to the main looper, so work posted here can touch views safely after a request
     * finishes on the worker.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so requests run one at a time in the order they were sent; onDestroy shuts
     * it down.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    // Quiz answers by question id, sent as "respuestas".
    public final HashMap<String, Object> cache = new HashMap<>();
    // Counts the edits of the user name field, so only the latest availability check is shown.
    public int pageIndex;
    /**
     * The vertical column inside the scroll view that every page is rebuilt into.
     */
    public LinearLayout content;
    /**
     * Set only by clearContent. Pages also pass it to their back link, so the link and the back
     * press run the same action.
     */
    public Runnable backAction;

    /**
     * The account reply data. While it is null, showAccount fetches it first; onSessionExpired
     * resets it to null.
     */
    public JSONObject account;
    /**
     * Starts empty, so the review page shows its default title and counts until quiz data is
     * stored here.
     */
    public JSONObject quiz = new JSONObject();
    /**
     * The held character found by showAccount, with its stored adminLevel added; null when there
     * is none.
     */
    public JSONObject launchCharacter;
    /**
     * showLinkedAccount reads its "personaje" name for the page text.
     */
    public JSONObject pendingCharacter = new JSONObject();
    /**
     * Form values shared with the listeners; sendRegistrationCode and updateCode read these
     * fields, not the form views.
     */
    public String username = "";
    public String email = "";
    public String savedPassword = "";
    /**
     * Put into the referral field when the registration form is built.
     */
    public String referralCode = "";
    public String passcode = "";
    // The "publicidad" choice of the registration and account-update forms.
    public boolean busy;
    // The id of the pending account update, sent back with its code.
    public String message = "";

    // The question on screen and its options, saved into cache when the page changes.
    private String questionId;
    /**
     * The radio group of the question on screen. Because clearContent nulls it, saveAnswer can
     * only save from a question page built after the last clear.
     */
    private RadioGroup answerGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole page scrolls as one; clearContent reaches this view through
        // content.getParent() to scroll back to the top.
        ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(24), dp(24), dp(24), dp(32));
        scroll.addView(content, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        // Registered with this activity as its owner, so the callback follows the activity's
        // lifecycle.
        getOnBackPressedDispatcher().addCallback(this, new ListenerRegistry(this));
        // An empty stored token opens sign-in. Any other token goes to the account page, which
        // fetches the account data first because account is still null.
        if (AccountSession.getToken(this).isEmpty()) showLogin(null, null);
        else showAccount(null);
    }

    @Override
    protected void onDestroy() {
        // Queued requests still run, but the executor refuses any new one after this.
        worker.shutdown();
        super.onDestroy();
    }

    // ---- helpers used by the pages and their listeners ----

    public static boolean isSuccess(JSONObject response) {
        // A null reply, or one without a true "success" flag, counts as failure.
        return response != null && response.optBoolean("success", false);
    }

    /** A JSON object from alternating keys and values; a null value leaves its key out. */
    public static JSONObject buildJson(Object... pairs) {
        JSONObject object = new JSONObject();
        // Arguments are read two at a time, and a trailing key with no value is skipped: five
        // arguments give two pairs.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            try {
                // JSONObject.put with a null value removes the key. A key that is not a String
                // throws ClassCastException, which the catch swallows along with put's own errors.
                object.put((String) pairs[i], pairs[i + 1]);
            } catch (Exception ignored) {
            }
        }
        return object;
    }

    /** 6 to 30 characters, the same twice, and not the user's own name. */
    public static boolean isValidPassword(String password, String repeat, String user) {
        // Length is counted in UTF-16 chars. The name check ignores case and the name's outer
        // spaces, so "Mateo777" is refused for the user " mateo777 ".
        return password.length() >= 6 && password.length() <= 30 && password.equals(repeat)
                && (user == null || !password.equalsIgnoreCase(user.trim()));
    }

    public static void showError(TextView view, String text) {
        // A null view is skipped, so callers can pass an optional status line.
        if (view == null) return;
        view.setText(text);
        view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.destructive));
        view.setVisibility(View.VISIBLE);
    }

    public static void showStatus(TextView view, String text) {
        if (view == null) return;
        view.setText(text);
        view.setTextColor(ContextCompat.getColor(view.getContext(), R.color.muted_foreground));
        view.setVisibility(View.VISIBLE);
    }

    public static void setEnabledAlpha(TextView view, boolean enabled) {
        // Half alpha marks the locked state; requestServer locks its button this way before every
        // request.
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : 0.5f);
    }

    public final int color(int id) {
        return ContextCompat.getColor(this, id);
    }

    public final int dp(int value) {
        // Rounds dp times screen density, e.g. 24 dp at density 2.75 gives 66 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Sends a request to the account service off the main thread. The button stays locked and the
     * message hidden until the reply reaches the callback.
     */
    public final void requestServer(String endpoint, JSONObject data, TextView button, TextView status, JsonCallback callback) {
        // Button and status may be null: the quiz fetch and the account fetch pass no button.
        if (button != null) setEnabledAlpha(button, false);
        if (status != null) status.setVisibility(View.GONE);
        // The button goes along with the request because nothing here unlocks it again; that is
        // left to the request and reply path.
        worker.execute(new ApiRequestRunnable(this, endpoint, data, button, callback));
    }

    /** Empties the page; back then runs the given action, or closes the screen when it is null. */
    public final void clearContent(Runnable back) {
        // Each page builder owns the whole column, so anything left from the last page is dropped
        // here.
        content.removeAllViews();
        backAction = back;
        // Nulled so that a later saveAnswer cannot read the radio group of a page that is no
        // longer shown.
        answerGroup = null;
        ((View) content.getParent()).scrollTo(0, 0);
    }

    public final TextView addText(String text, int sizeSp, int colorId, int marginTopDp) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        view.setTextColor(color(colorId));
        // Every view goes through addRow, so it fills the column's width and gets its top margin
        // in dp.
        addRow(view, marginTopDp);
        return view;
    }

    public final TextView addKicker(String text) {
        // toUpperCase uses the device's default locale.
        TextView view = addText(text.toUpperCase(), 12, R.color.primary, 16);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    public final TextView addTitle(String text) {
        TextView view = addText(text, 22, R.color.foreground, 4);
        view.setTypeface(Typeface.DEFAULT_BOLD);
        return view;
    }

    public final TextView addParagraph(String text) {
        return addText(text, 14, R.color.muted_foreground, 8);
    }

    public final TextView addLink(String text, Runnable action) {
        TextView view = addText(text, 14, R.color.primary, 12);
        // Vertical padding makes the tap area taller without moving the text sideways.
        view.setPadding(0, dp(6), 0, dp(6));
        view.setOnClickListener(new RunnableClickListener(action, 1));
        return view;
    }

    public final TextView addBackLink(String text, Runnable action) {
        // The back link comes first on its page, so the 12 dp top margin that addLink gave it is
        // removed.
        TextView view = addLink("← " + text, action);
        ((LinearLayout.LayoutParams) view.getLayoutParams()).topMargin = 0;
        return view;
    }

    /** A labelled single-line field. */
    public final EditText addInput(int inputType, int maxLength, String label, String hint) {
        // The label is its own text row 12 dp above; the field follows 2 dp below it.
        addText(label, 13, R.color.foreground, 12);
        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setInputType(inputType);
        // Caps both typed and pasted text. The user name's cap of 20 matches the upper bound of
        // USERNAME_PATTERN.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        input.setHint(hint);
        addRow(input, 2);
        return input;
    }

    /** An error line that stays hidden until showError fills it. */
    public final TextView addHiddenMessage() {
        TextView view = addText("", 13, R.color.destructive, 10);
        view.setVisibility(View.GONE);
        return view;
    }

    public final TextView addButton(String text, boolean primary, Runnable action) {
        // Secondary buttons use the outlined Material style through the three-argument
        // constructor.
        MaterialButton button = primary ? new MaterialButton(this)
                : new MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
        button.setText(text);
        // Keeps the text's own case instead of the style's capitals.
        button.setAllCaps(false);
        // Pages that need the button itself pass a placeholder action here and replace this
        // listener right after.
        button.setOnClickListener(new RunnableClickListener(action, 0));
        addRow(button, 12);
        return button;
    }

    public final void showLoading(String text) {
        // Appended after whatever the page already holds, so callers clear the page first.
        addRow(new ProgressBar(this), 32);
        addParagraph(text).setGravity(Gravity.CENTER_HORIZONTAL);
    }

    private CheckBox addCheckBox(String text) {
        CheckBox box = new CheckBox(this);
        box.setText(text);
        box.setTextColor(color(R.color.foreground));
        addRow(box, 8);
        return box;
    }

    private void addRow(View view, int marginTopDp) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(marginTopDp);
        content.addView(view, params);
    }

    // ---- pages ----

    /** Sign-in with a user, e-mail or character; notice is shown above the form when given. */
    public final void showLogin(String user, String notice) {
        // No back action, unlike every other page built here.
        clearContent(null);
        addKicker("Cuenta");
        addTitle("Entra a tu cuenta");
        if (notice != null) addText(notice, 14, R.color.foreground, 8);
        EditText userField = addInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 100, "Usuario, correo o personaje", "mateo777");
        EditText passwordField = addInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 64, "Contraseña", "");
        TextView messageView = addHiddenMessage();
        TextView button = addButton("Entrar", true, new PlaceholderAction(1));
        // Replaces the placeholder listener. It gets both fields, the button and the message line,
        // so it can read the values and report a failure.
        button.setOnClickListener(new LoginClickListener(this, userField, passwordField, button, messageView, 1));
        // One updater serves both fields' watchers, so a change in either re-checks the button.
        AccountRunnable updater = new AccountRunnable(button, userField, passwordField);
        userField.addTextChangedListener(new RunnableTextWatcher(updater, 1));
        passwordField.addTextChangedListener(new RunnableTextWatcher(updater, 1));
        // The watchers are already attached, so filling the field here runs them.
        if (user != null) userField.setText(user);
        // Runs again so the button state matches the fields even when no name was given.
        updater.run();
        addLink("¿Olvidaste tu contraseña?", new app.dispatch.DispatchTask(this, 3, userField));
        addLink("Crear una cuenta", new AccountActionRunnable(this, 14));
    }

    /** Recovery: the user, e-mail or character to send the code for. */
    public final void showRecovery(String user) {
        // The back link on the next line reuses this same runnable, read back from backAction.
        clearContent(new AccountActionRunnable(this, 4));
        addBackLink("Volver", backAction);
        addKicker("Recuperar");
        addTitle("¿Olvidaste tu contraseña?");
        addParagraph("Escribe tu usuario, tu correo o tu personaje. Te enviaremos un código al correo de tu cuenta.");
        EditText userField = addInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 100, "Usuario, correo o personaje", "mateo777");
        if (user != null) userField.setText(user);
        TextView messageView = addHiddenMessage();
        TextView button = addButton("Enviarme un código", true, new PlaceholderAction(1));
        button.setOnClickListener(new AccountClickListener(this, userField, messageView, button, 1));
    }

    /** The start of registration: a new quiz is fetched (ResponseCallback mode 3). */
    public final void showRegistration() {
        clearContent(new AccountActionRunnable(this, 1));
        addBackLink("Volver", backAction);
        addKicker("Registro");
        addTitle("Crea tu cuenta");
        addParagraph("Antes de crear tu cuenta responde un test corto sobre las normas del servidor.");
        showLoading("Preparando el test…");
        TextView messageView = addHiddenMessage();
        // No button is passed, so only the message line is hidden while the request runs; the
        // device id goes as "equipo".
        requestServer("registro/preguntas", buildJson("equipo", AccountApi.deviceId(this)), null, messageView,
                new ResponseCallback(this, messageView, null, 3));
    }

    /** The quiz before its first question: what it asks and how many answers must be right. */
    public final void showReview() {
        clearContent(new AccountActionRunnable(this, 5));
        addBackLink("Volver", backAction);
        addKicker("Test");
        // Falls back to "Normas del servidor" when the quiz has no title.
        addTitle(quiz.optString("titulo", "Normas del servidor"));
        String text = quiz.optString("texto");
        if (!text.isEmpty()) addParagraph(text);
        JSONArray questions = quiz.optJSONArray("preguntas");
        // A missing question list counts as 0 and a missing minimo as 5, so eight questions with
        // no minimo read "Son 8 preguntas y necesitas 5 correctas."
        addParagraph("Son " + (questions == null ? 0 : questions.length()) + " preguntas y necesitas "
                + quiz.optInt("minimo", 5) + " correctas.");
        addButton("Empezar", true, new StepRunnable(this, -1, 1));
    }

    /** Question page of the quiz; past the last question, the page that sends the answers. */
    public final void showPage(int page) {
        // Runs before the page is cleared, so the choice on the current question reaches cache
        // whichever way the user moves.
        saveAnswer();
        // Any negative page leads back to the review page.
        if (page < 0) {
            showReview();
            return;
        }
        JSONArray questions = quiz.optJSONArray("preguntas");
        int count = questions == null ? 0 : questions.length();
        // Past the last question the send page is built, e.g. page 8 of 8. With no questions at
        // all, page 0 is already this page.
        if (page >= count) {
            clearContent(new StepRunnable(this, page, 2));
            addBackLink("Volver", backAction);
            addKicker("Test");
            addTitle("¿Enviamos tus respuestas?");
            // cache holds one entry for each answered question id, so skipped questions lower the
            // first number, e.g. 6 de 8.
            addParagraph("Respondiste " + cache.size() + " de " + count + " preguntas.");
            TextView messageView = addHiddenMessage();
            // Type 4 reads the button from this array when it runs.
            TextView[] button = new TextView[1];
            button[0] = addButton("Enviar respuestas", true, new DispatchTask(this, button, messageView, 4));
            return;
        }
        // Here count is above zero and page is below it, so questions is not null.
        JSONObject question = questions.optJSONObject(page);
        // An entry that is not an object shows as an empty question with no options.
        if (question == null) question = new JSONObject();
        clearContent(new StepRunnable(this, page, 0));
        addBackLink("Volver", backAction);
        addKicker("Pregunta " + (page + 1) + " de " + count);
        addTitle(question.optString("pregunta"));
        // Kept for saveAnswer, which keys cache by this id.
        questionId = question.optString("id");
        RadioGroup group = new RadioGroup(this);
        JSONArray options = question.optJSONArray("opciones");
        // A saved answer is checked again when the user comes back to this question.
        Object chosen = cache.get(questionId);
        for (int i = 0; options != null && i < options.length(); i++) {
            JSONObject option = options.optJSONObject(i);
            // Entries that are not objects get no radio button.
            if (option == null) continue;
            RadioButton radio = new RadioButton(this);
            // RadioGroup.check and getCheckedRadioButtonId work by view id, so each radio needs
            // its own.
            radio.setId(View.generateViewId());
            radio.setText(option.optString("texto"));
            radio.setTextColor(color(R.color.foreground));
            // saveAnswer stores this tag, the option's own id, in cache.
            radio.setTag(option.opt("id"));
            group.addView(radio);
            // The tag and option.opt("id") come from the same JSON field, so equals matches them
            // by both type and value.
            if (chosen != null && chosen.equals(option.opt("id"))) group.check(radio.getId());
        }
        addRow(group, 12);
        answerGroup = group;
        // The last question, where page + 1 equals count, shows "Terminar" instead of "Siguiente".
        addButton(page + 1 < count ? "Siguiente" : "Terminar", true, new StepRunnable(this, page, 1));
        addLink("Anterior", new StepRunnable(this, page, 2));
    }

    private void saveAnswer() {
        RadioGroup group = answerGroup;
        // Nothing to save when the page shown is not a question.
        if (group == null) return;
        int checked = group.getCheckedRadioButtonId();
        // An unchecked group leaves any earlier answer in cache as it was.
        if (checked != View.NO_ID) cache.put(questionId, group.findViewById(checked).getTag());
    }

    /** The registration form, after a passed quiz. The notice of a refused form goes at index 3. */
    public final void showRegisterForm() {
        clearContent(new AccountActionRunnable(this, 5));
        addBackLink("Volver", backAction);
        addKicker("Registro");
        addTitle("Tus datos");
        addParagraph("Con tu usuario entras al launcher y a todos tus personajes.");
        FormFields form = addAccountForm(true);
        // Replaces the form's placeholder listener. It gets the referral field, which only this
        // form has.
        form.button.setOnClickListener(new RecoveryClickListener(this, form.button, form.user, form.password, form.email,
                form.referral, form.publicity, form.message));
        ButtonStateUpdater updater = new ButtonStateUpdater(this, form.button, form.userStatus, form.password, form.repeat,
                form.user, form.email, form.terms, 0);
        // No extras here; the account-update form passes its legacy id instead.
        watchForm(form, updater, null);
        // The referral field is only filled, not watched, so it does not affect the button state.
        form.referral.setText(referralCode);
    }

    /** Moving an old character (pendingCharacter) into a new account. */
    public final void showLinkedAccount() {
        clearContent(new AccountActionRunnable(this, 6));
        addBackLink("Volver", backAction);
        addKicker("Personaje antiguo");
        addTitle("Actualiza tu cuenta");
        // Underscores in the character name are shown as spaces.
        addParagraph("Ahora entras con un usuario y tienes todos tus personajes juntos. Elige tu usuario para "
                + pendingCharacter.optString("personaje").replace('_', ' ') + ".");
        // Without the referral field, form.referral stays null.
        FormFields form = addAccountForm(false);
        form.button.setOnClickListener(new SaveClickListener(this, form.button, form.user, form.password, form.email,
                form.publicity, form.message));
        ButtonStateUpdater updater = new ButtonStateUpdater(this, form.button, form.userStatus, form.password, form.repeat,
                form.user, form.email, form.terms, 1);
        String legacyId;
        // Read under the class lock, the same lock that every access to AccountSession's static
        // fields in this class takes.
        synchronized (AccountSession.class) {
            legacyId = AccountSession.legacyToken;
        }
        // The legacy id goes with the name check as "legado".
        watchForm(form, updater, buildJson("legado", legacyId));
    }

    private FormFields addAccountForm(boolean withReferral) {
        FormFields form = new FormFields();
        // Cap of 20, the upper bound of USERNAME_PATTERN.
        form.user = addInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS, 20, "Usuario", "mateo777");
        form.userStatus = addText("De 3 a 20: letras minúsculas, números y puntos. Ejemplo: mateo777", 12, R.color.muted_foreground, 4);
        // Cap of 30, the upper limit in isValidPassword.
        form.password = addInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 30, "Contraseña", "De 6 a 30 caracteres");
        form.repeat = addInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, 30, "Repite la contraseña", "");
        form.email = addInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 100, "Correo", "tu@correo.com");
        if (withReferral) {
            form.referral = addInput(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, 20, "Código de referido (opcional)", "");
        }
        form.terms = addCheckBox("Acepto las normas del servidor y los términos");
        form.publicity = addCheckBox("Quiero recibir novedades por correo");
        form.message = addHiddenMessage();
        // The caller replaces this placeholder with the listener that submits the form.
        form.button = addButton("Enviarme el código", true, new PlaceholderAction(1));
        return form;
    }

    /** Re-checks the button on every change and checks the user name with the service. */
    private void watchForm(FormFields form, ButtonStateUpdater updater, JSONObject extras) {
        // Only the name field gets its own watcher, which also takes the status line and the
        // "registro/disponible" endpoint; the other fields just re-run the updater.
        form.user.addTextChangedListener(new UsernameWatcher(this, form.user, form.userStatus, updater, extras, "registro/disponible"));
        form.password.addTextChangedListener(new RunnableTextWatcher(updater, 0));
        form.repeat.addTextChangedListener(new RunnableTextWatcher(updater, 0));
        form.email.addTextChangedListener(new RunnableTextWatcher(updater, 0));
        // Ticking the terms box re-checks the button, as typing does.
        form.terms.setOnClickListener(new RunnableClickListener(updater, 1));
        // The prefills come from the shared fields after the watchers are attached, so the
        // watchers run on the filled values.
        form.publicity.setChecked(busy);
        form.email.setText(email);
        form.user.setText(username);
        // A last run sets the button for the form as prefilled, before any input.
        updater.run();
    }

    /** Sends the registration data; the code goes to the e-mail (AccountResponseHandler kind 0). */
    public final void sendRegistrationCode(TextView button, TextView status) {
        // All values come from the shared fields, so they must be stored before this call; busy is
        // sent as "publicidad".
        JSONObject data = buildJson("pase", passcode, "usuario", username, "correo", email, "referido", referralCode,
                "publicidad", busy, "equipo", AccountApi.deviceId(this));
        // Kind 0 of AccountResponseHandler handles the reply, with the status line for messages.
        requestServer("registro/codigo", data, button, status, new AccountResponseHandler(this, status, 0));
    }

    /** Sends the account-update data of an old character; the code goes to the e-mail (kind 5). */
    public final void updateCode(TextView button, TextView status) {
        String legacyId;
        synchronized (AccountSession.class) {
            legacyId = AccountSession.legacyToken;
        }
        // Unlike registration, this sends no "pase" and no referral.
        JSONObject data = buildJson("legado", legacyId, "usuario", username, "correo", email,
                "publicidad", busy, "equipo", AccountApi.deviceId(this));
        requestServer("actualizar/codigo", data, button, status, new AccountResponseHandler(this, status, 5));
    }

    /** The account and its characters; without the account data it is fetched first (kind 3). */
    public final void showAccount(String notice) {
        String sessionToken = AccountSession.getToken(this);
        // With no token there is no account to show, so sign-in opens with the same notice.
        if (sessionToken.isEmpty()) {
            showLogin(null, notice);
            return;
        }
        // When the account has not been fetched yet, or was reset by onSessionExpired, it is
        // fetched first and only a sign-out link is offered while it loads.
        if (account == null) {
            clearContent(null);
            showLoading("Cargando tu cuenta…");
            TextView status = addHiddenMessage();
            addLink("Cerrar sesión", new AccountActionRunnable(this, 11));
            requestServer("cuenta", buildJson("token", sessionToken, "equipo", AccountApi.deviceId(this)), null, status,
                    new AccountResponseHandler(this, status, 3));
            return;
        }
        clearContent(null);
        addKicker("Tu cuenta");
        // Falls back to the user name kept in prefs when the reply has none.
        addTitle(account.optString("usuario", AccountSession.prefs(this).getString("usuario", "")));
        if (notice != null) addText(notice, 14, R.color.green, 8);
        TextView status = addHiddenMessage();
        // A character whose identity token is still held can be played without asking again.
        String current;
        synchronized (AccountSession.class) {
            current = AccountSession.name;
        }
        // A null result hides the quick-play button below.
        launchCharacter = AccountManager.findCharacterInfo(current);
        if (launchCharacter != null) {
            try {
                // The stored admin level, under the key "admin_" plus the character name and 0
                // when unset, travels inside launchCharacter.
                launchCharacter.put("adminLevel", AccountSession.prefs(this).getInt("admin_".concat(current), 0));
            } catch (Exception ignored) {
            }
            // Underscores in the name are shown as spaces, as on the other character buttons.
            addButton("Jugar con " + current.replace('_', ' '), true, new AccountActionRunnable(this, 8));
        }
        JSONArray characters = account.optJSONArray("personajes");
        addParagraph(characters == null || characters.length() == 0
                ? "Todavía no tienes personajes en tu cuenta."
                : "Elige con qué personaje quieres jugar.");
        for (int i = 0; characters != null && i < characters.length(); i++) {
            JSONObject item = characters.optJSONObject(i);
            // A list entry may be an object with "nombre" or a plain string; both give a name.
            String name = item != null ? item.optString("nombre") : characters.optString(i);
            // An entry with no name, such as an object without "nombre", gets no button.
            if (name.isEmpty()) continue;
            TextView row = addButton(name.replace('_', ' '), false, new PlaceholderAction(1));
            // Replaces the placeholder. The listener gets the raw name with its underscores, not
            // the shown text.
            row.setOnClickListener(new AccountClickListener(this, name, row, status, 3));
        }
        addLink("Sumar un personaje antiguo", new AccountActionRunnable(this, 9));
        addLink("Cerrar sesión", new AccountActionRunnable(this, 11));
    }

    /**
     * Keeps the chosen character for the launcher and closes the screen. A new identity token from
     * "jugar" (fromServer) is also held for the game launch.
     */
    public final void saveCharacter(String name, String identityToken, String expiresAt, boolean fromServer, int adminLevel) {
        // Only a reply from "jugar" brings a new token; otherwise the held token, name and expiry
        // stay as they are.
        if (fromServer) {
            long expiry = AccountApi.parseIsoDate(expiresAt);
            // All three fields change under one lock, so a reader that also locks never sees the
            // new token with the old name.
            synchronized (AccountSession.class) {
                AccountSession.token = identityToken;
                AccountSession.name = name;
                AccountSession.expiresAt = expiry;
            }
        }
        AccountSession.updateAccess(adminLevel, this, name);
        // apply writes in the background, so finishing right after does not wait for the disk.
        AccountSession.prefs(this).edit().putString("personaje", name).apply();
        // Tells the calling screen that a character was chosen.
        setResult(RESULT_OK);
        finish();
    }

    /** Signs out (also when the service says the session expired) and goes back to sign-in. */
    public final void onSessionExpired() {
        AccountSession.clear(this);
        // Cleared so that the next showAccount fetches again instead of showing the old account.
        account = null;
        // Cleared so that no quick-play character from the ended session is left behind.
        launchCharacter = null;
        showLogin(null, "Tu sesión se cerró. Vuelve a entrar con tu usuario y tu contraseña.");
    }

    /** The fields of the registration and account-update forms. */
    private static final class FormFields {
        EditText user;
        TextView userStatus;
        EditText password;
        EditText repeat;
        EditText email;
        /**
         * Null on the account-update form, which has no referral field.
         */
        EditText referral;
        CheckBox terms;
        CheckBox publicity;
        TextView message;
        TextView button;
    }
}
