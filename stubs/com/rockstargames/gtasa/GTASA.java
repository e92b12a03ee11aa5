package com.rockstargames.gtasa;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the game engine's host activity, which ships with the engine and is not part of
 * this repository. It holds only what the game activity calls and overrides: a plain main view
 * set as content, in place of the engine's render surface, and a render scale of 1, because that
 * view is drawn at its own size. It renders nothing; the engine's native side is not rebuilt.
 */
public class GTASA extends Activity {
    private View mainView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainView = new View(this);
        setContentView(mainView);
    }

    /** The view the overlays are laid over; null before onCreate. */
    public View GetMainView() {
        return mainView;
    }

    /** Render width over view width. */
    public float renderScaleX() {
        return 1f;
    }

    /** Render height over view height. */
    public float renderScaleY() {
        return 1f;
    }

    @Override
    public void onStart() { super.onStart(); }

    @Override
    public void onRestart() { super.onRestart(); }

    @Override
    public void onResume() { super.onResume(); }

    @Override
    public void onPause() { super.onPause(); }

    @Override
    public void onStop() { super.onStop(); }

    @Override
    public void onDestroy() { super.onDestroy(); }

    @Override
    public void onBackPressed() { super.onBackPressed(); }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) { return super.dispatchKeyEvent(event); }

    @Override
    public boolean onTouchEvent(MotionEvent event) { return super.onTouchEvent(event); }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) { return super.onGenericMotionEvent(event); }
}
