/*
 * Shows image thumbnails from the list it was given, loads each one with Picasso, and opens
 * ActivityViewImageDetail with the image path and owner id when one is tapped. The same list is
 * passed to the superclass for the row count and kept in the images field for getView, so both
 * read the same items.
 */
package de.melnevia.syght;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ViewAdapterImage extends ArrayAdapter<ImageItem> {
    private final Activity context;
    final ArrayList<ImageItem> images;
    public ViewAdapterImage(Activity context, ArrayList<ImageItem> images) {
        super(context, R.layout.activity_image, images);
        this.context = context;
        this.images = images;
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null)
            view = LayoutInflater.from(context).
                    inflate(R.layout.activity_image, parent, false);
        // The item is final so the click listener and the load callback created below can capture
        // it.
        final ImageItem img = images.get(position);
        final ImageView imageView = view.findViewById(R.id.imageView);
        // FIT_START scales the picture to fit and aligns it to the top-left of the view.
        imageView.setScaleType(ImageView.ScaleType.FIT_START);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(v -> {
            // The intent is built from the application context but started from the activity, so
            // the detail screen opens in the current task without extra flags.
            Intent intent = new Intent(context.getApplicationContext(), ActivityViewImageDetail.class);
            intent.putExtra("url", img.getImagePath());
            intent.putExtra("viewId", img.getOwnerId());
            context.startActivity(intent);
        });

        // Only the error callback acts; success leaves the view as Picasso set it.
        Picasso.get().load("https://media.example/syght/content_low/"+img.getImagePath()).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
            }
            @Override
            public void onError(Exception e) {
                // A failed load hides the image instead of showing an empty frame; the next bind of
                // the row shows it again.
                imageView.setVisibility(View.GONE);
            }
        });
        return view;
    }
}
