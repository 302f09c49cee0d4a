/*
 * Shows the profile held by GlobalVisibleProfile in one RecyclerView, with the user as header and
 * the images below, and lets the user replace the own profile picture. onCreate registers the
 * image-pick result handler, as AndroidX requires before the fragment starts. takeProfilePic
 * launches the picker through that handler, which uploads the chosen image and asks
 * GlobalVisibleProfile to reload. onCreateView and onDestroyView add and remove this fragment as a
 * listener, and onDataChanged pushes the reloaded user and images into the adapter on the UI
 * thread.
 */
package de.melnevia.syght;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.Objects;

/**
 * Profile tab: the profile shown by GlobalVisibleProfile, header first, then its images, paged
 * as the list is scrolled. The own profile can change its picture here.
 */
public class FragmentProfile extends Fragment implements DataChangedNotifier {
    public final SectionsPagerAdapter sectionsPagerAdapter_;
    private final GlobalVisibleProfile globalVisibleProfile;
    /**
     * A separate instance built from the construction context; in this class it is used only for
     * the picture upload.
     */
    private final _WebInterface webInterface_;
    private ViewAdapterProfile adapter;
    ActivityResultLauncher<Intent> pickProfilePicLauncher;

    public FragmentProfile(Context ctx, SectionsPagerAdapter sectionsPagerAdapter) {
        super();
        sectionsPagerAdapter_ = sectionsPagerAdapter;
        globalVisibleProfile = GlobalVisibleProfile.getInstance(ctx);
        webInterface_ = new _WebInterface(ctx);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The picked image goes up as the own profile picture; on success the shown profile
        // reloads.
        pickProfilePicLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(requireContext());
                    // A cancelled pick or a missing signed-in account ends here without an upload;
                    // the account id names whose picture is replaced.
                    if (result.getResultCode() != Activity.RESULT_OK || account == null)
                        return;
                    // With RESULT_OK the result intent and its content URI are required, and
                    // requireNonNull throws rather than uploading a null path.
                    String uri = Objects.requireNonNull(Objects.requireNonNull(result.getData()).getData()).toString();
                    webInterface_.uploadProfilePicture(uri, account.getId(), o_p -> {
                        // Any non-null answer counts as success; the reload then reaches this
                        // fragment through onDataChanged.
                        if (o_p != null) {
                            globalVisibleProfile.updateVisibleProfile();
                        } else {
                            Log.e("Syght", "uploadProfilePicture fehlgeschlagen");
                        }
                    });
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_profile, container, false);

        RecyclerView recycler = rootView.findViewById(R.id.recycler);
        recycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new ViewAdapterProfile(requireActivity(), recycler, sectionsPagerAdapter_, this,
                globalVisibleProfile.getUser(), globalVisibleProfile.getImages());
        adapter.setOnLoadMoreListener(globalVisibleProfile::loadMoreImages);
        recycler.setAdapter(adapter);

        globalVisibleProfile.addListener(this);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        globalVisibleProfile.removeListener(this);
        adapter = null;
        super.onDestroyView();
    }

    /**
     * Called by the profile header's change-picture button: lets the user pick an image.
     */
    public void takeProfilePic(FloatingActionButton button) {
        // ACTION_PICK over external image content opens the system's image picker, and the chosen
        // item's URI comes back as the result's data.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Needs onCreate to have run first, since the launcher is only assigned there.
        pickProfilePicLauncher.launch(intent);
    }

    /**
     * May be called off the UI thread; user and images may have been replaced, so both are set
     * again.
     */
    @Override
    public void onDataChanged(Listener listener) {
        Activity activity = getActivity();
        if (activity == null)
            return;
        activity.runOnUiThread(() -> {
            if (adapter != null) {
                adapter.setUser(globalVisibleProfile.getUser());
                adapter.setImages(globalVisibleProfile.getImages());
                adapter.notifyDataSetChanged();
            }
        });
    }
}
