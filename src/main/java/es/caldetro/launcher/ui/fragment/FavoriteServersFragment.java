/*
 * Builds a list screen of servers. onCreateView inflates the list layout, gives a HostAdapter a
 * new empty list, and wires the search field, search button, pull-to-refresh and Community button
 * to listeners that receive this fragment. It then loads hosts once through refresh(). The adapter
 * gets false as its third argument, where the hosted list passes true.
 */
package es.caldetro.launcher.ui.fragment;

import app.export.ExportListener;

import account.ActionClickListener;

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

public class FavoriteServersFragment extends Fragment {

    public HostAdapter serverAdapter;
    public SwipeRefreshLayout refreshLayout;

    /**
     * Backing list handed to the adapter. A new empty list replaces it each time onCreateView builds the
     * view.
     */
    public ArrayList servers;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_list_servers, parent, false);

        servers = new ArrayList<>();

        RecyclerView recyclerView = view.findViewById(R.id.cardList);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // A LinearLayoutManager built with only a context is vertical, so the divider orientation
        // matches the layout manager set on the previous line.
        recyclerView.addItemDecoration(new DividerItemDecoration(recyclerView.getContext(), new LinearLayoutManager(view.getContext()).getOrientation()));
        serverAdapter = new HostAdapter(getActivity(), servers, false);
        recyclerView.setAdapter(serverAdapter);

        TextInputEditText query = view.findViewById(R.id.appAddres);
        // The listener receives this fragment, the field and code 0; the hosted list passes 1 for
        // the same field.
        query.setOnEditorActionListener(new SearchEditorActionListener(this, query, 0));

        refreshLayout = view.findViewById(R.id.refresh);
        // The numeric first arguments here and on the search button are passed through to the
        // listener classes as they stand; the hosted list uses 12 and 5 instead of 11 and 4.
        refreshLayout.setOnRefreshListener(new ExportListener(11, this));


        view.findViewById(R.id.buttonSearch).setOnClickListener(new ViewClickListener(4, this));
        ((MaterialButton)view.findViewById(R.id.Community)).setOnClickListener(new ActionClickListener(this, 2, inflater));

        // This must come after refreshLayout and serverAdapter are assigned above, because
        // refresh() dereferences both.
        refresh();

        return view;
    }

    /**
     * Only valid after onCreateView has run. Until then both fields are null.
     */
    public final void refresh() {
        // The indicator is turned off as soon as loadHosts returns, in the same call that turned
        // it on.
        refreshLayout.setRefreshing(true);
        serverAdapter.loadHosts();
        refreshLayout.setRefreshing(false);
    }

}
