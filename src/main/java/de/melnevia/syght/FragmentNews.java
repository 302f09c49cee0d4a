/*
 * Shows GlobalNews's entries in a RecyclerView. onCreateView builds the adapter, ties scroll
 * paging to GlobalNews.downloadNews and registers for changes. onDestroyView unregisters and drops
 * the adapter, and onDataChanged redraws on the UI thread.
 */
package de.melnevia.syght;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * News tab: the entries of GlobalNews, paged as the list is scrolled.
 */
public class FragmentNews extends Fragment implements DataChangedNotifier {
    private final GlobalNews globalNews;
    private ViewAdapterNews adapter;

    public FragmentNews(Context ctx) {
        super();
        globalNews = GlobalNews.getInstance(ctx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_news, container, false);

        RecyclerView recycler = rootView.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter's context must be the ActivityMain: ViewHolderNews casts it.
        adapter = new ViewAdapterNews(requireActivity(), recycler);
        // Unlike the feed and profile tabs, this adapter is handed no list, so onDataChanged only
        // notifies and never passes on new data.
        adapter.setOnLoadMoreListener(globalNews::downloadNews);
        recycler.setAdapter(adapter);

        globalNews.addListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        globalNews.removeListener(this);
        adapter = null;
        super.onDestroyView();
    }

    /**
     * May be called off the UI thread.
     */
    @Override
    public void onDataChanged(Listener listener) {
        Activity activity = getActivity();
        if (activity == null)
            return;
        // The null check covers a change that was queued before onDestroyView cleared the adapter.
        activity.runOnUiThread(() -> {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        });
    }
}
