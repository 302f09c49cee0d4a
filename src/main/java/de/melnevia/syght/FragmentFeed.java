/*
 * Shows GlobalFeed's images in a RecyclerView and keeps it current. onCreateView builds a
 * ViewAdapterFeed over the feed's current list, ties scroll paging to GlobalFeed.loadMoreImages
 * and registers as a listener. onDataChanged hands the feed's current list to the adapter on the
 * UI thread, and onDestroyView unregisters and drops the adapter. The adapter field is the state
 * these share; its null check lets a change that arrives after the view is gone pass without
 * effect.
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
 * Feed tab: the friends' and own images from GlobalFeed, paged as the list is scrolled.
 */
public class FragmentFeed extends Fragment implements DataChangedNotifier {
    private final SectionsPagerAdapter sectionsPagerAdapter_;
    private final GlobalFeed globalFeed;
    private ViewAdapterFeed adapter;

    public FragmentFeed(Context ctx, SectionsPagerAdapter sectionsPagerAdapter) {
        super();
        sectionsPagerAdapter_ = sectionsPagerAdapter;
        globalFeed = GlobalFeed.getInstance(ctx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_feed, container, false);

        RecyclerView recycler = rootView.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ViewAdapterFeed(requireActivity(), globalFeed.getImages(), recycler, sectionsPagerAdapter_);
        adapter.setOnLoadMoreListener(globalFeed::loadMoreImages);
        recycler.setAdapter(adapter);

        globalFeed.addListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregistering stops further callbacks; a callback already queued with runOnUiThread
        // still runs, finds adapter null and does nothing.
        globalFeed.removeListener(this);
        adapter = null;
        super.onDestroyView();
    }

    /**
     * May be called off the UI thread; the list may have been built anew, so it is set again.
     */
    @Override
    public void onDataChanged(Listener listener) {
        Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(() -> {
            if (adapter != null) {
                // The list is fetched again rather than kept, because GlobalFeed replaces its
                // HistoryLoadImages whenever the friends or the upload queue change.
                adapter.setImages(globalFeed.getImages());
                adapter.notifyDataSetChanged();
            }
        });
    }
}
