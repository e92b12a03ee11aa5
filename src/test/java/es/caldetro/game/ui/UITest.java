/*
 * Exercises the in-game UI layer over a real SAMP activity built by Robolectric: the UI bridge
 * driven through its native-facing methods, each overlay widget on its own, the RmlUi text-input
 * and media bridges, and vehicle-plate rendering. UI methods that are not called directly are
 * reached by reflection through jni. Widgets get listeners that append to the shared out list, so
 * each test compares its whole event sequence in one assertion. shown climbs from a view to its
 * container under the content root, so a test sees whether the whole overlay is up and not just
 * one inner view.
 */
package es.caldetro.game.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.strings.StringDecoder;

import es.caldetro.game.R;
import es.caldetro.game.SAMP;
import es.caldetro.game.ui.widgets.ButtonPanel;
import es.caldetro.game.ui.widgets.Chat;
import es.caldetro.game.ui.widgets.DescargaCercana;
import es.caldetro.game.ui.widgets.HeightProvider;
import es.caldetro.game.ui.widgets.Keyboard;
import es.caldetro.game.ui.widgets.Scoreboard;
import es.caldetro.game.ui.widgets.Voice;
import es.caldetro.game.ui.widgets.WantedLevel;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The overlays and bridges over the game. The engine host is up; without a launch token the game's
 * checks refuse and it finishes, which these never look at. Natives answer defaults, so what goes
 * out to native is seen through the widgets' listeners (UI's side of them only calls natives).
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"es.caldetro.game"})
public class UITest {
    // Rebuilt for each test by setUp; every widget inflates into this activity and its views are
    // looked up here.
    SAMP game;
    // Collects, in order, whatever the listeners receive (indices, ids, strings, booleans), so a
    // test checks the full sequence with a single List.of.
    final List<Object> out = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() runs create, start, resume and the first layout, so the content root and the
        // game's main view exist before any widget attaches.
        game = Robolectric.buildActivity(SAMP.class).setup().get();
    }

    // Invokes the first declared UI method whose name and argument count match; overloads with the
    // same count are not told apart, and argument types are left to Method.invoke to check.
    static void jni(UI ui, String name, Object... args) throws Exception {
        for (Method m : UI.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // Lets the call reach methods that are not public.
                m.setAccessible(true);
                // Any exception the target throws comes back wrapped in InvocationTargetException.
                m.invoke(ui, args);
                return;
            }
        }
        // Reached only when nothing matched, so a renamed entry point fails loudly instead of
        // silently doing nothing.
        throw new NoSuchMethodException(name);
    }

    // Walks up to the ancestor whose parent is the content root and returns that container's
    // visibility; a view that is not under the content root makes the loop fail instead of
    // returning.
    int shown(int id) {
        View v = game.findViewById(id);
        while (v.getParent() != game.findViewById(android.R.id.content)) v = (View) v.getParent();
        return v.getVisibility();
    }

    void click(int id) {
        game.findViewById(id).performClick();
    }

    @Test
    public void uiStopsAtTheDialogsHiddenServiceNameWithTheEarlierOverlaysDrivenFromNative() throws Exception {
        // initializeUI throws partway through, but the overlays it built before that point stay
        // usable, which the rest of this test relies on.
        UI ui = new UI(game);
        // Dialog asks for the input-method service by a hidden name, which is its placeholder here.
        assertThrows(NullPointerException.class, ui::initializeUI);

        jni(ui, "showVoice", true);
        jni(ui, "showButtonPanel", true);
        jni(ui, "showChat", true);
        // The colour arrives as a #RRGGBB string; the 0xFFFF0000 check below shows it becomes an
        // opaque ARGB span over the whole message.
        ui.addClientMessage("hola", "#FF0000");
        assertEquals(View.VISIBLE, shown(R.id.voice_button));
        assertEquals(View.VISIBLE, shown(R.id.button_panel_0));
        Spanned chat = (Spanned) ((TextView) game.findViewById(R.id.chat_messages)).getText();
        assertEquals("hola", chat.toString());
        // Range 0..4 covers all four characters of hola; index 0 assumes at least one colour span
        // lies there.
        assertEquals(0xFFFF0000, chat.getSpans(0, 4, ForegroundColorSpan.class)[0].getForegroundColor());

        jni(ui, "mostrarVerificacion", true);
        // The expected loading text is produced by the same StringDecoder call, so the test tracks
        // whatever the UI shows rather than a literal.
        assertEquals(StringDecoder.decode(-20330999115272L), ((TextView) game.findViewById(R.id.loading_text)).getText().toString());
        assertEquals(View.VISIBLE, shown(R.id.loading_text));
        jni(ui, "mostrarVerificacion", false);
        assertEquals(View.GONE, shown(R.id.loading_text));

        // Object editor: Kind() answers 0 (not a scale session); mode buttons, then exit.
        ui.showEditObject(true);
        assertEquals(View.VISIBLE, shown(R.id.edit_move));
        // Checks the button itself rather than its container, since scale is hidden inside an
        // editor that is visible.
        assertEquals(View.GONE, game.findViewById(R.id.edit_scale).getVisibility());
        click(R.id.edit_rotate);
        // Selection marks the active mode; the other mode buttons are not checked here.
        assertTrue(game.findViewById(R.id.edit_rotate).isSelected());
        click(R.id.edit_exit);
        assertEquals(View.GONE, shown(R.id.edit_move));
    }

    @Test
    public void tapsSendTheirPanelKeyVoicePressAndChatLine() {
        // The panel listener receives the button index, so the two clicks below record 0 and 10.
        new ButtonPanel(game, out::add).show(true);
        click(R.id.button_panel_0);
        click(R.id.button_panel_10);
        new Voice(game, () -> out.add("voz")).show(true);
        click(R.id.voice_button);
        Chat chat = new Chat(game, new Chat.Listener() {
            @Override public void _chatSend(String text) { out.add(text); }
            @Override public void chatShowKeyboard(boolean open) { out.add(open); }
        });
        chat.show(true);
        // Opening the chat line reports true through chatShowKeyboard. Sending with
        // IME_ACTION_SEND delivers the text and then reports false, which fixes the order in the
        // expected list.
        click(R.id.chat_button);
        EditText line = game.findViewById(R.id.chat_input);
        line.setText("hola");
        line.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // Expected order: panel 0, panel 10, voice press, keyboard opened, chat text, keyboard
        // closed.
        assertEquals(List.of(0, 10, "voz", true, "hola", false), out);
        assertEquals(View.GONE, line.getVisibility());
    }

    @Test
    public void wantedStarsNearbyDownloadAndKeyboardHeight() {
        // Level 2 lights the first two of three stars; getCreatedFromResId tells which drawable
        // each ImageView was given.
        new WantedLevel(game).setLevel(2);
        int[] stars = {R.id.wanted_star_1, R.id.wanted_star_2, R.id.wanted_star_3};
        int[] art = {R.drawable.wanted_star_on, R.drawable.wanted_star_on, R.drawable.wanted_star_off};
        for (int i = 0; i < 3; i++)
            assertEquals(art[i], shadowOf(((ImageView) game.findViewById(stars[i])).getDrawable()).getCreatedFromResId());

        DescargaCercana descarga = new DescargaCercana(game);
        // Progress 40 keeps the entry showing with the file name; the call with 100 then hides it.
        descarga.mostrar("coche.dff", 40);
        assertEquals(View.VISIBLE, shown(R.id.descarga_nombre));
        assertTrue(((TextView) game.findViewById(R.id.descarga_nombre)).getText().toString().contains("coche.dff"));
        descarga.mostrar("coche.dff", 100);
        assertEquals(View.GONE, shown(R.id.descarga_nombre));

        // Laid over the game view once it is attached, only once however often a resume asks.
        HeightProvider height = new HeightProvider(game).init(game.GetMainView())
                .setHeightListener((statusBar, keyboard) -> out.add(keyboard));
        // Idling runs the work posted once the view attaches; isShowing confirms the popup was
        // laid over the game view.
        ShadowLooper.idleMainLooper();
        assertTrue(height.isShowing());
        // A second init followed by idling exercises that guard; the listener still reports
        // through the same provider afterwards.
        height.init(game.GetMainView());
        ShadowLooper.idleMainLooper();
        assertEquals(0, out.get(out.size() - 1)); // its layouts report: no keyboard up
    }

    @Test
    public void keyboardSendsItsLineAndClosesOnSendOrATouchOutside() {
        Keyboard keyboard = new Keyboard(game, new Keyboard.Listener() {
            @Override public void _keyboardSend(String text) { out.add(text); }
            @Override public void _keyboardVisible(boolean visible) { out.add(visible); }
        });
        // show(true) reports true to _keyboardVisible first, which is the leading true in the
        // expected list.
        keyboard.show(true);
        click(R.id.keyboard_send); // empty: nothing goes out
        // The slash button puts / ahead of the typed text, so the line sent becomes /me.
        click(R.id.keyboard_slash);
        ((EditText) game.findViewById(R.id.keyboard_input)).append("me");
        click(R.id.keyboard_send);
        // The empty send added nothing; the non-empty send delivers the line and then reports the
        // keyboard hidden.
        assertEquals(List.of(true, "/me", false), out);
        assertEquals(View.GONE, shown(R.id.keyboard_bar));

        keyboard.show(true);
        keyboard.onHeightChanged(300);
        // A 300-pixel keyboard lifts the bar by translationY -300 so the bar sits just above it.
        assertEquals(-300f, game.findViewById(R.id.keyboard_bar).getTranslationY(), 0f);
        // A down event at (9000, 9000) lands far outside the bar, which closes the keyboard and
        // resets the translation to 0.
        keyboard.onTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 9000, 9000, 0));
        assertEquals(View.GONE, shown(R.id.keyboard_bar));
        assertEquals(0f, game.findViewById(R.id.keyboard_bar).getTranslationY(), 0f);
    }

    @Test
    public void scoreboardListsPlayersAndReportsASecondTapOnTheSelectedRow() throws Exception {
        // The listener receives the player id of a row that is tapped while it is already
        // selected.
        Scoreboard scoreboard = new Scoreboard(game, out::add);
        scoreboard.show(true);
        scoreboard.addPlayer(3, "#FF0000", 10, 50, "Ana");
        scoreboard.addPlayer(5, "#00FF00", 7, 80, "Luis");
        // Re-adding id 3 replaces that player's row instead of adding one, so the count stays 2
        // and the score shown becomes 20.
        scoreboard.addPlayer(3, "#FF0000", 20, 60, "Ana");
        scoreboard.setStats("Servidor", 100);
        // The stats text is the number of players listed over the maximum given to setStats: 2 /
        // 100.
        assertEquals("2 / 100", ((TextView) game.findViewById(R.id.scoreboard_players)).getText().toString());
        RecyclerView list = game.findViewById(R.id.scoreboard_list);
        int exactly = View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY);
        // RecyclerView creates view holders only after measure and layout; an exact 800 by 800
        // size gives room for both rows.
        list.measure(exactly, exactly);
        list.layout(0, 0, 800, 800);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Ana", ((TextView) row.findViewById(R.id.player_score_name)).getText().toString());
        assertEquals("20", ((TextView) row.findViewById(R.id.player_score_score)).getText().toString());

        // The first tap only selects the row, so nothing is reported yet.
        row.performClick();
        assertEquals(List.of(), out);
        ShadowLooper.idleMainLooper();
        // Laying out again after idling rebinds the rows with the new selection, and the second
        // tap then reports id 3.
        list.layout(0, 0, 800, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(List.of(3), out);

        // A name filter stays on while the game updates a player or adds one.
        ((EditText) game.findViewById(R.id.scoreboard_search)).setText("an");
        // The filter result arrives later, so the loop sleeps and idles up to 100 times (about two
        // seconds) until a single row remains.
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() != 1; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        scoreboard.addPlayer(5, "#00FF00", 9, 80, "Luis");
        scoreboard.addPlayer(8, "#0000FF", 1, 90, "Juan");
        // Under the filter an, updated id 5 still does not match and the new id 8 does, so ids 3
        // and 8 give a count of 2.
        assertEquals(2, list.getAdapter().getItemCount());

        scoreboard.show(false);
        // Hiding empties the list, so the count drops to 0 while the maximum of 100 is kept.
        assertEquals("0 / 100", ((TextView) game.findViewById(R.id.scoreboard_players)).getText().toString());
    }

    // Scans only the content root's direct children for the bridge's EditText; null means show has
    // not added it yet.
    EditText editor() {
        ViewGroup content = game.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            if (content.getChildAt(i) instanceof RmlUiTextInputBridge.BridgeEditText) return (EditText) content.getChildAt(i);
        return null;
    }

    @Test
    public void textInputKeepsCodePointSelectionAndLengthAndOnlyTheActiveSurface() {
        RmlUiTextInputBridge bridge = new RmlUiTextInputBridge(game);
        String value = "a\uD83D\uDE00b"; // 3 code points, 4 UTF-16 units
        // Rejected: surface id, selection past the value, value over maxLength.
        assertFalse(bridge.show(1024, 0, 0, 0, 0, 0, 0, 0, 0, value, ""));
        // A selection end of 4 lies past the 3 code points in value.
        assertFalse(bridge.show(3, 0, 0, 0, 4, 0, 0, 0, 0, value, ""));
        // A maxLength of 2 is below the value's 3 code points.
        assertFalse(bridge.show(3, 0, 0, 0, 0, 2, 0, 0, 0, value, ""));

        // Code-point selection 2..3 maps to UTF-16 3..4 because the emoji before it takes two
        // units. The positions 10.4 and 20.6 round to margins 10 and 21, and height 0.3 ends up as
        // 1 pixel.
        assertTrue(bridge.show(3, 0, 0, 2, 3, 3, 10.4f, 20.6f, 0.3f, value, "nombre"));
        EditText editor = editor();
        assertEquals(View.VISIBLE, editor.getVisibility());
        assertEquals(value, editor.getText().toString()); // the limit counts code points
        assertEquals(3, editor.getSelectionStart());
        assertEquals(4, editor.getSelectionEnd());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) editor.getLayoutParams();
        assertEquals(10, params.leftMargin);
        assertEquals(21, params.topMargin);
        assertEquals(1, params.height);

        // An IME edit goes to native first; native refusing it (the default here) leaves the text.
        InputConnection ime = editor.onCreateInputConnection(new EditorInfo());
        // Both calls return false because the default native answer refuses the edit.
        assertFalse(ime.commitText("x", 1));
        assertFalse(ime.setComposingText("xy", 1));
        assertEquals(value, editor.getText().toString());

        // Surface 4 is not the active one, so its update is ignored.
        bridge.update(4, 0, 0, 0, 0, 0, 0, 0, 0, "otro", "");
        assertEquals(value, editor.getText().toString());
        bridge.update(3, 0, 0, 1, 1, 0, 0, 0, 0, "ab", "");
        assertEquals("ab", editor.getText().toString());
        // Hiding a different surface leaves surface 3 active; hideAll clears it and hides the
        // editor.
        bridge.hide(4);
        assertTrue(bridge.isActive());
        bridge.hideAll();
        assertFalse(bridge.isActive());
        assertEquals(View.GONE, editor.getVisibility());
    }

    // Reads the live session from the bridge's shared map; this returns null once the session is
    // stopped.
    static RmlUiMediaBridge.Session session(int id) {
        return (RmlUiMediaBridge.Session) RmlUiMediaBridge.getSessions().get(id);
    }

    @Test
    public void mediaControlReachesTheSessionByIdWithVolumeAndSeekRules() {
        UI ui = new UI(game);
        // Flag 2 starts paused; no sources, so nothing is decoded or played.
        ui.rmlPlayMedia(7, "", "", "", "", 2, 0.5f, 2.5f, 5L);
        // Started at 2.5 s with revision 5: the position is stored in microseconds, and later
        // seeks are compared against 5.
        RmlUiMediaBridge.Session s = session(7);
        assertTrue(s.userPaused);
        assertEquals(2_500_000L, s.audioSeekUs);

        ui.rmlMediaControl(7, RmlUiMediaBridge.CONTROL_VOLUME, 1.5f, 0L);
        // Volume 1.5 is clamped to 1, and the cinema volume reads 1 as well.
        assertEquals(1f, s.volume, 0f);
        assertEquals(1f, RmlUiMediaBridge.getCinemaVolume(), 0f);
        ui.rmlMediaControl(7, RmlUiMediaBridge.CONTROL_RESUME, 0f, 0L);
        assertFalse(s.userPaused);
        // A seek older than the session's revision is dropped; revision 0 always applies.
        ui.rmlMediaControl(7, RmlUiMediaBridge.CONTROL_SEEK, 3f, 4L);
        // Revision 4 is older than 5, so the seek is dropped.
        assertEquals(2_500_000L, s.audioSeekUs);
        ui.rmlMediaControl(7, RmlUiMediaBridge.CONTROL_SEEK, 3f, 6L);
        // Revision 6 is newer, so the seek applies (3 s = 3,000,000 µs) and becomes the session's
        // revision.
        assertEquals(3_000_000L, s.audioSeekUs);
        ui.rmlMediaControl(7, RmlUiMediaBridge.CONTROL_SEEK, -1f, 0L);
        // Revision 0 skips the check and the negative time is clamped to 0; the stored revision
        // stays 6.
        assertEquals(0L, s.audioSeekUs);
        assertEquals(6L, s.revision);

        // Cinema volume is passed with id 0, which names no session.
        ui.rmlMediaControl(0, RmlUiMediaBridge.CONTROL_CINEMA_VOLUME, 0.8f, 0L);
        assertEquals(0.8f, RmlUiMediaBridge.getCinemaVolume(), 0f);
        // Reset to 1 because the value is static and would otherwise carry into other tests.
        ui.rmlMediaControl(0, RmlUiMediaBridge.CONTROL_CINEMA_VOLUME, 1f, 0L);
        ui.rmlMediaControl(7, RmlUiMediaBridge.CONTROL_STOP, 0f, 0L);
        assertNull(session(7));
        // Stopping removes the session from the map and sets its stopped flag.
        assertTrue(s.stopped.get());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void plateIsA128By32RgbaImageForUpTo32Bytes() {
        UI ui = new UI(game);
        // 128 by 32 pixels at 4 bytes each is 16,384 bytes; the text is encoded in windows-1252
        // with a braced colour code in front.
        assertEquals(128 * 32 * 4, ui.renderVehiclePlate("{FF0000}AB 123".getBytes(Charset.forName("windows-1252"))).length);
        // A second line shows in the image too.
        assertFalse(Arrays.equals(ui.renderVehiclePlate("AB".getBytes()), ui.renderVehiclePlate("AB\n12".getBytes())));
        // 33 bytes is one past the 32-byte limit, so the result is null; null input also gives
        // null.
        assertNull(ui.renderVehiclePlate(new byte[33]));
        assertNull(ui.renderVehiclePlate(null));
    }
}
