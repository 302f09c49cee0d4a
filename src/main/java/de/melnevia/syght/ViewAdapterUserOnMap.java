/*
 * Renders rows of accepted friends, each with an eye icon for map visibility. The row count comes
 * from the constructor's list, while each User comes from GlobalFriends.getAcceptedUser(position),
 * so both lists have to line up. Each row shows the name, the image count, a Picasso thumbnail
 * that falls back to a local drawable on error, and an eye or crossed-eye icon for
 * getVisibleOnMap. No click handling is set up here.
 */
package de.melnevia.syght;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ViewAdapterUserOnMap extends ArrayAdapter<User> {
    private final Activity context;
    GlobalFriends globalFriends;

    public ViewAdapterUserOnMap(Activity context, ArrayList<User> users) {
        super(context, R.layout.view_friend_on_map, users);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        globalFriends = GlobalFriends.getInstance(context);
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.view_friend_on_map, parent, false);
        }

        // The position indexes GlobalFriends' accepted users, not this adapter's own list.
        final User user  = globalFriends.getAcceptedUser(position);

        ImageView imgPic = view.findViewById(R.id.imagePicture);
        TextView txtTitle = view.findViewById(R.id.title);
        TextView extratxt = view.findViewById(R.id.subtitle);
        ImageView imgthumb = view.findViewById(R.id.thumbnail);
        ImageView imgAnzeigen = view.findViewById(R.id.anzeigen);
        // Cleared first so a recycled row does not show the previous friend's picture while
        // loading.
        imgthumb.setImageDrawable(null);
        // The icon is set in both branches, so a recycled row always matches the current user.
        if(user.getVisibleOnMap()) {
            imgAnzeigen.setImageResource(R.drawable.eye);
        } else {
            imgAnzeigen.setImageResource(R.drawable.eyecross);
        }
        imgAnzeigen.setVisibility(View.VISIBLE);

        Picasso.get().load("https://syght-host.example/syght/pics/" + user.getProfilePicture()).into(imgthumb, new Callback()
        {
            @Override
            public void onSuccess()
            {
                // Picasso pasted the image.
            }

            @Override
            public void onError(Exception ex)
            {
                // Picasso failed to paste the image.
                imgthumb.setImageResource(R.drawable.index);
            }
        });
        txtTitle.setText(user.getName());
        extratxt.setVisibility(View.VISIBLE);
        // The subtitle shows the friend's image count as a number, not a last-login text.
        extratxt.setText(String.valueOf(user.getCountImages()));
        imgPic.setVisibility(View.VISIBLE);
        return view;
    }
}
