/*
 * Helpers the UAF client uses to check who is calling it. getFacetId turns a package's signing
 * certificate into a facet id, and fetchTrustedFacets asks the static netManager for an appID's
 * trusted facet list. isFacetTrusted then looks that facet id up in the list for a given protocol
 * version. hasUafExtras and toIntentType read the UAFIntentType extra of an incoming intent. Every
 * method reports failure as null, false or a callback failure rather than throwing.
 */
package facets;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.general.msgs.Version;
import com.miterio.fidouaf.util.NetManager;

import java.security.MessageDigest;

import applog.manager.LogManager;

/**
 * Facet ids and trusted facet lists of the UAF client, and the intent fields it reads.
 */
public final class ClientUtil {
    /**
     * Must be assigned before fetchTrustedFacets is used; being static, it is shared by all
     * callers.
     */
    public static NetManager netManager;

    public interface FacetCallback {
        void onSuccess(String trustedFacets);

        void onFailure(String error);
    }

    /**
     * "android:apk-key-hash:" and the Base64 SHA-1 of the package's signing certificate, or null
     * when it cannot be read.
     */
    public static String getFacetId(Context context, String packageName) {
        try {
            // GET_SIGNATURES fills info.signatures; an unknown package throws
            // NameNotFoundException, which the catch turns into null.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            // Only the first signature is hashed, and a SHA-1 digest is 20 bytes long.
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(signatures[0].toByteArray());
            // 20 bytes encode to 28 Base64 characters ending in one '='; NO_PADDING drops that
            // character, giving 27, and NO_WRAP keeps the id on one line.
            return "android:apk-key-hash:" + Base64.encodeToString(hash, Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            LogManager.error("get facet id fail: " + e);
            return null;
        }
    }

    public static boolean hasUafExtras(Intent intent) {
        // A null intent, or one without extras, counts as having none, so callers can pass an
        // intent unchecked.
        return intent != null && intent.getExtras() != null && intent.getExtras().containsKey("UAFIntentType");
    }

    /**
     * The result type that answers the intent's UAFIntentType, or null when it has none.
     */
    public static UAFIntentType toIntentType(Intent intent) {
        try {
            String type = intent.getStringExtra("UAFIntentType");
            // The extra is normalized to its result name: a type X becomes X_RESULT, and X_RESULT
            // stays as it is. A missing extra (NullPointerException) or a name not in
            // UAFIntentType (IllegalArgumentException) lands in the catch and yields null.
            return UAFIntentType.valueOf(type.endsWith("_RESULT") ? type : type + "_RESULT");
        } catch (Exception e) {
            return null;
        }
    }

    public static void fetchTrustedFacets(String appId, String transactionId, FacetCallback callback) {
        if (netManager == null) {
            // Without a net manager the callback fails at once on the caller's thread, before any
            // network call.
            callback.onFailure("no net manager to get trusted facets of " + appId);
            return;
        }
        // The callback is handed on unchanged; when and on which thread it runs depends on the
        // NetManager implementation.
        netManager.getTrustedFacets(appId, transactionId, callback);
    }

    /**
     * True when the list ({"trustedFacets":[{"version":{..},"ids":[..]}]}) has the facet id under
     * the given version.
     */
    public static boolean isFacetTrusted(String trustedFacetsJson, Version version, String facetId) {
        try {
            // Any malformed part, such as a missing trustedFacets array, a version without major
            // or a non-string id, throws and is caught below, and the answer is then false.
            JsonObject json = JsonParser.parseString(trustedFacetsJson).getAsJsonObject();
            for (JsonElement element : json.getAsJsonArray("trustedFacets")) {
                JsonObject facets = element.getAsJsonObject();
                JsonObject v = facets.getAsJsonObject("version");
                // Entries with another version are skipped; for version 1.0, an entry with minor 1
                // is ignored even if it lists the id.
                if (v.get("major").getAsInt() == version.major && v.get("minor").getAsInt() == version.minor) {
                    for (JsonElement id : facets.getAsJsonArray("ids")) {
                        // Exact, case-sensitive string match; the first hit ends the search.
                        if (id.getAsString().equals(facetId)) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogManager.error("trusted facets parse fail: " + e);
        }
        return false;
    }
}
