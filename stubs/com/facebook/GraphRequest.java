// Stand-in for the Facebook SDK's GraphRequest "/me" call: answers, on the main thread, the
// account that the stand-in account screen (FacebookLoginActivity) signed in for this token,
// limited to the asked "fields" (default id,name).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters == null ? new Bundle() : parameters;
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                GraphResponse r = execute();
                if (callback != null) callback.onCompleted(r.getJSONObject(), r);
            }
        });
    }

    private GraphResponse execute() {
        JSONObject account = token == null ? null : FacebookLoginActivity.accountFor(token.getToken());
        if (account == null) return new GraphResponse(null, "Invalid OAuth access token.");
        String fields = parameters.getString("fields", "id,name");
        JSONObject out = new JSONObject();
        try {
            for (String f : fields.split(",")) {
                // Modifiers such as width(600) are dropped, so the stored picture object comes
                // back as is rather than resized; fields the account lacks are skipped silently,
                // where the Graph API reports an error.
                String name = f.trim().replaceAll("[.(].*$", "");  // "picture.width(600)" -> "picture"
                if (name.equals("name")) {
                    out.put("name", (account.optString("first_name") + " " + account.optString("last_name")).trim());
                } else if (account.has(name)) {
                    out.put(name, account.get(name));
                }
            }
        } catch (JSONException e) {
            return new GraphResponse(null, e.getMessage());
        }
        return new GraphResponse(out, null);
    }
}
