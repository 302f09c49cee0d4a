/*
 * Shows two lists, the friends and requests from GlobalFriends and the offers from GlobalOffers,
 * each through its own ListView adapter. A tap on either list calls
 * SectionsPagerAdapter.gotoProfile with the id of that row. The fragment registers with both
 * singletons in onCreateView and leaves both in onDestroyView. A change from either one redraws
 * both lists on the UI thread.
 */
package de.melnevia.syght;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

/**
 * Friends tab: friends and requests from GlobalFriends, then the offers from GlobalOffers; a tap
 * on a row opens that user's profile.
 */
public class FragmentUser extends Fragment implements DataChangedNotifier {
    private final SectionsPagerAdapter sectionsPagerAdapter_;
    private final GlobalFriends globalFriends;
    private final GlobalOffers globalOffers;
    private ViewAdapterUser userAdapter;
    private ViewAdapterOffers offersAdapter;

    public FragmentUser(Context ctx, SectionsPagerAdapter sectionsPagerAdapter) {
        super();
        sectionsPagerAdapter_ = sectionsPagerAdapter;
        globalFriends = GlobalFriends.getInstance(ctx);
        globalOffers = GlobalOffers.getInstance(ctx);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user, container, false);

        // Both adapters read the live lists of the singletons, so a notify is enough to redraw.
        ListView userList = rootView.findViewById(R.id.listUser);
        userAdapter = new ViewAdapterUser(requireActivity(), globalFriends.getUser());
        userList.setAdapter(userAdapter);
        // The user is looked up by position in the live list at tap time, so the id matches what
        // the row currently shows.
        userList.setOnItemClickListener((a, v, position, rowid) ->
                sectionsPagerAdapter_.gotoProfile(globalFriends.getUser(position).getId()));

        ListView offersList = rootView.findViewById(R.id.listOffers);
        offersAdapter = new ViewAdapterOffers(requireActivity(), globalOffers.getOffers());
        offersList.setAdapter(offersAdapter);
        offersList.setOnItemClickListener((a, v, position, rowid) ->
                sectionsPagerAdapter_.gotoProfile(globalOffers.getOffer(position).getId()));

        globalFriends.addListener(this);
        globalOffers.addListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Both removals mirror the two addListener calls; leaving one out would keep this fragment
        // registered after its view is gone.
        globalFriends.removeListener(this);
        globalOffers.removeListener(this);
        userAdapter = null;
        offersAdapter = null;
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
        // The listener argument is not checked, so one change from either singleton notifies both
        // adapters, each guarded against a view already destroyed.
        activity.runOnUiThread(() -> {
            if (userAdapter != null)
                userAdapter.notifyDataSetChanged();
            if (offersAdapter != null)
                offersAdapter.notifyDataSetChanged();
        });
    }
}
