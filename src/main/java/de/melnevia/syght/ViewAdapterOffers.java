/*
 * Shows one row per offered user with name and profile picture; rows are read by position from the
 * GlobalOffers singleton, while the list passed to the superclass only sets how many rows there
 * are, so both must list the same users in the same order.
 */
package de.melnevia.syght;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ViewAdapterOffers extends ArrayAdapter<User> {
    private final Activity context;
    GlobalOffers globalOffers;
    public ViewAdapterOffers(Activity context, ArrayList<User> offersArrayList) {
        super(context, R.layout.view_offer, offersArrayList);
        this.context = context;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // The singleton is looked up again on every row bind.
        globalOffers = GlobalOffers.getInstance(context);

        if (view == null)
            view = LayoutInflater.from(context).
                    inflate(R.layout.view_offer, parent, false);
        User u = globalOffers.getOffer(position);
        TextView txtTitle = view.findViewById(R.id.title);

        ImageView imageView = view.findViewById(R.id.thumbnail);
        // Clearing first stops a recycled row from showing the previous user's picture while the
        // new one loads.
        imageView.setImageDrawable(null);
        Picasso.get().load("https://media.example/syght/pics/"+ u.getProfilePicture()).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
            }
            @Override
            public void onError(Exception e) {
                // A failed load shows the bundled index drawable instead.
                imageView.setImageResource(R.drawable.index);
            }
        });

        txtTitle.setText(u.getName());

        return view;
    }

}
