// Stand-in for Google's sign-in screen: the user gives first name, last name and email; the
// account is kept on the device with an id made once per email. Back answers RESULT_CANCELED.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

public class SignInStandInActivity extends Activity {
    private EditText givenName, familyName, email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(pad, pad, pad, pad);
        TextView title = new TextView(this);
        title.setText("Sign in with Google");
        title.setTextSize(20);
        layout.addView(title);
        givenName = field(layout, R.id.signin_given_name, "First name", InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        familyName = field(layout, R.id.signin_family_name, "Last name", InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        email = field(layout, R.id.signin_email, "Email", InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Button button = new Button(this);
        button.setId(R.id.signin_button);
        button.setText("Sign in");
        button.setOnClickListener(v -> signIn());
        layout.addView(button);
        setContentView(layout);
    }

    private EditText field(LinearLayout layout, int id, String hint, int variation) {
        EditText e = new EditText(this);
        e.setId(id);
        e.setHint(hint);
        e.setSingleLine(true);
        e.setInputType(InputType.TYPE_CLASS_TEXT | variation);
        layout.addView(e);
        return e;
    }

    private void signIn() {
        String g = givenName.getText().toString().trim();
        String f = familyName.getText().toString().trim();
        String m = email.getText().toString().trim().toLowerCase();
        if (g.isEmpty()) { givenName.setError("Required"); return; }
        if (f.isEmpty()) { familyName.setError("Required"); return; }
        if (!Patterns.EMAIL_ADDRESS.matcher(m).matches()) { email.setError("Not an email address"); return; }

        SharedPreferences p = GoogleSignIn.prefs(this);
        SharedPreferences.Editor e = p.edit();
        if (p.getString("id:" + m, null) == null)
            e.putString("id:" + m, Long.toUnsignedString(UUID.randomUUID().getLeastSignificantBits()));
        e.putString("email", m).putString("givenName", g).putString("familyName", f).commit();
        // No data intent is set, unlike Google's sign-in, whose result intent carries the account.
        setResult(RESULT_OK);
        finish();
    }
}
