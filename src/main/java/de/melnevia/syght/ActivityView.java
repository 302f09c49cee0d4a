/*
 * Full-screen zoomable image viewer. Only when a Google account is signed in does it inflate a
 * PhotoView layout and load the "url" extra into it with Picasso. Otherwise no content view is
 * set.
 */
package de.melnevia.syght;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.squareup.picasso.Picasso;

public class ActivityView extends AppCompatActivity {
    GoogleSignInAccount alreadyloggedAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if ((alreadyloggedAccount = GoogleSignIn.getLastSignedInAccount(this)) != null) {
            View view = View.inflate(this, R.layout.activity_image, null);
            PhotoView photoView = view.findViewById(R.id.imageView);
            // Picasso loads the image asynchronously; the view is shown right away and fills in
            // when the download completes.
            Picasso.get().load(getIntent().getStringExtra("url")).into(photoView);
            setContentView(view);
        }
    }
}
