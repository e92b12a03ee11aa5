/*
 * Builds the same list screen as the favorites fragment, but marks the adapter with true, hides
 * the Community button, and passes codes 1, 5 and 12 to the search field, search button and
 * refresh listeners. The first host load runs inline at the end of onCreateView.
 */
package es.caldetro.launcher.ui.fragment;

import app.export.ExportListener;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.host.HostAdapter;

import launcher.ui.actions.SearchEditorActionListener;

import handlers.ViewClickListener;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import es.caldetro.launcher.R;

import java.util.ArrayList;

public class HostedServersFragment extends Fragment {

    public HostAdapter serverAdapter;

    public ArrayList servers;

    public SwipeRefreshLayout refreshLayout;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_servers, parent, false);

        this.servers = new ArrayList<>();

        RecyclerView recyclerView = view.findViewById(R.id.cardList);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), new LinearLayoutManager(view.getContext()).getOrientation()));
        // True here selects the hosted variant inside HostAdapter; the favorites list passes
        // false.
        this.serverAdapter = new HostAdapter(getActivity(), this.servers, true);
        recyclerView.setAdapter(this.serverAdapter);

        TextInputEditText query = view.findViewById(R.id.appAddres);
        query.setOnEditorActionListener(new SearchEditorActionListener(this, query, 1));


        view.findViewById(R.id.buttonSearch).setOnClickListener(new ViewClickListener(5, this));

        ((MaterialButton)view.findViewById(R.id.Community)).setVisibility(View.GONE);

        this.refreshLayout = view.findViewById(R.id.refresh);
        this.refreshLayout.setOnRefreshListener(new ExportListener(12, this));

        // This runs only after refreshLayout and serverAdapter have been assigned, since both are
        // dereferenced. The spinner is cleared as soon as loadHosts returns.
        this.refreshLayout.setRefreshing(true);
        this.serverAdapter.loadHosts();
        this.refreshLayout.setRefreshing(false);

        return view;
    }
}
