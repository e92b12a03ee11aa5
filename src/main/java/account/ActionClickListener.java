package account;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.backup.BackupUtils;
import app.host.HostAdapter;

import es.caldetro.launcher.R;
import es.caldetro.launcher.ui.fragment.FavoriteServersFragment;

/**
 * The add button of the favourite server list (kind 2): a dialog asks for an address and a name,
 * the server is written to the favourites file and the list is loaded again.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final FavoriteServersFragment fragment;
    public final int kind;
    public final LayoutInflater inflater;

    public ActionClickListener(FavoriteServersFragment fragment, int kind, LayoutInflater inflater) {
        this.fragment = fragment;
        this.kind = kind;
        this.inflater = inflater;
    }

    @Override
    public final void onClick(View v) {
        FavoriteServersFragment fragment = this.fragment;
        View form = inflater.inflate(R.layout.dialog_add_server, null);
        EditText address = form.findViewById(R.id.add_server_address);
        EditText name = form.findViewById(R.id.add_server_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.requireContext());
        builder.setTitle("Añadir servidor");
        builder.setView(form);
        builder.setPositiveButton("Añadir", (dialog, which) -> {
            String host = address.getText().toString().trim();
            if (host.isEmpty()) return;
            // Without a name the address stands for it.
            String title = name.getText().toString().trim();
            if (!BackupUtils.addRecordIfAbsent(fragment.requireActivity(),
                    HostAdapter.recordKey(host, title.isEmpty() ? host : title))) {
                Toast.makeText(fragment.requireContext(), "Ya está en favoritos", Toast.LENGTH_SHORT).show();
            }
            fragment.refresh();
        });
        builder.setNegativeButton("Cancelar", null);
        builder.show();
    }
}
