package handlers;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;

import es.caldetro.launcher.R;

import launcher.ui.actions.SearchEditorActionListener;

/**
 * The search buttons of the server lists: 4 on the favourite page, 5 on the hosted page. A tap
 * searches as the keyboard's search key does.
 */
public final class ViewClickListener implements View.OnClickListener {
    public final int kind;
    public final Fragment fragment;

    public ViewClickListener(int kind, Fragment fragment) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        TextInputEditText query = fragment.requireView().findViewById(R.id.appAddres);
        new SearchEditorActionListener(fragment, query, kind == 4 ? 0 : 1)
                .onEditorAction(query, EditorInfo.IME_ACTION_SEARCH, null);
    }
}
