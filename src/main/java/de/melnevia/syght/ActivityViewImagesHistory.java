package de.melnevia.syght;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * The images of one map cluster, from the parallel lists "url" (image paths) and "viewId" (owner
 * ids); a tap on an image opens its detail view.
 */
public class ActivityViewImagesHistory extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_images_history);

        ArrayList<String> urls = getIntent().getStringArrayListExtra("url");
        ArrayList<String> viewIds = getIntent().getStringArrayListExtra("viewId");

        // The owner id is known from the start, so a tap before the details arrive still opens
        // the detail view with the right owner.
        ArrayList<ImageItem> images = new ArrayList<>();
        for (int i = 0; i < urls.size(); i++) {
            ImageItem item = new ImageItem(this, viewIds.get(i), 0.0, 0.0, urls.get(i), "", 0L, "", 0L, 0L, 0L, false);
            item.downloadImageDetails();
            images.add(item);
        }

        ListView list = findViewById(R.id.list);
        list.setAdapter(new ViewAdapterImage(this, images));
    }
}
