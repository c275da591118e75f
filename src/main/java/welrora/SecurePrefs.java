/*
 * Stores device data in the shared-preferences file cg_device_info, opened through
 * EncryptedSharedPreferences under a master key alias kept in a static field. initMasterKey has to
 * succeed before encryptedPrefs, which passes masterKey on unchanged. clearDeviceInfo empties the
 * same file through plain SharedPreferences and then checks that no entry remains.
 */
package welrora;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.miterio.exception.CGError;
import com.miterio.exception.CGException;

import com.miterio.cgfidosdk.flow.v1.Logger;

import java.io.IOException;
import java.security.GeneralSecurityException;

public final class SecurePrefs {

    /**
     * Keystore alias from MasterKeys, shared by every caller; null until initMasterKey succeeds.
     */
    public static String masterKey;

    private static final String SHARED_PREF_KEY = "cg_device_info";

    /**
     * 建立或取得受保護的本地資料
     *
     * @throws CGException CGException 沒有正確的將本地資料保護
     */
    public static SharedPreferences encryptedPrefs(Context context) throws CGException {
        try {
            // Key names are encrypted with deterministic AES256-SIV, so the same name always maps
            // to the same stored key, and values are encrypted with AES256-GCM.
            return EncryptedSharedPreferences.create(
                    SHARED_PREF_KEY,
                    masterKey,
                    context,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );
        } catch (GeneralSecurityException | IOException e) {
            Logger.LOG.error("rp sdk create encrypt shared preference fail:" + e.getMessage());
            throw new CGException(CGError.CG_ERROR_GENERATE_DATA_STORE_FAIL, "rp sdk 建立受保護資料失敗");
        }
    }

    /**
     * 清除本地資料
     *
     * @param context {@link Context}
     * @throws CGException 無法正常清除資料
     */
    public static void clearDeviceInfo(Context context) throws CGException {
        // 清除失敗時只記錄, 之後再檢查是否仍有殘留資料
        if (!context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).edit().clear().commit()) {
            Logger.LOG.error("刪除 cg_device_info 失敗");
        }

        // The count covers every stored entry, encrypted or not, so any leftover makes the reset
        // fail and the caller must run it again.
        int deviceSharePrefsDataCount = context.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE).getAll().keySet().size(); //檢查清除的狀況是否正常
        if (deviceSharePrefsDataCount != 0) {
            throw new CGException(CGError.CG_ERROR_GENERAL, "仍有資料未正常刪除，請重新重置一次");
        }
        Logger.LOG.info("clear data: cg_device_info success");
    }

    /**
     * 初始化資料保護金鑰
     *
     * @throws CGException 無法初始化資料保護金鑰
     */
    public static void initMasterKey() throws CGException {
        try {
            // getOrCreate makes the key in the Android keystore on first use and afterwards
            // returns the alias of the existing one.
            masterKey = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
        } catch (GeneralSecurityException | IOException e) {
            Logger.LOG.error("create shared preference key fail:" + e.getMessage());
            throw new CGException(CGError.CG_ERROR_GENERATE_DATA_STORE_FAIL, "初始化資料保護金鑰失敗");
        }
    }
}
