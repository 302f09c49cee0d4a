/*
 * Shows a Google sign-in button, with a client built to also request the account's email. A click
 * launches the sign-in intent through a launcher registered in onCreate. A successful result opens
 * ActivityMain with the extra "action" set to "restart". A cancelled or failed sign-in leaves this
 * screen open.
 */
package de.melnevia.syght;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;

public class ActivityLogin extends AppCompatActivity {

    private GoogleSignInClient googleSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        ActivityResultLauncher<Intent> signInWithGoogleLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only RESULT_OK continues. ActivityCamera later reads the stored account
                    // through GoogleSignIn.getLastSignedInAccount.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent intent = new Intent(this, ActivityMain.class);
                        intent.putExtra("action","restart");
                        startActivity(intent);
                    }
                });

        SignInButton signInButton = findViewById(R.id.sign_in_button);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);

        signInButton.setOnClickListener(view -> {
            Intent signInIntent = googleSignInClient.getSignInIntent();
            signInWithGoogleLauncher.launch(signInIntent);
        });
    }
}
