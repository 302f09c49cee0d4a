/*
 * Feeds a RecyclerView whose row 0 is a profile header and whose other rows are image items from a
 * HistoryLoadImages list. Because of the header, the item count is the number of images plus one,
 * and image lookups subtract one from the position. The constructor adds a scroll listener that
 * calls the inherited onLoadMoreListener once the last visible row is within five rows of the end.
 * It also caches the Google account that is signed in at that moment. onBindViewHolder fills the
 * header from the current User and builds image rows from images. setUser and setImages only swap
 * references, and nothing here tells the view to redraw.
 */
package de.melnevia.syght;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.squareup.picasso.Picasso;

import java.util.Date;
import java.util.Objects;

public class ViewAdapterProfile extends ViewAdapter {
    /**
     * Read once, in the constructor, so a later sign-in or sign-out has no effect on this adapter.
     * When it is null, the header is never filled and image rows take the non-owner branch, which
     * hides the share controls.
     */
    final  GoogleSignInAccount alreadyloggedAccount;
    private final Context mcontext;
    private final Activity mactivity;
    final SectionsPagerAdapter sectionsPagerAdapter_;

    FragmentProfile fragmentProfile;
    User user;
    /**
     * Both are rewritten on every scroll event and used only inside the scroll listener and its
     * log line.
     */
    private int lastVisibleItem, totalItemCount;
    /**
     * getItemViewType returns VIEW_TYPE_PROFILE only for position 0 and VIEW_TYPE_ITEM for all
     * other positions.
     */
    private final int VIEW_TYPE_ITEM = 0,  VIEW_TYPE_PROFILE = 2;

    /**
     * Number of rows short of the end at which more items are requested.
     */
    private final int visibleThreshold = 5;
    HistoryLoadImages images;

    public ViewAdapterProfile(Context context, RecyclerView recyclerView, SectionsPagerAdapter sectionsPagerAdapter,FragmentProfile fragmentProfile, User user, HistoryLoadImages images) {
        this.user = user;
        this.images = images;
        mcontext = context;
        mactivity = (Activity) context;
        sectionsPagerAdapter_ = sectionsPagerAdapter;
        if (fragmentProfile != null) {
            this.fragmentProfile = fragmentProfile;
        }

        // The cast needs a LinearLayoutManager already set on the RecyclerView. Any other manager
        // throws ClassCastException here, and no manager makes requireNonNull throw on the first
        // scroll.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // This count includes the header row, so 20 loaded images give 21.
                totalItemCount = Objects.requireNonNull(linearLayoutManager).getItemCount();
                if(totalItemCount > 0) {
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    Log.i("lastItem",lastVisibleItem + "/" + totalItemCount);

                    // Worked case: with 21 rows and last visible position 16, 21 <= 16 + 5, so
                    // more are requested; at position 15 they are not. Every scroll event that
                    // meets the test calls the listener again, so skipping repeat loads is left to
                    // the listener.
                    if (totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (onLoadMoreListener != null) {
                            onLoadMoreListener.onLoadMore();
                        }
                    }
                }
            }
        });

         alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(mcontext);
    }
    public void setImages(HistoryLoadImages images) {
        this.images = images;
    }
    public void setUser(User user) {
        this.user = user;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view;
        // Only the two declared view types are inflated; any other value reaches the
        // IllegalArgumentException below.
        if (viewType == VIEW_TYPE_ITEM) {
            view = LayoutInflater.from(mactivity).inflate(R.layout.view_item_in_history, viewGroup, false);
            return new ViewHolderImageItem(mcontext, mactivity, this.sectionsPagerAdapter_, view);
        } else if (viewType == VIEW_TYPE_PROFILE) {
            view = LayoutInflater.from(mactivity).inflate(R.layout.activity_profile, viewGroup, false);
            return new ViewHolderProfile(mcontext, mactivity, this.sectionsPagerAdapter_, view);
        }
        throw new IllegalArgumentException("unexpected viewType: " + viewType);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        if (viewHolder instanceof ViewHolderProfile) {
            final ViewHolderProfile profile = (ViewHolderProfile)viewHolder;
            // The header is filled only when someone is signed in and the user has an id.
            // Otherwise the holder keeps its inflated defaults and gets no click listeners.
            if (alreadyloggedAccount != null && user.getId() != null) {
                // The values are copied into the holder before update() is called, so it can read
                // them.
                profile.userName = user.getName();
                profile.email = user.getEmail();
                profile.ownPics = user.getCountImages();
                profile.ownViews = user.getCountViews();
                profile.ownComments = user.getCountComments();
                profile.ownFriends = user.getCountFriends();
                profile.ownLikes = user.getCountLikes();
                profile.lastLogin = user.getLastLogin();
                profile.areLinked = user.getAreLinked();
                profile.profilePic = user.getProfilePicture();

                // The id comparison decides own versus other profile. Your own profile shows
                // email, a settings icon and the picture-change control, and hides last login.
                // Another profile reverses this and shows a close icon.
                if (user.getId().equals(alreadyloggedAccount.getId())) {
                    profile.ownProfileLastLogin.setVisibility(View.GONE);
                    profile.ownProfileEmail.setVisibility(View.VISIBLE);
                    profile.ownProfileSettings.setImageResource(R.drawable.settings);
                    profile.changeProfilePic.setVisibility(View.VISIBLE);
                } else {
                    profile.ownProfileLastLogin.setVisibility(View.VISIBLE);
                    profile.ownProfileEmail.setVisibility(View.GONE);
                    profile.ownProfileSettings.setImageResource(R.drawable.close);
                    profile.changeProfilePic.setVisibility(View.GONE);
                }
                // Maps the relation string to a case number; any unlisted string leaves -1. Only
                // 0, 1 and 2 have branches below, so for "sentRequest" (3) or an unknown value a
                // tap does nothing.
                profile.ownProfileFollow.setOnClickListener(e -> {
                    int linkCase = -1;
                    switch (profile.areLinked) {
                        case "noFriends" -> linkCase = 0;
                        case "friends" -> linkCase = 1;
                        case "acceptRequest" -> linkCase = 2;
                        case "sentRequest" -> linkCase = 3;
                    }
                    switch (linkCase) {
                        case 0:
                            // freunschaftsanfrage verschicken
                            sectionsPagerAdapter_.globalFriends.uploadUser(user.getId(), "request");
                            Toast.makeText(mcontext, "Freundschaftsanfrage gesendet", Toast.LENGTH_SHORT).show();
                            sectionsPagerAdapter_.globalOffers.downloadOffers();
                        break;
                        case 1:
                            // Freundschaft beenden
                            new AlertDialog.Builder(mcontext)
                                    .setTitle("Freundschaft beenden")
                                    .setMessage("Wirklich beenden?")
                                    .setIcon(R.drawable.peoplecancel)
                                    .setPositiveButton("Yes", (dialog, whichButton) -> {
                                        sectionsPagerAdapter_.globalFriends.uploadUser(user.getId(), "delete");
                                        Toast.makeText(mcontext, "Freundschaft beendet", Toast.LENGTH_SHORT).show();
                                        sectionsPagerAdapter_.gotoProfile(user.getId());
                                        sectionsPagerAdapter_.globalFriends.downloadFriends();
                                        sectionsPagerAdapter_.globalOffers.downloadOffers();
                                    })
                                    .setNegativeButton("No", null).show();
                            break;
                        case 2:
                            // Freundschaft annehmen
                            sectionsPagerAdapter_.globalFriends.uploadUser(user.getId(), "accept");
                            Toast.makeText(mcontext, "Freundschaftsanfrage angenommen", Toast.LENGTH_SHORT).show();
                            sectionsPagerAdapter_.globalFriends.downloadFriends();
                            sectionsPagerAdapter_.gotoProfile(user.getId());
                            break;

                    }
                });
                // The same button works as settings or close. On your own profile it opens
                // ActivitySettings. On someone else's it returns to the signed-in user's profile
                // through fragmentProfile's pager adapter. requireNonNull throws if the account
                // has no id.
                profile.ownProfileSettings.setOnClickListener(e -> {
                    if (Objects.requireNonNull(alreadyloggedAccount.getId()).equals(user.getId())) {
                        mcontext.startActivity(new Intent(mcontext, ActivitySettings.class));
                    } else {
                        fragmentProfile.sectionsPagerAdapter_.gotoMeProfile(alreadyloggedAccount.getId(), false);
                    }
                });
                profile.update();
            }
        } else if (viewHolder instanceof ViewHolderImageItem) {
            final ViewHolderImageItem viewHolderImageItem  = (ViewHolderImageItem)viewHolder;
            // Adapter position 1 maps to image index 0 because row 0 is the header.
            final ImageItem item = images.get(position-1);
            viewHolderImageItem.bind(item);

            // getTime is in seconds and Date takes milliseconds, so 86400 becomes 86,400,000 ms.
            Date dateCreated = new Date(item.getTime() * 1000L);
            viewHolderImageItem.txtTime.setText(_DateTime.getDateFormatDisplay().format(dateCreated));
            viewHolderImageItem.txtName.setText(item.getUserName());
            viewHolderImageItem.txtDescription.setText(item.getDescription());
            // Hiding the view when empty keeps a blank line from taking space; getDescription must
            // not return null.
            if (item.getDescription().isEmpty()) {
                viewHolderImageItem.txtDescription.setVisibility(View.GONE);
            } else {
                viewHolderImageItem.txtDescription.setVisibility(View.VISIBLE);
            }

            // Delete controls are always hidden in profile history, whoever the viewer is.
            viewHolderImageItem.deleteIcon.setVisibility(View.GONE);
            viewHolderImageItem.deleteLink.setVisibility(View.GONE);
            // Owners see share, with like set to INVISIBLE so it still takes its space. Others
            // never see share, and like shows only while the item is not yet liked.
            if (alreadyloggedAccount != null && item.getOwnerId().equals(alreadyloggedAccount.getId())) {
                viewHolderImageItem.shareIcon.setVisibility(View.VISIBLE);
                viewHolderImageItem.shareLink.setVisibility(View.VISIBLE);
                viewHolderImageItem.likeIcon.setVisibility(View.INVISIBLE);
                viewHolderImageItem.likeLink.setVisibility(View.INVISIBLE);
            } else {
                viewHolderImageItem.shareIcon.setVisibility(View.GONE);
                viewHolderImageItem.shareLink.setVisibility(View.GONE);
                if (item.isLiked()) {
                    viewHolderImageItem.likeIcon.setVisibility(View.GONE);
                    viewHolderImageItem.likeLink.setVisibility(View.GONE);
                } else {
                    viewHolderImageItem.likeIcon.setVisibility(View.VISIBLE);
                    viewHolderImageItem.likeLink.setVisibility(View.VISIBLE);
                }
            }
            viewHolderImageItem.comments.setText(String.valueOf(item.getCommentCount()));
            viewHolderImageItem.views.setText(String.valueOf(item.getViewCount()));
            viewHolderImageItem.likes.setText(String.valueOf(item.getLikeCount()));

            // Loads the low-resolution copy, built from a fixed server path plus the item's image
            // path.
            Picasso.get().load("https://syght-host.example/syght/content_low/" + item.getImagePath()).into(viewHolderImageItem.imageView);
            // The holder's click listeners read the current item from this tag. It has to be set
            // on every bind, or a recycled holder's clicks would act on the item it showed before.
            viewHolderImageItem.mapLink.setTag(item);
        }
    }

    @Override
    public int getItemCount() {
       // A null list gives zero rows, so even the header is hidden until setImages supplies a
       // list.
       if(images == null) {
           return 0;
       } else {
           return images.size() + 1;
       }
    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        // Sets the listener field inherited from ViewAdapter, which the scroll listener calls.
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {
        if(position == 0) {
            return VIEW_TYPE_PROFILE;
        }
        return VIEW_TYPE_ITEM;
    }
}
