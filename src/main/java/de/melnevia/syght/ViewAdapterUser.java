/*
 * Renders friend rows for a list view. The row count comes from the list given to the constructor,
 * but each row's User is read from the GlobalFriends singleton with getUser(position), so both
 * must keep the same order and length. Each getView call binds the name, the last-login text and a
 * Picasso thumbnail with a fallback drawable. Accept and decline buttons appear only for the
 * "acceptRequest" status. Those buttons upload the decision through GlobalFriends and then hide
 * themselves.
 */
package de.melnevia.syght;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ViewAdapterUser extends ArrayAdapter<User> {
    private final Activity context;
    GlobalFriends globalFriends;
    /**
     * Read again on each getView call, so the button handlers see the sign-in state as of the
     * latest bind.
     */
    GoogleSignInAccount alreadyloggedAccount;

    public ViewAdapterUser(Activity context, ArrayList<User> users) {
        super(context, R.layout.view_friend, users);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(int position, View view, @NonNull ViewGroup parent) {
        globalFriends = GlobalFriends.getInstance(context);
        // A recycled row is reused as is, so every view state set below has to be reset
        // explicitly.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.view_friend, parent, false);
        }

        alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(context);
        final User user  = globalFriends.getUser(position);

        TextView txtTitle = view.findViewById(R.id.title);
        TextView extratxt = view.findViewById(R.id.subtitle);
        ImageView imgthumb = view.findViewById(R.id.thumbnail);
        // Clears the last user's picture so a recycled row does not show it while the new image
        // loads.
        imgthumb.setImageDrawable(null);
        // The buttons of this row; the click listeners hide the buttons of the row tapped.
        final ImageView freundschaftAnnehmen = view.findViewById(R.id.annehmen);
        final ImageView freundschaftAblehnen = view.findViewById(R.id.ablehnen);

        // Opens the full-size profile picture in ActivityView.
        imgthumb.setOnClickListener(e -> {
            Intent intent = new Intent(context, ActivityView.class);
            intent.putExtra("url", "https://syght-host.example/syght/pics/" + user.getProfilePicture());
            context.startActivity(intent);
        });

        // Works only while signed in. The buttons hide as soon as the tap happens, without waiting
        // for the upload result.
        freundschaftAnnehmen.setOnClickListener(e -> {
            if (alreadyloggedAccount != null) {
                globalFriends.uploadUser(user.getId(), "accept");
                Toast.makeText(context, "Freundschaftanfrage angenommen", Toast.LENGTH_SHORT).show();
                freundschaftAnnehmen.setVisibility(View.INVISIBLE);
                freundschaftAblehnen.setVisibility(View.INVISIBLE);
            }
        });

        freundschaftAblehnen.setOnClickListener(e -> {
            if (alreadyloggedAccount != null) {
                globalFriends.uploadUser(user.getId(), "decline");
                Toast.makeText(context, "Freundschaftsanfrage abgelehnt", Toast.LENGTH_SHORT).show();
                freundschaftAnnehmen.setVisibility(View.INVISIBLE);
                freundschaftAblehnen.setVisibility(View.INVISIBLE);
            }
        });

        // Resetting both buttons to hidden here means only the "acceptRequest" case below turns
        // them on.
        freundschaftAnnehmen.setVisibility(View.INVISIBLE);
        freundschaftAblehnen.setVisibility(View.INVISIBLE);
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
        // UI Darstellung an den FreundStatus anpassen
        switch (user.getFriendStatus()) {
            // An unknown status matches no case and leaves the buttons hidden; a null status makes
            // a switch on a String throw NullPointerException.
            case "friends":
                freundschaftAnnehmen.setVisibility(View.INVISIBLE);
                freundschaftAblehnen.setVisibility(View.INVISIBLE);
                break;
            case "acceptRequest":
                freundschaftAnnehmen.setVisibility(View.VISIBLE);
                freundschaftAblehnen.setVisibility(View.VISIBLE);
                break;
            case "sentRequest":
                freundschaftAnnehmen.setVisibility(View.INVISIBLE);
                freundschaftAnnehmen.setVisibility(View.INVISIBLE);
                break;
            case "noFriends":
                freundschaftAnnehmen.setVisibility(View.INVISIBLE);
                freundschaftAblehnen.setVisibility(View.INVISIBLE);
                break;
        }
        extratxt.setVisibility(View.VISIBLE);

        txtTitle.setText(user.getName());
        extratxt.setText(user.getLastLoginString());
        return view;
    }
}
