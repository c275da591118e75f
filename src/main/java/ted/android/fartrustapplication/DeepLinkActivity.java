/*
 * Handles an incoming app link. It logs each part of the intent's URI for debugging. When the URI
 * has a nonempty last path segment and at least one query parameter, it passes the first
 * parameter's value through MyTool.decrypt. It then stores the segment and the result in Hawk as
 * segment and args, starts LoginActivity and finishes the task's activities. With no URI, an empty
 * segment or no query, it logs and stays on its own layout.
 */
package ted.android.fartrustapplication;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;

public class DeepLinkActivity extends AppCompatActivity {

    private final AppCompatActivity activity = this;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deep_link);
        final Intent intent = getIntent();
        if (intent != null) {
            final Uri data = intent.getData();
            Log.w("ted", "appLinkData = " + data);
            if (data != null) {
                Log.w("ted", "getScheme = " + data.getScheme());
                Log.w("ted", "getHost = " + data.getHost());
                Log.w("ted", "getAuthority = " + data.getAuthority());
                Log.w("ted", "getPath = " + data.getPath());
                Log.w("ted", "getPathSegments = " + data.getPathSegments());
                Log.w("ted", "getLastPathSegment = " + data.getLastPathSegment());
                Log.w("ted", "getQuery = " + data.getQuery());
                Log.w("ted", "getQueryParameterNames = " + data.getQueryParameterNames());
                // Logs each parameter's value once per distinct name.
                for (String s : data.getQueryParameterNames()) {
                    Log.w("ted", "getQueryParameter = " + data.getQueryParameter(s));
                }
                Log.w("ted", "getEncodedQuery = " + data.getEncodedQuery());
                Log.w("ted", "getEncodedPath = " + data.getEncodedPath());
                Log.w("ted", "getEncodedAuthority = " + data.getEncodedAuthority());
                Log.w("ted", "getEncodedSchemeSpecificPart = " + data.getEncodedSchemeSpecificPart());
                final String segment = data.getLastPathSegment();
                // getQueryParameterNames lists names in order of first occurrence, so names.get(0)
                // is the first parameter in the URI. For example, /open/x?a=p&b=q stores segment x
                // and decrypts p.
                final ArrayList<String> names = new ArrayList<>(data.getQueryParameterNames());
                if (!TextUtils.isEmpty(segment)) {
                    if (!names.isEmpty()) {
                        final String args = MyTool.decrypt(data.getQueryParameter(names.get(0)));
                        Hawk.put("segment", segment);
                        Hawk.put("args", args);
                        startActivity(new Intent(activity, LoginActivity.class));
                        // finishAffinity closes this screen and the earlier activities of its
                        // affinity, so Back from login does not return to the link handler.
                        finishAffinity();
                    }
                }
            } else {
                Log.w("ted", "appLinkData is null");
            }
        } else {
            Log.w("ted", "appLinkIntent is null");
        }
    }
}
