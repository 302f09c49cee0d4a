/*
 * Holds the views of one image row and sets up all of its click handlers once, in the constructor.
 * Every handler finds its image through the tag on mapLink, which the adapter sets on each bind.
 * Taps on the image open ActivityViewImageDetail for a result, like controls send a like, map
 * controls go to the map and the name opens the owner's profile. Share controls first get a share
 * URL from the server through generateImageHash and then pass it to _SocialMediaLinks. bind adds a
 * whole-row click that opens the same detail screen.
 */
package de.melnevia.syght;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewHolderImageItem extends RecyclerView.ViewHolder {
    private final Context mcontext;
    private final Activity mactivity;
    public final TextView
            txtName, txtTime, txtDescription, comments, views, likes,
            mapLink, shareLink, deleteLink, likeLink;

    public final ImageView
            imageView, deleteIcon, mapIcon, shareIcon, likeIcon, imageLike, editHashtag, navigation;

    /**
     * Holds the latest share URL; each server response overwrites it.
     */
    String imageHashUrl;

    /**
     * Each holder creates its own web interface, which is used only by generateImageHash.
     */
    final _WebInterface webInterface_;

    public ViewHolderImageItem(Context context, Activity activity, SectionsPagerAdapter sectionsPagerAdapter, View itemView) {
        super(itemView);
        mcontext = context;
        mactivity = activity;

        webInterface_ = new _WebInterface(context);

        txtName = itemView.findViewById(R.id.txtUser);
        txtTime = itemView.findViewById(R.id.txtTime);
        txtDescription = itemView.findViewById(R.id.txtDescription);
        comments = itemView.findViewById(R.id.comments);
        views = itemView.findViewById(R.id.views);
        likes = itemView.findViewById(R.id.likes);
        mapLink = itemView.findViewById(R.id.gotoMap);
        mapIcon = itemView.findViewById(R.id.map);
        shareIcon = itemView.findViewById(R.id.share);
        shareLink = itemView.findViewById(R.id.shareText);

        imageView = itemView.findViewById(R.id.imageView2);
        imageLike = itemView.findViewById(R.id.imageLike);
        likeLink = itemView.findViewById(R.id.likeText);
        likeIcon = itemView.findViewById(R.id.like);
        deleteLink = itemView.findViewById(R.id.deleteText);

        deleteIcon = itemView.findViewById(R.id.delete);

        editHashtag = itemView.findViewById(R.id.editHashtag);
        // Hidden at construction, and nothing in this class shows it again.
        editHashtag.setVisibility(View.GONE);

        navigation = itemView.findViewById(R.id.navigate);
        navigation.setVisibility(View.GONE);

        // Reads the item at tap time instead of capturing it, so a recycled holder uses its
        // current item.
        imageView.setOnClickListener(e -> {
            final ImageItem image = (ImageItem)mapLink.getTag();
            Intent intent = new Intent(mcontext, ActivityViewImageDetail.class);
            intent.putExtra("url", image.getImagePath());
            intent.putExtra("viewId", image.getOwnerId());
            mactivity.startActivityForResult(intent, 17);
        });

        // The toast appears right away, whatever the result of sendLike. The like controls stay
        // visible until the row is bound again.
        likeIcon.setOnClickListener(e -> {
            final ImageItem image =  (ImageItem) mapLink.getTag();
            image.sendLike();
            Toast.makeText(context, "You liked it", Toast.LENGTH_SHORT).show();
        });

        // Does the same as the like icon; the anonymous class field just holds the item read on
        // each tap.
        likeLink.setOnClickListener(new View.OnClickListener() {
            ImageItem image;
            @Override
            public void onClick(View v) {
                image =  (ImageItem) mapLink.getTag();
                image.sendLike();
                Toast.makeText(context, "You liked it", Toast.LENGTH_SHORT).show();

            }
        });

        mapIcon.setOnClickListener(e -> {
            final ImageItem image =  (ImageItem) mapLink.getTag();
            sectionsPagerAdapter.gotoMap(image);
        });

        mapLink.setOnClickListener(e -> {
            final ImageItem image =  (ImageItem) mapLink.getTag();
            sectionsPagerAdapter.gotoMap(image);
        });

        shareIcon.setOnClickListener(e -> {
            final ImageItem image = (ImageItem) mapLink.getTag();
            generateImageHash(image.getImagePath());

        });

        shareLink.setOnClickListener(e -> {
            final ImageItem image = (ImageItem) mapLink.getTag();
            generateImageHash(image.getImagePath());

        });

        txtName.setOnClickListener(new View.OnClickListener() {
            ImageItem image;
            @Override
            public void onClick(View v) {
                image =  (ImageItem) mapLink.getTag();
                sectionsPagerAdapter.gotoProfile(image.getOwnerId());

            }
        });
    }

    /**
     * Posts the image path to the "generateImageHash" server call. The callback casts the response
     * to a JSONObject and shares its "url" value. If the key is missing, a JSONException is logged
     * and nothing is shared.
     */
    private void generateImageHash(String imgPath) {
        Log.d("Syght", "Image Hash generieren");
        HashMap<String, String> postPara = new HashMap<>();
        postPara.put("imgPath", imgPath);
        webInterface_.webConnect( "generateImageHash", postPara, true,  response -> {
            final JSONObject objResponse = (JSONObject) response;
            try {
                imageHashUrl = objResponse.getString("url");
                _SocialMediaLinks.shareLink(mactivity, mcontext.getResources().getString(R.string.shareImage), imageHashUrl);

            } catch (JSONException exceptionJson) {
                Log.e("Syght","generateImageHash aufgerufen:" + exceptionJson);
                exceptionJson.printStackTrace(System.out);
            }
        });
    }


    /**
     * Captures the item in the listener; a null item turns the whole-row click into a no-op.
     */
    public void bind(final ImageItem item) {
        itemView.setOnClickListener(v -> {  if (null != item) {
            Intent intent = new Intent(mcontext, ActivityViewImageDetail.class);
            intent.putExtra("url", item.getImagePath());
            intent.putExtra("viewId", item.getOwnerId());
            mactivity.startActivityForResult(intent, 17);
        }});
    }
}
