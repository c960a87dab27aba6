// Stand-in for the Facebook login dialog, for running the app without Facebook: a screen built in
// code (e-mail, first name, last name, optional picture URL, "Continue"). Continue signs the account
// in: it issues a token, keeps the account for GraphRequest "/me" and returns RESULT_OK with
// EXTRA_TOKEN, EXTRA_USER_ID. Back returns RESULT_CANCELED.
// Views carry tags "email", "first_name", "last_name", "picture", "continue".
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Patterns;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import org.json.JSONObject;

public class FacebookLoginActivity extends Activity {
    public static final String EXTRA_TOKEN = "com.facebook.stand_in.token";
    public static final String EXTRA_USER_ID = "com.facebook.stand_in.user_id";
    public static final String EXTRA_PERMISSIONS = "com.facebook.stand_in.permissions";

    /**
     * Tokens live only in this in-memory map, so unlike real Facebook tokens they carry no expiry
     * and are gone when the process ends.
     */
    private static final Map<String, JSONObject> ACCOUNTS = new HashMap<>();

    static synchronized JSONObject accountFor(String token) {
        return ACCOUNTS.get(token);
    }

    private EditText email, firstName, lastName, picture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Log in with Facebook");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        // The asked permissions are only shown; none is granted or checked, unlike the real login
        // dialog.
        java.util.ArrayList<String> perms = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        TextView asks = new TextView(this);
        asks.setText("The app asks for: " + (perms == null ? "public_profile" : android.text.TextUtils.join(", ", perms)));
        root.addView(asks);
        email = field(root, "email", "E-mail", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        firstName = field(root, "first_name", "First name", InputType.TYPE_CLASS_TEXT);
        lastName = field(root, "last_name", "Last name", InputType.TYPE_CLASS_TEXT);
        picture = field(root, "picture", "Picture URL (optional)", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        Button go = new Button(this);
        go.setTag("continue");
        go.setText("Continue");
        go.setOnClickListener(v -> signIn());
        root.addView(go);
        setContentView(root);
        setResult(RESULT_CANCELED);
    }

    private EditText field(LinearLayout root, String tag, String hint, int type) {
        EditText e = new EditText(this);
        e.setTag(tag);
        e.setHint(hint);
        e.setInputType(type);
        e.setSingleLine(true);
        root.addView(e);
        return e;
    }

    private void signIn() {
        String mail = email.getText().toString().trim();
        String first = firstName.getText().toString().trim();
        if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) { email.setError("Enter a valid e-mail"); return; }
        if (first.isEmpty()) { firstName.setError("Enter your first name"); return; }
        try {
            String id = idFor(mail);
            JSONObject account = new JSONObject()
                    .put("id", id).put("email", mail).put("first_name", first)
                    .put("last_name", lastName.getText().toString().trim())
                    .put("picture", new JSONObject().put("data", new JSONObject()
                            .put("url", picture.getText().toString().trim())
                            .put("is_silhouette", picture.getText().toString().trim().isEmpty())));
            String token = UUID.randomUUID().toString().replace("-", "");
            synchronized (FacebookLoginActivity.class) { ACCOUNTS.put(token, account); }
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_TOKEN, token).putExtra(EXTRA_USER_ID, id));
        } catch (Exception e) {
            setResult(RESULT_FIRST_USER, new Intent().putExtra("error", String.valueOf(e)));
        }
        finish();
    }

    /** The same e-mail always gets the same numeric account id. */
    private static String idFor(String mail) throws Exception {
        // Unlike Facebook, which assigns ids itself, the id comes from the lower-cased e-mail: "1"
        // followed by the first 15 decimal digits of its SHA-256 value, 16 digits in all.
        byte[] d = MessageDigest.getInstance("SHA-256").digest(mail.toLowerCase(Locale.ROOT).getBytes("UTF-8"));
        String digits = new BigInteger(1, d).toString();
        return "1" + digits.substring(0, 15);
    }
}
