/*
 * Shows one post: a preview image, description, counts, comments and actions that differ between
 * the post's owner and other users. onCreate reads the "viewId" and "url" extras, builds an
 * ImageItem for the url and subscribes to it. The detail views start invisible, and onDataChanged
 * fills and reveals them on the UI thread each time ImageItem reports data. Liking, commenting,
 * hashtag edits and deletion go through ImageItem, and sharing asks _WebInterface for a share URL.
 * Leaving by back, map, user name or delete returns to the parent or to ActivityMain with an
 * "action" extra telling it what to show.
 */
package de.melnevia.syght;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.app.NavUtils;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.squareup.picasso.Picasso;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityViewImageDetail extends AppCompatActivity implements DataChangedNotifier {
    TextView timeEditText;
    TextView likesEditText;
    TextView deleteLink;
    TextView commentsEditText;
    TextView userEditText;
    TextView viewsEditText;
    TextView shareLink;
    TextView likeLink;
    TextView mapLink;
    TextView descEditText;
    View mView;
    ImageItem imageItem;
    private ViewAdapterComments adapter;
    ImageView map,editHashtag,navigate,share,like,likeIcon,delete, emojicon_text_view;

    GoogleSignInAccount alreadyloggedAccount;
    ListView list;
    EmojiconEditText commentInput;
    /**
     * Id of the signed-in account, left empty when none is signed in. After a delete it selects
     * which profile ActivityMain opens.
     */
    String userId = "";
    final String userName = "";
    /**
     * These start empty so onCreate takes them from the intent's "viewId" and "url" extras.
     */
    String userIdPost = "";
    String imageUrlPost = "";

    private _WebInterface webInterface_;
    /**
     * Filled from the "url" field of the generateImageHash response, then passed on to the share
     * sheet.
     */
    String imageHashUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(getBaseContext());
        if (alreadyloggedAccount != null) {
            userId = alreadyloggedAccount.getId();
        }

        webInterface_ = new _WebInterface(this);

        if (userIdPost.isEmpty()) {
            userIdPost = getIntent().getStringExtra("viewId");
        }
        if (imageUrlPost.isEmpty()) {
            imageUrlPost = getIntent().getStringExtra("url");
        }
        // ImageItem loads the post's details and comments. Registering here makes it call
        // onDataChanged whenever its data changes.
        imageItem = new ImageItem(getBaseContext(), imageUrlPost, true);
        imageItem.addListener(this);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        mView = View.inflate(this, R.layout.view_item_in_detail, null);

        ImageView imageBitmap = mView.findViewById(R.id.imageView2);

        descEditText = mView.findViewById(R.id.txtDescription);

        commentsEditText = mView.findViewById(R.id.comments);
        commentInput = mView.findViewById(R.id.view_description);
        ImageView btn = mView.findViewById(R.id.submit);
        viewsEditText = mView.findViewById(R.id.views);
        likesEditText = mView.findViewById(R.id.likes);
        userEditText = mView.findViewById(R.id.txtUser);
        timeEditText = mView.findViewById(R.id.txtTime);

        likeIcon = mView.findViewById(R.id.imageLike);
        navigate = mView.findViewById(R.id.navigate);
        like = mView.findViewById(R.id.like);
        share = mView.findViewById(R.id.share);
        map = mView.findViewById(R.id.map);
        editHashtag = mView.findViewById(R.id.editHashtag);
        delete = mView.findViewById(R.id.delete);

        likeLink = mView.findViewById(R.id.likeText);
        shareLink = mView.findViewById(R.id.shareText);
        deleteLink = mView.findViewById(R.id.deleteText);
        mapLink = mView.findViewById(R.id.gotoMap);

        descEditText.setClickable(false);
        descEditText.setFocusable(false);

        // Hidden until onDataChanged supplies data. INVISIBLE keeps the layout space, so the
        // screen does not shift when the values appear. The owner check below then overrides
        // visibility for the action buttons.
        commentsEditText.setVisibility(View.INVISIBLE);
        viewsEditText.setVisibility(View.INVISIBLE);
        likesEditText.setVisibility(View.INVISIBLE);
        userEditText.setVisibility(View.INVISIBLE);
        timeEditText.setVisibility(View.INVISIBLE);
        likeIcon.setVisibility(View.INVISIBLE);
        like.setVisibility(View.INVISIBLE);
        share.setVisibility(View.INVISIBLE);
        map.setVisibility(View.INVISIBLE);
        editHashtag.setVisibility(View.INVISIBLE);
        delete.setVisibility(View.INVISIBLE);
        likeLink.setVisibility(View.INVISIBLE);
        shareLink.setVisibility(View.INVISIBLE);
        deleteLink.setVisibility(View.INVISIBLE);
        mapLink.setVisibility(View.INVISIBLE);
        descEditText.setVisibility(View.INVISIBLE);

        navigate.setOnClickListener(v -> { // google maps app
            // Locale.ENGLISH forces a dot decimal separator, so 52.5 never becomes "52,5" under a
            // German locale and breaks the coordinate pair. The result asks for directions to
            // latitude,longitude labelled "Syght".
            String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)",
                    imageItem.getLatitude(), imageItem.getLongitude(), "Syght");
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setPackage("com.google.android.apps.maps");
            // Tries the Google Maps app first, then any app that handles the URI, and shows a
            // toast only when neither exists.
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                try {
                    Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse(uri));
                    startActivity(unrestrictedIntent);
                } catch (ActivityNotFoundException innerEx) {
                    Toast.makeText(getBaseContext(), "Please install a maps application",
                            Toast.LENGTH_LONG).show();
                }
            }
        });

        map.setOnClickListener(v -> gotoMap());

        mapLink.setOnClickListener(v -> gotoMap());

        share.setOnClickListener(v -> generateImageHash(imageItem.getImagePath()));

        shareLink.setOnClickListener(v -> generateImageHash(imageItem.getImagePath()));

        editHashtag.setOnClickListener(v -> {
            // Edit mode is tracked by the icon alone: a drawable sharing the edit icon's constant
            // state means not editing. The first tap switches to the ok3 icon, makes the
            // description editable and opens the keyboard. The next tap closes the keyboard, locks
            // the field and saves via updateHashtag.
            if(editHashtag.getDrawable().getConstantState() ==
                    Objects.requireNonNull(AppCompatResources.
                            getDrawable(getBaseContext(),R.drawable.edit)).getConstantState()) {
                editHashtag.setImageResource(R.drawable.ok3);
                descEditText.setClickable(true);
                descEditText.setFocusable(true);
                descEditText.setFocusableInTouchMode(true);
                descEditText.requestFocus();
                descEditText.setBackgroundResource(R.drawable.back);
                showKeyboard();
            } else {
                hideKeyboard(v);
                descEditText.clearFocus();
                descEditText.setClickable(false);
                descEditText.setFocusable(false);
                descEditText.setBackgroundResource(0);
                editHashtag.setImageResource(R.drawable.edit);
                updateHashtag(descEditText.getText().toString());
            }
        });

        like.setOnClickListener(v -> {
            if (alreadyloggedAccount != null) {
                // The toast is shown right after sendLike is called, not after a server reply. The
                // like icon updates when ImageItem next reports data.
                imageItem.sendLike();
                Toast.makeText(getBaseContext(),"You liked it",Toast.LENGTH_SHORT).show();
            }
        });

        likeLink.setOnClickListener(v -> {
            if (alreadyloggedAccount != null) {
                imageItem.sendLike();
                Toast.makeText(getBaseContext(),"You liked it",Toast.LENGTH_SHORT).show();
            }
        });

        delete.setOnClickListener(v -> {
            if (alreadyloggedAccount != null) {
                deletePost();
            }
        });

        deleteLink.setOnClickListener(v -> {
            if (alreadyloggedAccount != null) {
                deletePost();
            }
        });

        // Compares the post owner's id with the signed-in id. The owner gets share, edit and
        // delete, and everyone else gets like. Without a signed-in account, all of these stay
        // INVISIBLE from above.
        if (alreadyloggedAccount != null) {
            if (userIdPost.equals(alreadyloggedAccount.getId())) {
                like.setVisibility(View.GONE);
                likeLink.setVisibility(View.GONE);
                share.setVisibility(View.VISIBLE);
                shareLink.setVisibility(View.VISIBLE);
                editHashtag.setVisibility(View.VISIBLE);
                deleteLink.setVisibility(View.VISIBLE);
                delete.setVisibility(View.VISIBLE);
            }
            else {
                like.setVisibility(View.VISIBLE);
                likeLink.setVisibility(View.VISIBLE);
                share.setVisibility(View.GONE);
                shareLink.setVisibility(View.GONE);
                editHashtag.setVisibility(View.GONE);
                deleteLink.setVisibility(View.GONE);
                delete.setVisibility(View.GONE);
            }

        }

        // Opens the post owner's profile in ActivityMain. CLEAR_TOP together with finish drops
        // this screen from the back stack.
        userEditText.setOnClickListener(v -> {
            Intent intent = new Intent(getBaseContext(), ActivityMain.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("action", "gotoUserProfile");
            intent.putExtra("viewId", userIdPost);
            intent.putExtra("userName", userName);
            startActivity(intent);
            finish();
        });

        // The inline preview loads a low-resolution path built from the url extra. Tapping it
        // opens ActivityView with the full-resolution path for the same extra.
        Picasso.get().load("https://media.example/syght/content_low/" + getIntent().getStringExtra("url")).into(imageBitmap);
        imageBitmap.setOnClickListener(v -> {
            Intent myIntent = new Intent(getBaseContext(), ActivityView.class);
            myIntent.putExtra("url", "https://media.example/syght/content/" + getIntent().getStringExtra("url"));
            startActivity(myIntent);
        });

        // The adapter starts with ImageItem's current comment list, and onDataChanged later swaps
        // in the refreshed list.
        adapter = new ViewAdapterComments(this, imageItem.getCommentList());
        list = mView.findViewById(R.id.listComments);
        list.setAdapter(adapter);

        SwipeRefreshLayout swipeRefreshLayout = mView.findViewById(R.id.swipeRefreshLayout);
        // The spinner stops immediately rather than when the download finishes. The new data
        // reaches the screen through onDataChanged.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            imageItem.downloadImageDetails();
            swipeRefreshLayout.setRefreshing(false);
        });

        commentInput.setHint("Write a comment...");

        btn.setOnClickListener(v -> {
            try {
                // The comment is URL-encoded as UTF-8, so "nice pic!" is sent as "nice+pic%21".
                // Empty input encodes to "" and returns before anything is cleared or uploaded.
                String commentInputEncoded = URLEncoder.encode(commentInput.getText().toString(),"UTF-8");
                if (commentInputEncoded.isEmpty()) return;
                hideKeyboard(commentInput);
                commentInput.setText("");
                imageItem.uploadComment(commentInputEncoded);
                emojicon_text_view = findViewById(R.id.emojicon_text_view);
                EmojIconActions emojIcon = new EmojIconActions(getBaseContext(), emojicon_text_view.getRootView(), commentInput, emojicon_text_view);
                emojIcon.ShowEmojIcon();

            } catch (UnsupportedEncodingException e) {
                Log.e("Syght", "Update Comment: " + e);
            }
        });
        // The content view must be set before the activity-level findViewById for the emoji view.
        // Until then, the activity's view hierarchy does not contain mView.
        setContentView(mView);
        emojicon_text_view = findViewById(R.id.emojicon_text_view);
        EmojIconActions emojIcon = new EmojIconActions(getBaseContext(), emojicon_text_view.getRootView(), commentInput, emojicon_text_view);
        emojIcon.ShowEmojIcon();

    }

    /**
     * Posts the image path to the "generateImageHash" call, reads "url" from the JSON reply and
     * opens a share chooser with it. A missing "url" field is only logged, and nothing is shared.
     */
    private void generateImageHash(String imgPath) {
        Log.d("Syght","Image Hash generieren");
        HashMap<String, String> postDataParams = new HashMap<>();
        postDataParams.put("imgPath",imgPath);

        webInterface_.webConnect("generateImageHash", postDataParams, true,(Object result) -> {
            JSONObject json = (JSONObject) result;
            try {
                imageHashUrl = json.getString("url");
                _SocialMediaLinks.shareLink(this, getBaseContext().getResources().getString(R.string.shareImage),imageHashUrl);
            } catch (JSONException e) {
                Log.e("Syght","generateImageHash aufgerufen:" + e);
                e.printStackTrace(System.out);
            }
        });
    }

    /**
     * Passes the post's location and display fields to ActivityMain with action "gotoMap", then
     * finishes so Back does not return here.
     */
    public void gotoMap() {
        Intent intent = new Intent(getBaseContext(), ActivityMain.class);
        Objects.requireNonNull(intent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("action", "gotoMap");
        intent.putExtra("imgPath",imageItem.getImagePath());
        intent.putExtra("userName", imageItem.getUserName());
        intent.putExtra("description", imageItem.getDescription());
        intent.putExtra("latitude", imageItem.getLatitude());
        intent.putExtra("longitude", imageItem.getLongitude());
        intent.putExtra("vid", imageItem.getOwnerId());
        intent.putExtra("time", imageItem.getTime());
        intent.putExtra("comments", imageItem.getCommentCount());
        intent.putExtra("views", imageItem.getViewCount());
        intent.putExtra("likes", imageItem.getLikeCount());
        intent.putExtra("liked", imageItem.isLiked());
        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        GlobalFeed.getInstance(getBaseContext()).updateImage(imageItem.getImagePath());
        GlobalVisibleProfile.getInstance(getBaseContext()).updateImage(imageItem.getImagePath());
        GlobalMapData.getInstance(getBaseContext()).updateImage(imageItem.getImagePath());
        Intent intent = NavUtils.getParentActivityIntent(this);
        Objects.requireNonNull(intent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    public void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED keeps the keyboard open even after focus moves, until hideKeyboard closes
        // it.
        Objects.requireNonNull(imm).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The window token of the given view identifies the window whose keyboard is closed; the
        // view itself needs no focus.
        Objects.requireNonNull(imm).hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Encodes the edited text like comments, skips empty input and text equal to the current
     * description, and otherwise sends it through ImageItem.
     */
    private void updateHashtag(String hashtag) {
        String descEncoded;
        try {
            descEncoded = URLEncoder.encode(hashtag, "UTF-8");
            if (descEncoded.matches("")) return;
            if (descEncoded.equals(imageItem.getDescription())) return;
            imageItem.updateHashtag(descEncoded);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace(System.out);
        }
    }

    @Override
    public void onDataChanged(Listener listener) {
        runOnUiThread(() -> {

            // Rewrites every field from ImageItem on each notification, so repeated calls simply
            // redraw the latest values.
            commentsEditText.setText(Long.toString(imageItem.getCommentCount()));
            viewsEditText.setText(Long.toString(imageItem.getViewCount()));
            likesEditText.setText(Long.toString(imageItem.getLikeCount()));
            // The stored time is multiplied by 1000 to get Date milliseconds; for example, 60
            // becomes 60000 ms.
            Date date = new Date(imageItem.getTime() * 1000L);
            timeEditText.setText(_DateTime.getDateFormatDisplay().format(date));
            userEditText.setText(imageItem.getUserName());
            descEditText.setText(imageItem.getDescription());

            // A liked post shows the filled like icon and hides both like actions, so it cannot be
            // liked again from this screen. Otherwise the outline icon is shown.
            if (imageItem.isLiked()) {
                likeIcon.setImageResource(R.drawable.like2);
                likeIcon.setVisibility(View.VISIBLE);
                like.setVisibility(View.GONE);
                likeLink.setVisibility(View.GONE);
            }
            else {
                likeIcon.setImageResource(R.drawable.like);
                likeIcon.setVisibility(View.VISIBLE);
            }
            adapter.setCommentList(imageItem.getCommentList());
            adapter.notifyDataSetChanged();
            commentsEditText.setVisibility(View.VISIBLE);
            viewsEditText.setVisibility(View.VISIBLE);
            likesEditText.setVisibility(View.VISIBLE);
            timeEditText.setVisibility(View.VISIBLE);
            userEditText.setVisibility(View.VISIBLE);
            descEditText.setVisibility(View.VISIBLE);
            map.setVisibility(View.VISIBLE);
            mapLink.setVisibility(View.VISIBLE);
        });

    }

    /**
     * Nothing is deleted until the user confirms; "No" only closes the dialog. "Yes" deletes the
     * post through ImageItem and opens the signed-in user's own profile in ActivityMain. It then
     * finishes and resets the news cache and refreshes the visible profile, so the removed post
     * disappears from both.
     */
    void deletePost() {
        new AlertDialog.Builder(this)
                .setTitle("Delete post")
                .setMessage("Do you really want to delete your post?")
                .setIcon(R.drawable.delete)
                .setPositiveButton("Yes",
                        (dialog, which) -> {
                            imageItem.deleteImage();
                            Toast.makeText(getBaseContext(),"Post successfully deleted",Toast.LENGTH_LONG).show();
                            hideKeyboard(commentInput);
                            Intent intent = new Intent(getBaseContext(), ActivityMain.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("action", "gotoUserProfile");
                            intent.putExtra("viewId", userId);
                            startActivity(intent);
                            finish();
                            GlobalNews.getInstance(getBaseContext()).reset();
                            GlobalVisibleProfile.getInstance(getBaseContext()).updateVisibleProfile();
                        })
                .setNegativeButton("No", null).show();
    }
}
