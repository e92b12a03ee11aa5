/*
 * Connects game-side calls to the Android widget layer. Methods that change widgets build their
 * data on the calling thread and post the widget work through samp.runOnUiThread, as a lambda, an
 * IntDispatchRunnable or a DispatchTask. Widget events come back through the listener interfaces
 * and are handed to native methods, with text first converted to bytes where needed. initializeUI
 * must run before anything touches a widget, because the widget fields stay null until then and
 * most apply methods do not check for null.
 */
package es.caldetro.game.ui;

import app.strings.StringDecoder;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.caldetro.game.SAMP;
import es.caldetro.game.ui.widgets.ButtonPanel;
import es.caldetro.game.ui.widgets.Chat;
import es.caldetro.game.ui.widgets.DescargaCercana;
import es.caldetro.game.ui.widgets.Dialog;
import es.caldetro.game.ui.widgets.EditObject;
import es.caldetro.game.ui.widgets.HeightProvider;
import es.caldetro.game.ui.widgets.Keyboard;
import es.caldetro.game.ui.widgets.LoadingScreen;
import es.caldetro.game.ui.widgets.Scoreboard;
import es.caldetro.game.ui.widgets.Voice;
import es.caldetro.game.ui.widgets.WantedLevel;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Objects;

import app.dispatch.DispatchTask;

/**
 * Implements every widget listener itself, so each widget built in initializeUI with this as its
 * listener reports back to this object.
 */
public class UI implements
		ButtonPanel.Listener,
		Voice.Listener,
		Dialog.Listener,
		Scoreboard.Listener,
		Keyboard.Listener,
		Chat.Listener,
		HeightProvider.Listener {
	/**
	 * The activity is used as the widgets' context, for posting to the UI thread, for preferences
	 * and for ending the task.
	 */
	private final SAMP samp;
	private static final String TAG = StringDecoder.decode(-20489912905224L);
	/**
	 * Stays null until initializeUI, and showDownloadProgress checks for that.
	 */
	private DescargaCercana descargaCercana;

	private Chat           chat;

	private EditObject     editObject;

	private HeightProvider heightProvider;

	/**
	 * Both pause flags are written by applyPauseState on pause and read on resume. They stay false
	 * until the first pause.
	 */
	private boolean        voiceWasVisibleBeforePause;

	private boolean        wantedLevelWasVisibleBeforePause;

	/**
	 * Stays null until initializeUI, and every rml text-input method checks it, returning false or
	 * doing nothing while it is null.
	 */
	private RmlUiTextInputBridge rmlTextInput;
	private Dialog         dialog;

	private LoadingScreen  loadingScreen;

	private ButtonPanel    buttonPanel;

	private Voice          voice;

	private Scoreboard     scoreboard;

	private Keyboard       keyboard;

	private WantedLevel    wantedLevel;

	/**
	 * Only stores samp, so no widget exists until initializeUI runs.
	 */
	public UI(SAMP s) {
		this.descargaCercana = null;
		this.chat = null;
		this.editObject = null;
		this.heightProvider = null;
		this.rmlTextInput = null;
		this.voiceWasVisibleBeforePause = false;
		this.samp = s;
	}

	/**
	 * Static entry that IntDispatchRunnable uses for any action other than 0 to reach the private
	 * applyWantedLevel.
	 */
	public static void dispatchWantedLevel(UI ui, int level) {
		ui.applyWantedLevel(level);
	}

	private void addScoreboardPlayer(int playerId, String nameColorHex, int score, int ping, String name) {
		StringDecoder.decode(-19025329057288L);
		StringDecoder.decode(-19038213959176L);
		StringDecoder.decode(-19149883108872L);
		StringDecoder.decode(-19158473043464L);
		StringDecoder.decode(-19167062978056L);
		StringDecoder.decode(-19175652912648L);
		// All five values are captured as given and added on the UI thread.
		samp.runOnUiThread(() -> scoreboard.addPlayer(playerId, nameColorHex, score, ping, name));
	}

	@Override
	public boolean _abrirTecladoJuego(String titulo, boolean checkbox) {
		byte[] result;
		// If the charset is unsupported, the method returns false without calling the native
		// dialog method.
		try {
			result = titulo.getBytes(StringDecoder.decode(-19815603039752L));
		} catch (UnsupportedEncodingException e) {
			return false;
		}
		return dialogTecladoJuego(result, checkbox);
	}

	@Override
	public void _chatSend(String text) {
		StringDecoder.decode(-20253689703944L);
		StringDecoder.decode(-20266574605832L);
		chatSend(text);
	}

	@Override
	public void _keyboardSend(String text) {
		byte[] bytes;
		try {
			bytes = text.getBytes(StringDecoder.decode(-20056121208328L));
		} catch (UnsupportedEncodingException e) {
			// An unsupported charset still leads to a native call, with an empty byte array.
			bytes = new byte[0];
		}
		try {
			keyboardSend(bytes);
		} catch (UnsatisfiedLinkError err) {
			StringDecoder.decode(-20111955783176L);
			Objects.requireNonNull(err.getMessage());
		}
	}

	@Override
	public void _keyboardVisible(boolean visible) {
		try {
			keyboardVisible(visible);
		} catch (UnsatisfiedLinkError err) {
			StringDecoder.decode(-20124840685064L);
			Objects.requireNonNull(err.getMessage());
		}
	}

	@Override
	public void _sendButtonPanelKey(int key) {
		StringDecoder.decode(-19459120754184L);
		StringDecoder.decode(-19472005656072L);
		sendButtonPanelKey(key);
	}

	@Override
	public void _sendDialogResponse(int dialogId, int button, int listItemIndex, byte[] inputText) {
		StringDecoder.decode(-19669574151688L);
		StringDecoder.decode(-19682459053576L);
		StringDecoder.decode(-19789833235976L);
		StringDecoder.decode(-19798423170568L);
		StringDecoder.decode(-19807013105160L);
		Arrays.toString(inputText);
		// inputText is passed to native code as received, without re-encoding.
		sendDialogResponse(dialogId, button, listItemIndex, inputText);
	}

	@Override
	public void _sendScoreboardClick(int playerId) {
		StringDecoder.decode(-19927272189448L);
		StringDecoder.decode(-19940157091336L);
		sendScoreboardClick(playerId);
	}

	@Override
	public void _voicePressed() {
		StringDecoder.decode(-19579379838472L);
		StringDecoder.decode(-19592264740360L);
		voicePressed();
	}

	/**
	 * The four append methods all add to the same chat widget and must run on the UI thread, where
	 * the posted lambdas call them. The colouring is done by their callers.
	 */
	private void appendChatMessage(SpannableString spannableString) {
		chat.addMessage(spannableString);
	}

	private void appendClientMessage(SpannableString spannableString) {
		chat.addMessage(spannableString);
	}

	private void appendDebugMessage(SpannableString spannableString) {
		chat.addMessage(spannableString);
	}

	private void appendInfoMessage(SpannableString spannableString) {
		chat.addMessage(spannableString);
	}

	/**
	 * Reached through invokeDialogTextoJuego. The text may be null when the bytes were null or
	 * could not be decoded.
	 */
	private void applyDialogText(String text) {
		dialog.textoDelTecladoJuego(text);
	}

	private void showDownloadProgress(String fileName, int progress) {
		// Reading the field once into a local means a progress report that arrives before
		// initializeUI is dropped.
		final DescargaCercana dl = descargaCercana;
		if (dl != null)
			dl.mostrar(fileName, progress);
	}

	private void showVerification(boolean requesting) {
		// true shows a fixed notice on the loading screen, and false passes null to aviso.
		final String text = requesting ? StringDecoder.decode(-20330999115272L) : null;
		loadingScreen.aviso(text);
	}

	/**
	 * Must run on the UI thread. Voice and wanted level visibility are saved before hiding so resume
	 * restores the earlier state rather than forcing it visible. The keyboard is hidden on pause but not
	 * reshown on resume. Dialog and editObject use showWithoutReset so their contents survive the
	 * pause.
	 */
	private void applyPauseState(boolean paused) {
		if (paused) {
			keyboard.show(false);
			// Visibility must be read before show(false). Otherwise the saved flag would always be
			// false, and resume would keep the widget hidden.
			wantedLevelWasVisibleBeforePause = wantedLevel.isVisible();
			wantedLevel.show(false);
			voiceWasVisibleBeforePause = voice.isVisible();
			voice.show(false);
			dialog.showWithoutReset(false);
			editObject.showWithoutReset(false);
		} else {
			// Restores the visibility saved on the last pause. If resume comes without an earlier
			// pause, both flags are false and both widgets are hidden.
			wantedLevel.show(wantedLevelWasVisibleBeforePause);
			voice.show(voiceWasVisibleBeforePause);
			dialog.showWithoutReset(true);
			editObject.showWithoutReset(true);
		}
	}

	private void applyScoreboardStats(String name, int ping) {
		scoreboard.setStats(name, ping);
	}

	private void applyWantedLevel(int level) {
		wantedLevel.setLevel(level);
	}

	private void applyButtonPanelVisibility(boolean visible) {
		buttonPanel.show(visible);
	}

	private void applyChatVisibility(boolean visible) {
		chat.show(visible);
	}

	private void applyEditObjectVisibility(boolean visible) {
		editObject.show(visible);
	}

	private void applyKeyboardVisibility(boolean visible) {
		keyboard.show(visible);
	}

	private void applyLoadingScreenVisibility(boolean visible) {
		loadingScreen.show(visible);
	}

	private void applyScoreboardVisibility(boolean visible) {
		scoreboard.show(visible);
	}

	private void applyVoiceVisibility(boolean visible) {
		voice.show(visible);
	}

	private void applyWantedLevelVisibility(boolean visible) {
		wantedLevel.show(visible);
	}

	private void mostrarDescarga(String fileName, int progress) {
		// progress is passed unchanged to DescargaCercana.mostrar on the UI thread.
		samp.runOnUiThread(() -> showDownloadProgress(fileName, progress));
	}

	private void mostrarVerificacion(boolean requesting) {
		samp.runOnUiThread(() -> showVerification(requesting));
	}

	private void setScoreboardStats(String host, int maxPlayers) {
		StringDecoder.decode(-18896480038408L);
		StringDecoder.decode(-18909364940296L);
		StringDecoder.decode(-19016739122696L);
		// host and maxPlayers reach setStats as the server name and the player maximum.
		final String name  = host;
		final int    ping  = maxPlayers;
		// The values are posted and applied on the UI thread, after this method returns.
		samp.runOnUiThread(() -> applyScoreboardStats(name, ping));
	}

	private void setWantedLevel(int level) {
		StringDecoder.decode(-19184242847240L);
		StringDecoder.decode(-19197127749128L);
		final int finalLevel = level;
		// Action 1 routes to dispatchWantedLevel, as any nonzero code would. Code 0 would cast
		// this UI to RmlUiTextInputBridge instead.
		samp.runOnUiThread(new IntDispatchRunnable(finalLevel, 1, this));
	}

	private void showButtonPanel(boolean visible) {
		samp.runOnUiThread(() -> applyButtonPanelVisibility(visible));
	}

	@Override
	public void chatShowKeyboard(boolean hasKeyboard) {
	}

	private void showChat(boolean visible) {
		StringDecoder.decode(-19381811342856L);
		StringDecoder.decode(-19394696244744L);
		samp.runOnUiThread(() -> applyChatVisibility(visible));
	}

	private void showDialog(int dialogId, int style, String title, String subtitle, String body, String hint) {
		StringDecoder.decode(-18673141739016L);
		StringDecoder.decode(-18686026640904L);
		StringDecoder.decode(-18759041084936L);
		StringDecoder.decode(-18767631019528L);
		StringDecoder.decode(-18776220954120L);
		StringDecoder.decode(-18784810888712L);
		// All six values are captured and shown on the UI thread, so dialog must already have been
		// built by initializeUI.
		samp.runOnUiThread(() -> dialog.show(dialogId, style, title, subtitle, body, hint));
	}

	private void showLoadingScreen(boolean visible) {
		samp.runOnUiThread(() -> applyLoadingScreenVisibility(visible));
	}

	private void showScoreboard(boolean visible) {
		StringDecoder.decode(-18793400823304L);
		StringDecoder.decode(-18806285725192L);
		samp.runOnUiThread(() -> applyScoreboardVisibility(visible));
	}

	private void showVoice(boolean visible) {
		samp.runOnUiThread(() -> applyVoiceVisibility(visible));
	}

	private void showWantedLevel(boolean visible) {
		samp.runOnUiThread(() -> applyWantedLevelVisibility(visible));
	}

	public void addChatMessage(String message, String prefix, String prefixColor) {
		// The text is prefix, a separator, then message. The first span colours prefix with
		// prefixColor, and the second colours everything after prefix up to the end. Flag 33 is
		// Spanned.SPAN_EXCLUSIVE_INCLUSIVE. Color.parseColor throws IllegalArgumentException for
		// an unparsable colour, and it does so on the calling thread.
		final String sb          = new StringBuilder(prefix).append(StringDecoder.decode(-20137725586952L)).append(message).toString();
		final SpannableString span = new SpannableString(sb);
		span.setSpan(new ForegroundColorSpan(Color.parseColor(prefixColor)), 0, prefix.length(), 33);
		span.setSpan(new ForegroundColorSpan(Color.parseColor(StringDecoder.decode(-20150610488840L))), prefix.length(), sb.length(), 33);
		samp.runOnUiThread(() -> appendChatMessage(span));
	}

	public void addClientMessage(String message, String color) {
		// The whole message takes one colour. An empty message gives a zero-length span.
		final SpannableString spannableString = new SpannableString(message);
		spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(color)), 0, message.length(), 33);
		samp.runOnUiThread(() -> appendClientMessage(spannableString));
	}

	public void addDebugMessage(String str) {
		// Same as addClientMessage but with a fixed colour. The colour is parsed on the calling
		// thread, so the span is complete before it is posted.
		final SpannableString spannableString = new SpannableString(str);
		spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(StringDecoder.decode(-20219329965576L))), 0, str.length(), 33);
		samp.runOnUiThread(() -> appendDebugMessage(spannableString));
	}

	public void addInfoMessage(String str) {
		// Same pattern as addDebugMessage, with its own fixed colour.
		final SpannableString spannableString = new SpannableString(str);
		spannableString.setSpan(new ForegroundColorSpan(Color.parseColor(StringDecoder.decode(-20184970227208L))), 0, str.length(), 33);
		samp.runOnUiThread(() -> appendInfoMessage(spannableString));
	}

	/**
	 * Receives the chat text that the chat widget passes through _chatSend.
	 */
	private native void chatSend(String str);

	/**
	 * Receives the dialog title bytes from _abrirTecladoJuego, and its result is returned to the
	 * keyboard widget.
	 */
	private native boolean dialogTecladoJuego(byte[] bArr, boolean z);

	public void dialogTextoJuego(byte[] buf) {
		String str = null;
		// A null buf and an unsupported charset both leave str null, and that null is still posted
		// and reaches textoDelTecladoJuego.
		if (buf != null) {
			try {
				str = new String(buf, StringDecoder.decode(-19871437614600L));
			} catch (UnsupportedEncodingException e) {
			}
		}
		final String text = str;
		// Posted as a DispatchTask whose kind, 13, selects invokeDialogTextoJuego as the call made
		// on the UI thread.
		samp.runOnUiThread(new DispatchTask(this, 13, text));
	}

	/**
	 * Static entry so app.dispatch.DispatchTask kind 13 can reach the private applyDialogText.
	 */
	public static void invokeDialogTextoJuego(UI ui, String text) {
		ui.applyDialogText(text);
	}

	public void exitGame() {
		try {
			// An IllegalStateException from this call is swallowed, so the task and process still
			// end.
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
		} catch (IllegalStateException e) {
		}
		samp.finishAndRemoveTask();
		SAMP.terminarProceso();
	}

	public boolean handleRmlHardwareText(KeyEvent event) {
		// Returns false while the bridge is not yet built, so callers see the key as unhandled.
		return rmlTextInput != null && rmlTextInput.handleHardwareKey(event);
	}

	public void initializeUI() {
		// heightProvider is bound to the main view and reports keyboard height changes to
		// onHeightChanged on this UI.
		heightProvider = new HeightProvider(samp).init(samp.GetMainView()).setHeightListener(this);
		loadingScreen = new LoadingScreen(samp);
		buttonPanel = new ButtonPanel(samp, this);
		voice = new Voice(samp, this);
		chat = new Chat(samp, this);
		editObject = new EditObject(samp);
		dialog = new Dialog(samp, this);
		scoreboard = new Scoreboard(samp, this);
		keyboard = new Keyboard(samp, this);
		wantedLevel = new WantedLevel(samp);
		descargaCercana = new DescargaCercana(samp);
		rmlTextInput = new RmlUiTextInputBridge(samp);
		// When the stored int is 0, which is also the result when the preference was never
		// written, the loading screen and wanted level are shown at start. Any other value leaves
		// them as the widgets were built.
		if (samp.getSharedPreferences(StringDecoder.decode(-18557177622024L), 0).getInt(StringDecoder.decode(-18617307164168L), 0) == 0) {
			showLoadingScreen(true);
			showWantedLevel(true);
		}
	}

	private native void keyboardSend(byte[] bArr);

	private native void keyboardVisible(boolean z);

	public void onBackPressed() {
		// Only hides a keyboard that is visible, and does nothing before initializeUI. Other
		// widgets are left as they are.
		if (keyboard != null && keyboard.isVisible())
			showKeyboard(false);
	}

	@Override
	public void onHeightChanged(int statusBarHeight, int keyboardHeight) {
		// Only keyboardHeight is forwarded. Each widget is skipped while it is still null.
		if (keyboard != null)
			keyboard.onHeightChanged(keyboardHeight);
		if (dialog != null)
			dialog.onHeightChanged(keyboardHeight);
	}

	public void onResumeEvent() {
		// Binds heightProvider again to the current main view. Before initializeUI nothing
		// happens.
		if (heightProvider != null)
			heightProvider.init(samp.GetMainView());
	}

	public void onTouchEvent(MotionEvent event) {
		if (keyboard != null)
			keyboard.onTouchEvent(event);
	}

	public byte[] renderVehiclePlate(byte[] gameEncodedText) {
		// Returns null for null or longer-than-32-byte input. Otherwise it returns 128 by 32 RGBA
		// bytes, which is 128 × 32 × 4 = 16384 bytes.
		return VehiclePlate.render(gameEncodedText);
	}

	public void rmlHideTextInput(int id) {
		if (rmlTextInput != null)
			rmlTextInput.hide(id);
	}

	public void rmlMediaControl(int id, int action, float volumen, long offsetMs) {
		// control takes the action before the id, the reverse of this method's parameter order.
		RmlUiMediaBridge.control(samp, action, id, volumen, offsetMs);
	}

	public void rmlPlayMedia(int id, String link, String ruta, String dondeFichero, String fadeId, int flags, float volFade, float panFade, long invFade) {
		RmlUiMediaBridge.play(samp, id, link, ruta, dondeFichero, fadeId, flags, volFade, panFade, invFade);
	}

	public void rmlShowImage(int id, String ruta) {
		RmlUiMediaBridge.showImage(samp, id, ruta);
	}

	public boolean rmlShowTextInput(int boxHex, int handle, int masked, int scope, int w, int h, float x, float y, float lineHeight, String font, String placeholder) {
		// x, y and lineHeight are divided by samp's render scale before they reach the bridge,
		// while w and h pass unscaled. For example, x 960 with scaleX 1.5 becomes 640, and
		// lineHeight 30 with scaleY 1.5 becomes 20.
		float scaleX = samp.renderScaleX();
		float scaleY = samp.renderScaleY();
		return rmlTextInput != null && rmlTextInput.show(boxHex, handle, masked, scope, w, h, x / scaleX, y / scaleY, lineHeight / scaleY, font, placeholder);
	}

	public void rmlStopAllMedia() {
		RmlUiMediaBridge.stopAll();
	}

	public boolean rmlUpdateTextInput(int boxHex, int handle, int masked, int scope, int w, int h, float x, float y, float lineHeight, String font, String placeholder) {
		// Scaling works as in rmlShowTextInput. The method returns false while the bridge is null.
		float scaleX = samp.renderScaleX();
		float scaleY = samp.renderScaleY();
		return rmlTextInput != null && rmlTextInput.update(boxHex, handle, masked, scope, w, h, x / scaleX, y / scaleY, lineHeight / scaleY, font, placeholder);
	}

	public void setPauseState(boolean paused) {
		// The media and text-input bridges change state at once on the calling thread. Only the
		// widget changes are posted, so they take effect later on the UI thread.
		RmlUiMediaBridge.setAppPaused(paused);
		if (rmlTextInput != null)
			rmlTextInput.setPaused(paused);
		samp.runOnUiThread(() -> applyPauseState(paused));
	}

	public void showEditObject(boolean visible) {
		// The edit-object widget is shown or hidden on the UI thread.
		samp.runOnUiThread(() -> applyEditObjectVisibility(visible));
	}

	public void showKeyboard(boolean visible) {
		StringDecoder.decode(-19287322062344L);
		StringDecoder.decode(-19300206964232L);
		samp.runOnUiThread(() -> applyKeyboardVisibility(visible));
	}

	/**
	 * The four native methods below receive the button panel key, dialog response, scoreboard
	 * click and voice press forwarded by the listener overrides above.
	 */
	private native void sendButtonPanelKey(int buttonId);

	private native void sendDialogResponse(int dialogId, int button, int listItemIndex, byte[] inputText);

	private native void sendScoreboardClick(int playerId);

	private native void voicePressed();

}
