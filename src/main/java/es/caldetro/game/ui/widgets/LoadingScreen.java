/*
 * A loading overlay is added over the activity content and starts hidden; PantallaCarga.aplicar
 * receives its logo and panel views. aviso shows a message along with the overlay, and show(false)
 * hides the overlay and clears the message.
 */
package es.caldetro.game.ui.widgets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import es.caldetro.game.R;

public class LoadingScreen {
    ConstraintLayout layout;

    public LoadingScreen(Activity act) {
        layout = (ConstraintLayout) act.getLayoutInflater().inflate(R.layout.loading_screen_layout, null);
        act.addContentView(layout, new ViewGroup.LayoutParams(-1, -1));
        show(false);
        PantallaCarga.aplicar(act,
                (ImageView) layout.findViewById(R.id.loading_logo),
                layout.findViewById(R.id.loading_panel));
    }

    public void aviso(String texto) {
        TextView aviso = layout.findViewById(R.id.loading_text);
        // Null or empty text hides both the message and the whole overlay, so clearing the message
        // also ends the loading screen.
        if (texto == null || texto.isEmpty()) {
            aviso.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
        } else {
            aviso.setText(texto);
            aviso.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);
        }
    }

    public void show(boolean state) {
        layout.setVisibility(state ? View.VISIBLE : View.GONE);
        // Hiding goes through aviso(null) so that an old message never reappears on the next
        // show(true).
        if (!state) aviso(null);
    }
}
