/*
 * Creates and manages SharedPreferences files encrypted with a master key kept in the Android
 * KeyStore. initMasterKey must run before createEncryptedPreferences, which reads the static alias
 * it sets. clearPreferences empties a file and verifies that it is empty. putString and getString
 * are small write and read helpers for any SharedPreferences.
 */
package fido.security;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.miterio.exception.CGError;
import com.miterio.exception.CGException;

import applog.manager.LogManager;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class SecureStorage {

    /**
     * Null until initMasterKey succeeds, and shared by every encrypted file this class creates.
     */
    public static String masterKeyAlias;

    public static void initMasterKey() throws CGException {
        try {
            // getOrCreate reuses an existing AES-256-GCM master key, so repeated calls return the
            // same alias.
            masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        } catch (GeneralSecurityException | IOException e) {
            LogManager.error("create shared preference key fail:" + e.getMessage());
            throw new CGException(CGError.CG_ERROR_GENERATE_DATA_STORE_FAIL, "初始化資料保護金鑰失敗");
        }
    }

    public static SharedPreferences createEncryptedPreferences(Context context, String sharedPrefsFile) throws CGException {
        SharedPreferences sharedPreferences = null;
        try {
            // Key names are encrypted deterministically with AES256-SIV so that lookups still
            // work, and values use AES256-GCM.
            sharedPreferences = EncryptedSharedPreferences.create(
                    sharedPrefsFile, // 檔名
                    masterKeyAlias, // 主要金鑰
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            LogManager.error("client create encrypt shared preference fail:" + e.getMessage());
            throw new CGException(CGError.CG_ERROR_GENERATE_DATA_STORE_FAIL, "client 建立受保護資料失敗");
        }
        return sharedPreferences;
    }

    public static void clearPreferences(Context context, String sharedPrefsFile) throws CGException {
        // commit is synchronous, so the check below sees the cleared state.
        boolean committed = context.getSharedPreferences(sharedPrefsFile, Context.MODE_PRIVATE).edit().clear().commit();
        if (!committed) {
            LogManager.error("刪除 " + sharedPrefsFile + " 失敗");
        }
        SharedPreferences secureStorage = context.getSharedPreferences(sharedPrefsFile, Context.MODE_PRIVATE);
        // Any key left after clearing raises CG_ERROR_GENERAL, while a failed commit on its own is
        // only logged.
        if (secureStorage.getAll().keySet().size() != 0) {
            throw new CGException(CGError.CG_ERROR_GENERAL, "仍有資料未正常刪除，請重新重置一次");
        }
        LogManager.debug("clear data: " + sharedPrefsFile + " success");
    }

    public static void putString(SharedPreferences sharedPreferences, final String paramName, final String paramValue) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(paramName, paramValue);
        // apply writes in the background and reports no failure, but later reads from the same
        // instance see the value at once.
        editor.apply();
    }

    public static String getString(SharedPreferences sharedPreferences, final String paramName) {
        // A missing key returns empty text, so an absent value and a stored empty value look the
        // same.
        return sharedPreferences.getString(paramName, "");
    }
}
