/*
 * Drives the account activity under Robolectric through sign-in, playing a character, the
 * registration quiz and form, password recovery, moving and adding old characters, going back,
 * signing out and failed replies. open() builds the activity and swaps its worker for an executor
 * that only collects submitted tasks into held, optionally seeding a saved session and an account
 * object, and then runs setup. Each test takes requests off held in the order the screen submitted
 * them with sent(), checks the endpoint and JSON body, and feeds a reply through answer(), which
 * drains the main looper so the screen has redrawn before the next lookup. The stored session, the
 * AccountSession statics and the device id cache are reset before and after every test.
 */
package es.caldetro.launcher.cuenta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import account.AccountApi;
import account.AccountResponseHandler;
import account.AccountSession;
import account.ApiRequestRunnable;
import account.SessionManager;

import app.callbacks.ResponseDelivery;
import app.notification.DispatchTask;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The account screen (J12). The account service's host is fixed (.example), so the screen's worker
 * is swapped for one that only holds what it is given: each request is checked as the screen built
 * it and answered as ApiRequestRunnable answers it (a ResponseDelivery on the main handler).
 */
@RunWith(RobolectricTestRunner.class)
public class CuentaActivityTest {
    // SHA-256 of "nexo-equipo-android-v1|0123456789abcdef": the "equipo" of this device.
    private static final String EQUIPO = "91207d9234c1b19bb605f04b8eb40c3363484106d3811a4fc7262ba46b38051c";
    private final List<Runnable> held = new ArrayList<>();
    private ActivityController<CuentaActivity> controller;
    private CuentaActivity act;

    /**
     * Fixes ANDROID_ID so that the "equipo" in each request body equals EQUIPO, and drops the
     * cached device id so it is worked out again from that value instead of being reused from an
     * earlier test.
     */
    @Before
    public void device() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        AccountApi.deviceIdCache = null;
        AccountSession.clear(context);
    }

    @After
    public void close() {
        // The controller is null when no activity was built, or when the sign-out test already
        // destroyed its own, so destroy runs at most once per activity.
        if (controller != null) controller.pause().stop().destroy();
        AccountApi.deviceIdCache = null;
        AccountSession.clear(RuntimeEnvironment.getApplication());
    }

    /**
     * A non-null token is saved with user "mateo" before the activity exists, so the screen starts
     * signed in. The worker is replaced between buildActivity and setup, so nothing submitted
     * during creation runs on a real thread.
     */
    private void open(String token, String account) throws Exception {
        if (token != null) AccountSession.save(RuntimeEnvironment.getApplication(), token, "mateo");
        controller = Robolectric.buildActivity(CuentaActivity.class);
        act = controller.get();
        Field worker = CuentaActivity.class.getField("worker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(act)).shutdown();
        // shutdownNow hands back held itself, and isShutdown stays false so the screen keeps
        // submitting to it.
        worker.set(act, new AbstractExecutorService() {
            public void execute(Runnable task) { held.add(task); }
            public void shutdown() { }
            public List<Runnable> shutdownNow() { return held; }
            public boolean isShutdown() { return false; }
            public boolean isTerminated() { return false; }
            public boolean awaitTermination(long time, TimeUnit unit) { return true; }
        });
        // Tests that preset an account take no "cuenta" request before their own, so the screen
        // draws this object instead of fetching it.
        if (account != null) act.account = new JSONObject(account);
        controller.setup();
    }

    /**
     * Casts the oldest task, so a DispatchTask at the front fails here with a ClassCastException
     * rather than with a path mismatch.
     */
    private ApiRequestRunnable sent(String endpoint) {
        assertFalse("nothing sent to " + endpoint, held.isEmpty());
        ApiRequestRunnable request = (ApiRequestRunnable) held.remove(0);
        assertEquals(endpoint, request.path);
        return request;
    }

    private void answer(ApiRequestRunnable request, String reply) throws Exception {
        // Delivers the reply the way ApiRequestRunnable does, with the request's own anchor and
        // callback. The replies use unquoted keys and single quotes, which org.json's lenient
        // parser accepts. Idling runs the callback and every redraw it posts before returning.
        act.mainHandler.post(new ResponseDelivery(act, request.anchor, request.callback, new JSONObject(reply), 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Matches the whole text exactly and fails the test when nothing matches; the first match in
     * depth-first order wins.
     */
    private TextView find(String text) {
        TextView view = search(act.content, text);
        assertNotNull("not on screen: " + text, view);
        return view;
    }

    /**
     * Returns null instead of failing, so tests can also assert that a text is absent.
     */
    private static TextView search(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof TextView && ((TextView) child).getText().toString().equals(text)) return (TextView) child;
            TextView found = child instanceof ViewGroup ? search((ViewGroup) child, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Only direct children of act.content count, in layout order, so the indexes the tests use
     * follow the order the current page adds its fields.
     */
    private List<EditText> inputs() {
        List<EditText> fields = new ArrayList<>();
        for (int i = 0; i < act.content.getChildCount(); i++) {
            if (act.content.getChildAt(i) instanceof EditText) fields.add((EditText) act.content.getChildAt(i));
        }
        return fields;
    }

    /**
     * Relies on the form layout: field 0 is the name, which checkName sets, 1 and 2 take the
     * password twice, and 3 the e-mail. Only boxes labelled "Acepto…" are clicked, which is why
     * "publicidad" stays false in the bodies.
     */
    private void fillForm(String password, String email) {
        List<EditText> fields = inputs();
        fields.get(1).setText(password);
        fields.get(2).setText(password);
        fields.get(3).setText(email);
        for (int i = 0; i < act.content.getChildCount(); i++) {
            View child = act.content.getChildAt(i);
            if (child instanceof CheckBox && ((CheckBox) child).getText().toString().startsWith("Acepto")) child.performClick();
        }
    }

    /**
     * extras is spliced in before the closing brace, for example ",\"legado\":\"lg\"" with name
     * "juan" gives {"usuario":"juan","legado":"lg"}.
     */
    private void checkName(String name, String extras) throws Exception {
        inputs().get(0).setText(name);
        // The availability check goes out only after the main looper's clock is moved on by 450
        // ms; typing alone submits nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        ApiRequestRunnable check = sent("registro/disponible");
        assertEquals("{\"usuario\":\"" + name + "\"" + extras + "}", check.body.toString());
        answer(check, "{success:true,data:{disponible:true}}");
        find("Disponible");
    }

    /**
     * The screen's session store, read directly to confirm what was persisted.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("vidarol_cuenta", Context.MODE_PRIVATE);
    }

    @Test
    public void loginSendsTheCredentialsAndShowsTheAccount() throws Exception {
        open(null, null);
        TextView button = find("Entrar");
        // Disabled until both the name and the password have text.
        assertFalse(button.isEnabled());
        inputs().get(0).setText(" mateo ");
        inputs().get(1).setText("secreto1");
        assertTrue(button.isEnabled());
        button.performClick();
        ApiRequestRunnable login = sent("login");
        // The name is trimmed (" mateo " becomes "mateo") and the device hash is added to the
        // body.
        assertEquals("{\"username\":\"mateo\",\"password\":\"secreto1\",\"cuentas\":true,\"equipo\":\"" + EQUIPO + "\"}",
                login.body.toString());
        answer(login, "{success:true,data:{cuenta:{token:'tk',usuario:'mateo',personajes:[{nombre:'Juan_Perez'}]}}}");
        assertEquals("tk", prefs().getString("sesion", ""));
        assertEquals("mateo", prefs().getString("usuario", ""));
        // The token is kept in the preferences but removed from the account object held in memory.
        assertFalse(act.account.has("token"));
        find("mateo");
        // Character names are shown with the underscore replaced by a space.
        find("Juan Perez");
    }

    @Test
    public void jugarSavesTheCharacterThatTheLauncherReadsBack() throws Exception {
        open("tk", null);
        ApiRequestRunnable cuenta = sent("cuenta");
        assertEquals("tk", cuenta.body.getString("token"));
        // A character may come as a plain string or as an object with "nombre"; both are listed.
        answer(cuenta, "{success:true,data:{usuario:'mateo',personajes:['Juan_Perez',{nombre:'Ana_Ruiz'}]}}");
        find("Ana Ruiz");
        find("Juan Perez").performClick();
        ApiRequestRunnable jugar = sent("jugar");
        assertEquals("{\"token\":\"tk\",\"personaje\":\"Juan_Perez\",\"equipo\":\"" + EQUIPO + "\"}", jugar.body.toString());
        // The service's expiresAt ends up as epoch milliseconds in AccountSession.expiresAt, and
        // adminLevel is stored under "admin_" plus the character name.
        answer(jugar, "{success:true,data:{username:'Juan_Perez',identityToken:'idt',expiresAt:'2099-01-01T00:00:00.000Z',adminLevel:2}}");
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals("Juan_Perez", prefs().getString("personaje", ""));
        assertEquals(2, prefs().getInt("admin_Juan_Perez", 0));
        // What the game launch sends, until the expiry the service gave.
        assertEquals("idt", SessionManager.identityToken("Juan_Perez"));
        assertEquals(4070908800000L, AccountSession.expiresAt);
    }

    @Test
    public void heldIdentityTokenPlaysAgainWithoutAsking() throws Exception {
        // An identity token for this character that is still valid for another 60 seconds lets the
        // screen play without contacting the service.
        AccountSession.token = "idt";
        AccountSession.name = "Juan_Perez";
        AccountSession.expiresAt = System.currentTimeMillis() + 60_000;
        prefs().edit().putInt("admin_Juan_Perez", 3).apply();
        open("tk", "{usuario:'mateo',personajes:['Juan_Perez']}");
        find("Jugar con Juan Perez").performClick();
        // No request was submitted; the admin level stays at the 3 already stored.
        assertTrue(held.isEmpty());
        assertTrue(act.isFinishing());
        assertEquals("Juan_Perez", prefs().getString("personaje", ""));
        assertEquals(3, prefs().getInt("admin_Juan_Perez", 0));
        // An expired identity token is not offered.
        AccountSession.expiresAt = System.currentTimeMillis() - 1;
        // Redraws the account page from the account object already held, now with the expiry one
        // millisecond in the past.
        act.showAccount(null);
        assertNull(search(act.content, "Jugar con Juan Perez"));
    }

    @Test
    public void registrationQuizKeepsTheAnswersAndOpensTheFormWhenPassed() throws Exception {
        open(null, null);
        find("Crear una cuenta").performClick();
        // The quiz intro counts the questions (2) and shows the "minimo" of correct answers (1).
        answer(sent("registro/preguntas"), "{success:true,data:{test:{id:'t1',minimo:1,preguntas:["
                + "{id:'q1',pregunta:'¿Se puede robar?',opciones:[{id:1,texto:'Sí'},{id:2,texto:'No'}]},"
                + "{id:'q2',pregunta:'¿Rol siempre?',opciones:[{id:3,texto:'Siempre'}]}]}}}");
        find("Son 2 preguntas y necesitas 1 correctas.");
        find("Empezar").performClick();
        find("No").performClick();
        find("Siguiente").performClick();
        find("Anterior").performClick();
        // An answer survives moving to the next question and back again.
        assertTrue(((RadioButton) find("No")).isChecked());
        find("Siguiente").performClick();
        find("Terminar").performClick();
        find("Respondiste 1 de 2 preguntas.");
        find("Enviar respuestas").performClick();
        ApiRequestRunnable test = sent("registro/test");
        // Only q1 was answered, so the body holds just q1 with the chosen option's id, 2 for "No",
        // and the summary reads 1 of 2.
        assertEquals("{\"testId\":\"t1\",\"respuestas\":{\"q1\":2}}", test.body.toString());
        answer(test, "{success:true,data:{aprobado:true,correctas:1,total:2,pase:'P1',"
                + "repaso:[{pregunta:'¿Rol siempre?',respuesta:'Siempre',explicacion:'Es un servidor de rol.'}]}}");
        find("¡Aprobaste!");
        // Each "repaso" entry is shown as its question, a ✓ with the answer, and its explanation,
        // on three lines.
        find("¿Rol siempre?\n✓ Siempre\nEs un servidor de rol.");
        // The "pase" from a passed test is kept for the registration code request.
        assertEquals("P1", act.passcode);
        find("Crear mi cuenta").performClick();
        find("Tus datos");
        // Opening the form from the results page submits nothing.
        assertTrue(held.isEmpty());
    }

    @Test
    public void failedQuizRetriesTheNewTestWithNoAnswers() throws Exception {
        open(null, null);
        // Setting the quiz and calling showPage(0) directly skips the questions request.
        act.quiz = new JSONObject("{id:'t1',preguntas:[{id:'q1',pregunta:'P',opciones:[{id:1,texto:'Sí'}]}]}");
        act.showPage(0);
        find("Sí").performClick();
        find("Terminar").performClick();
        find("Enviar respuestas").performClick();
        // A failed reply carries the next test, which replaces the current one.
        answer(sent("registro/test"), "{success:true,data:{aprobado:false,correctas:0,total:1,"
                + "test:{id:'t2',minimo:3,preguntas:[]}}}");
        find("Casi lo logras");
        find("Intentar de nuevo").performClick();
        find("Son 0 preguntas y necesitas 3 correctas.");
        assertEquals("t2", act.quiz.optString("id"));
        // The new attempt starts with the answers from the earlier one cleared.
        assertTrue(act.cache.isEmpty());
    }

    @Test
    public void registerFormChecksTheNameSendsTheCodeAndOpensTheNewAccount() throws Exception {
        open(null, null);
        act.passcode = "P1";
        act.showRegisterForm();
        TextView button = find("Enviarme el código");
        checkName("mateo777", "");
        fillForm("secreto1", " mateo@correo.com ");
        // The referral code is sent uppercased with its spaces and dashes dropped ("ab-12 c"
        // becomes "AB12C"), and the e-mail is trimmed.
        inputs().get(4).setText("ab-12 c");
        assertTrue(button.isEnabled());
        button.performClick();
        ApiRequestRunnable codigo = sent("registro/codigo");
        assertEquals("{\"pase\":\"P1\",\"usuario\":\"mateo777\",\"correo\":\"mateo@correo.com\",\"referido\":\"AB12C\","
                + "\"publicidad\":false,\"equipo\":\"" + EQUIPO + "\"}", codigo.body.toString());
        answer(codigo, "{success:true,data:{correo:'m***@correo.com',minutos:10}}");
        find("Te enviamos un código a m***@correo.com. Vence en 10 minutos. Si no lo ves, revisa la carpeta de spam.");
        find("Enviar otro código").performClick();
        // Sending another code repeats exactly the same body.
        assertEquals(codigo.body.toString(), sent("registro/codigo").body.toString());
        // On the code page the code field is the first input.
        inputs().get(0).setText("123456");
        find("Crear mi cuenta").performClick();
        ApiRequestRunnable crear = sent("registro/crear");
        assertEquals("secreto1", crear.body.getString("contrasena"));
        assertEquals("123456", crear.body.getString("codigo"));
        assertTrue(crear.body.getBoolean("terminos"));
        // After a successful "crear", the screen hands the sign-in to the worker as a DispatchTask
        // rather than as an ApiRequestRunnable.
        answer(crear, "{success:true}");
        // The new account signs in on the worker (type 1) and hands its reply on as type 2.
        DispatchTask login = (DispatchTask) held.remove(0);
        assertEquals(1, login.type);
        assertEquals("mateo777", login.value);
        assertEquals("secreto1", login.extra);
        // The kept password is emptied once it has been handed to the task.
        assertEquals("", act.savedPassword);
        // Runs directly the type-2 hand-off with a sign-in reply, in place of the task the worker
        // would post.
        new DispatchTask(act, new JSONObject("{success:true,data:{cuenta:{token:'tk',usuario:'mateo777'}}}"), "mateo777", 2).run();
        assertEquals("tk", prefs().getString("sesion", ""));
        find("¡Tu cuenta está lista! Crea tu primer personaje para empezar.");
    }

    @Test
    public void recoverySendsTheCodeChangesThePasswordAndSignsIn() throws Exception {
        open(null, null);
        inputs().get(0).setText("mateo ");
        find("¿Olvidaste tu contraseña?").performClick();
        // The typed name is carried to the recovery page trimmed.
        assertEquals("mateo", inputs().get(0).getText().toString());
        find("Enviarme un código").performClick();
        ApiRequestRunnable codigo = sent("recuperar/codigo");
        assertEquals("{\"usuario\":\"mateo\"}", codigo.body.toString());
        // The "id" of this reply is what "recuperar/cambiar" sends later.
        answer(codigo, "{success:true,data:{correo:'m***@correo.com',minutos:15,id:'r1'}}");
        find("Enviar otro código").performClick();
        answer(sent("recuperar/codigo"), "{success:false,error:'ACCOUNT_TOO_MANY_ATTEMPTS'}");
        // A failed resend shows its mapped message but leaves the code fields on screen.
        find("Demasiados intentos. Espera un momento y vuelve a probar.");
        List<EditText> fields = inputs();
        fields.get(0).setText("123456");
        fields.get(1).setText("nueva123");
        fields.get(2).setText("nueva123");
        find("Cambiar mi contraseña").performClick();
        ApiRequestRunnable cambiar = sent("recuperar/cambiar");
        assertEquals("{\"id\":\"r1\",\"codigo\":\"123456\",\"contrasena\":\"nueva123\",\"equipo\":\"" + EQUIPO + "\"}",
                cambiar.body.toString());
        // A successful password change signs in at once with the new password.
        answer(cambiar, "{success:true,data:{usuario:'mateo'}}");
        ApiRequestRunnable login = sent("login");
        assertEquals("nueva123", login.body.getString("password"));
        answer(login, "{success:true,data:{cuenta:{token:'tk',usuario:'mateo'}}}");
        assertEquals("tk", prefs().getString("sesion", ""));
    }

    @Test
    public void oldCharacterMovesIntoANewAccount() throws Exception {
        open(null, null);
        inputs().get(0).setText("Juan_Perez");
        inputs().get(1).setText("vieja1");
        find("Entrar").performClick();
        // A reply with "legado" instead of "cuenta" leads to the page that moves the old character
        // into a new account.
        answer(sent("login"), "{success:true,data:{legado:{token:'lg',personaje:'Juan_Perez'}}}");
        find("Actualiza tu cuenta");
        // The legacy token travels with the availability check and, unlike a plain registration,
        // no "pase" or "referido" is sent with the code.
        checkName("juan", ",\"legado\":\"lg\"");
        fillForm("secreto1", "juan@correo.com");
        find("Enviarme el código").performClick();
        ApiRequestRunnable codigo = sent("actualizar/codigo");
        assertEquals("{\"legado\":\"lg\",\"usuario\":\"juan\",\"correo\":\"juan@correo.com\",\"publicidad\":false,"
                + "\"equipo\":\"" + EQUIPO + "\"}", codigo.body.toString());
        answer(codigo, "{success:true,data:{correo:'j***@correo.com',minutos:15,id:'u1'}}");
        inputs().get(0).setText("654321");
        find("Actualizar mi cuenta").performClick();
        ApiRequestRunnable crear = sent("actualizar/crear");
        assertEquals("u1", crear.body.getString("id"));
        assertEquals("lg", crear.body.getString("legado"));
        assertEquals("secreto1", crear.body.getString("contrasena"));
        assertEquals("654321", crear.body.getString("codigo"));
        // The new account's token replaces the session and its characters are shown.
        answer(crear, "{success:true,data:{cuenta:{token:'tk2',usuario:'juan',personajes:['Juan_Perez']}}}");
        assertEquals("tk2", prefs().getString("sesion", ""));
        find("Juan Perez");
    }

    @Test
    public void oldCharacterIsAddedToTheSignedInAccount() throws Exception {
        open("tk", "{usuario:'mateo',personajes:[]}");
        // An empty character list shows this message.
        find("Todavía no tienes personajes en tu cuenta.");
        find("Sumar un personaje antiguo").performClick();
        inputs().get(0).setText("Ana_Ruiz");
        inputs().get(1).setText("vieja1");
        find("Sumar a mi cuenta").performClick();
        ApiRequestRunnable sumar = sent("cuenta/sumar");
        assertEquals("{\"token\":\"tk\",\"personaje\":\"Ana_Ruiz\",\"contrasena\":\"vieja1\",\"equipo\":\"" + EQUIPO + "\"}",
                sumar.body.toString());
        // The "cuenta/sumar" reply replaces the account drawn on screen.
        answer(sumar, "{success:true,data:{usuario:'mateo',personajes:['Ana_Ruiz']}}");
        find("Ana Ruiz");
    }

    @Test
    public void backGoesToThePreviousPageAndSignOutForgetsTheAccount() throws Exception {
        open("tk", "{usuario:'mateo',personajes:[]}");
        AccountSession.token = "idt";
        find("Sumar un personaje antiguo").performClick();
        // Back from the add page returns to the account page, where sign-out is offered.
        act.getOnBackPressedDispatcher().onBackPressed();
        find("Cerrar sesión").performClick();
        assertEquals("", prefs().getString("sesion", ""));
        // Signing out clears both the stored session and the held identity token.
        assertNull(AccountSession.token);
        find("Tu sesión se cerró. Vuelve a entrar con tu usuario y tu contraseña.");
        find("¿Olvidaste tu contraseña?").performClick();
        act.getOnBackPressedDispatcher().onBackPressed();
        find("Entra a tu cuenta");
        // Back from recovery returns to the login page; only back from the login page finishes the
        // screen.
        assertFalse(act.isFinishing());
        inputs().get(0).setText("mateo");
        inputs().get(1).setText("secreto1");
        find("Entrar").performClick();
        act.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(act.isFinishing());
        // The sign-in that answers after the screen closed is dropped.
        controller.pause().stop().destroy();
        controller = null;
        answer(sent("login"), "{success:true,data:{cuenta:{token:'tk',usuario:'mateo'}}}");
        assertEquals("", prefs().getString("sesion", ""));
    }

    @Test
    public void failedRepliesShowTheirMessageOrLeadWhereTheCodeSays() throws Exception {
        open(null, null);
        inputs().get(0).setText("mateo");
        inputs().get(1).setText("x");
        TextView button = find("Entrar");
        button.performClick();
        answer(sent("login"), "{success:false,error:'ACCOUNT_SERVICE_UNREACHABLE'}");
        // The error code is mapped to its message, and the button is enabled again for another
        // try.
        assertEquals(View.VISIBLE, find("No hay conexión con el servicio de cuentas. Revisa tu internet.").getVisibility());
        assertTrue(button.isEnabled());
        // A refused code or name reopens the form with the reason under its title.
        act.username = "mateo777";
        new AccountResponseHandler(act, null, 1).onResponse(new JSONObject("{success:false,error:'REFERRAL_UNKNOWN'}"));
        assertEquals("Ese código de referido no sirve. Revísalo o déjalo vacío.",
                ((TextView) act.content.getChildAt(3)).getText().toString());
        // The name field is refilled from act.username.
        assertEquals("mateo777", inputs().get(0).getText().toString());
        // Emptied so the next sent() sees only the new questions request that TEST_EXPIRED
        // triggers.
        held.clear();
        new AccountResponseHandler(act, null, 1).onResponse(new JSONObject("{success:false,error:'TEST_EXPIRED'}"));
        sent("registro/preguntas");
        // An expired session on "jugar" signs out.
        AccountSession.save(act, "tk", "mateo");
        new AccountResponseHandler(act, null, 2).onResponse(new JSONObject("{success:false,error:'SESSION_EXPIRED'}"));
        assertEquals("", AccountSession.getToken(act));
        find("Entra a tu cuenta");
        // A moved character signs in with the account's user.
        new AccountResponseHandler(act, null, 5).onResponse(
                new JSONObject("{success:false,error:'ALREADY_MIGRATED',usuario:'juan'}"));
        // The login page opens with the account's user, "juan", in the name field.
        assertEquals("juan", inputs().get(0).getText().toString());
        // A new account whose sign-in failed leaves the user at login with the name filled in.
        new DispatchTask(act, null, "mateo777", 2).run();
        assertEquals("mateo777", inputs().get(0).getText().toString());
        find("Tu cuenta está lista. Inicia sesión con tu usuario y tu contraseña.");
    }

    @Test
    public void nameCheckFollowsTheRulesAndOnlyTheLatestReplyCounts() throws Exception {
        open(null, null);
        act.showRegisterForm();
        EditText name = inputs().get(0);
        TextView status = find("De 3 a 20: letras minúsculas, números y puntos. Ejemplo: mateo777");
        name.setText("Mateo_7");
        // Typing is filtered to lowercase letters, digits and dots: "Mateo_7" becomes "mateo7".
        assertEquals("mateo7", name.getText().toString());
        name.setText("123");
        // "123" has no letter, so the rule is shown and no check is sent even after the delay.
        assertEquals("Solo letras minúsculas, números y puntos, con al menos una letra (3 a 20).", status.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        assertTrue(held.isEmpty());
        name.setText("mateo");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        ApiRequestRunnable first = sent("registro/disponible");
        name.setText("mateo8");
        // The name changed after the first check went out, so its reply is ignored and the status
        // stays pending.
        answer(first, "{success:true,data:{disponible:true}}");
        assertEquals("Comprobando…", status.getText().toString());
        assertEquals(Boolean.FALSE, status.getTag());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(450));
        answer(sent("registro/disponible"), "{success:true,data:{disponible:false}}");
        // Only the reply for the current name is shown.
        assertEquals("Ese usuario ya existe", status.getText().toString());
        // The button waits for an available name, passwords of 6 to 30 alike and not the name, an
        // e-mail and the terms.
        TextView button = find("Enviarme el código");
        fillForm("mateo8", "mateo@correo.com");
        checkName("mateo8", "");
        // The password "mateo8" equals the name, so the button stays disabled until the name
        // changes to "mateo9".
        assertFalse(button.isEnabled());
        checkName("mateo9", "");
        assertTrue(button.isEnabled());
        inputs().get(2).setText("mateo88");
        // Confirmation "mateo88" no longer matches "mateo8", which disables the button again.
        assertFalse(button.isEnabled());
    }
}
