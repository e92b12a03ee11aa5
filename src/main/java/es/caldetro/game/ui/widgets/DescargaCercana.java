package es.caldetro.game.ui.widgets;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import es.caldetro.game.R;

/**
 * Small panel with the name and progress of a file that the game downloads nearby. It shows while
 * the progress is between 0 and 99 and hides at 100 or on a negative value.
 */
public class DescargaCercana {
    private final View layout;
    private final TextView nombre;
    private final ProgressBar progreso;

    public DescargaCercana(Activity act) {
        layout = act.getLayoutInflater().inflate(R.layout.descarga_cercana_layout, null);
        act.addContentView(layout, new ViewGroup.LayoutParams(-1, -1));
        nombre = layout.findViewById(R.id.descarga_nombre);
        progreso = layout.findViewById(R.id.descarga_progreso);
        layout.setVisibility(View.GONE);
    }

    public void mostrar(String fileName, int progress) {
        if (fileName == null || progress < 0 || progress >= 100) {
            layout.setVisibility(View.GONE);
            return;
        }
        nombre.setText(layout.getResources().getString(R.string.descarga_progreso, fileName, progress));
        progreso.setProgress(progress);
        layout.setVisibility(View.VISIBLE);
    }
}
