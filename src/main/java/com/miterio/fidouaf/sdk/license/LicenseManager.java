/*
 * Loads the app's licence once through initialize and then answers per-authenticator queries
 * through isAaidAllowed. initialize reads the asset into a string and hands it to a nested
 * LicenseVerifier subclass. That subclass supplies Android Base64 decoding and checks the token's
 * id against the package name. initialize then maps each verification failure to a CGError code.
 * Both methods synchronize on the single shared instance, so a query never sees a half-built
 * licence, and until initialize succeeds every aaid is refused.
 */
package com.miterio.fidouaf.sdk.license;

import android.content.Context;
import android.util.Base64;

import com.miterio.exception.CGError;
import com.miterio.exception.CGException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import license.License;
import license.LicenseException;
import license.LicenseVerifier;
import log.manager.LogManager;
import verification.LicenseExpiredException;
import verification.LicenseSignatureException;
import verification.LicenseVerifyException;

/**
 * The licence of the FIDO client: a signed JWT in the app's assets, issued to the app's package
 * name, whose "aaid" list names the authenticators the app may use.
 */
public class LicenseManager {
    public static final String LICENSE_ASSET = "cg_fido_license.jwt";
    /**
     * The issuer's public key (Base64 X.509). It is not part of this project, so no licence
     * verifies here.
     */
    private static final String PUBLIC_KEY = "";
    /**
     * Lazily created by getInstance and shared by every caller in the process.
     */
    private static LicenseManager instance;

    /**
     * Null until initialize completes; it is cleared at the start of each initialize call, so a
     * failed re-initialization also revokes a licence loaded earlier.
     */
    private License license;

    /**
     * synchronized so that two first calls on different threads cannot create two managers.
     */
    public static synchronized LicenseManager getInstance() {
        if (instance == null) {
            instance = new LicenseManager();
        }
        return instance;
    }

    /**
     * Reads and verifies the licence; every failure throws with its licence error code and leaves
     * no authenticator allowed.
     */
    public synchronized void initialize(Context context) throws CGException {
        license = null;
        String jwt;
        try (InputStream in = context.getAssets().open(LICENSE_ASSET)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // InputStream.read returns -1 at end of stream, which ends the loop; the bytes are
            // collected in 1 KB pieces because the asset's size is not known in advance.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Decoded as UTF-8 and trimmed, so a trailing newline in the asset file does not
            // become part of the token.
            jwt = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            LogManager.error("license not found: " + e);
            // Any I/O error, including a missing asset, surfaces as the not-found code; the cause
            // goes only to the log.
            throw new CGException(CGError.CG_ERROR_LICENSE_NOT_FOUND, "license not found");
        }
        if (PUBLIC_KEY.isEmpty()) {
            throw new CGException(CGError.CG_ERROR_LICENSE_KEY_IS_INVALID, "no license key");
        }
        License verified;
        try {
            // The verifier is built on each call with the current package name, which checkId
            // compares against the token's id.
            verified = new Verifier(context.getPackageName()).verify(PUBLIC_KEY, jwt);
        } catch (LicenseExpiredException e) {
            throw new CGException(CGError.CG_ERROR_LICENSE_EXPIRED, e.getMessage());
        } catch (LicenseSignatureException | LicenseVerifyException e) {
            throw new CGException(CGError.CG_ERROR_LICENSE_NOT_VERIFIED, e.getMessage());
        } catch (LicenseException | RuntimeException e) {
            // String.valueOf keeps the message non-null: an exception without one is reported with
            // the text "null".
            throw new CGException(CGError.CG_ERROR_LICENSE_FORMAT_IS_WRONG, String.valueOf(e.getMessage()));
        }
        // Assigned only after verify returns without throwing, so license never holds a token that
        // failed verification.
        license = verified;
    }

    /**
     * Returns false rather than throwing when no licence is loaded or the licence lacks an aaid
     * field, for example before initialize has succeeded.
     */
    public synchronized boolean isAaidAllowed(String aaid) {
        if (license == null) {
            return false;
        }
        try {
            return license.query("aaid").containsString(aaid);
        } catch (LicenseException e) {
            LogManager.error("license has no aaid list: " + e.getMessage());
            return false;
        }
    }

    /**
     * Supplies the platform parts LicenseVerifier needs: Android Base64 decoding in the standard
     * and URL-safe alphabets, and the rule for which id the licence must carry.
     */
    private static final class Verifier extends LicenseVerifier {
        private final String packageName;

        Verifier(String packageName) {
            this.packageName = packageName;
        }

        @Override
        public byte[] base64Decode(String str) {
            return Base64.decode(str, Base64.DEFAULT);
        }

        @Override
        public byte[] base64UrlSafeDecode(String str) {
            // URL_SAFE decodes the '-' and '_' alphabet that JWT segments use.
            return Base64.decode(str, Base64.URL_SAFE);
        }

        @Override
        public void checkId(String id) throws LicenseVerifyException {
            // The licence id must equal the package name exactly; any other id, null included,
            // fails verification.
            if (!packageName.equals(id)) {
                throw new LicenseVerifyException("license is issued to " + id);
            }
        }
    }
}
