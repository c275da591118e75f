/*
 * Keeps per-app authenticator records in one preferences store named by the AAID plus "_data".
 * Each preference key is an app ID whose value, written and read through SecureStorage, is a JSON
 * object mapping user account names to serialized AuthenticatorStoreData. init must run before any
 * read or write, since every other method except clearData uses the store it opens. Writes read
 * the whole app object, change one account entry and write the object back; lookups parse it and
 * scan it or index it by account.
 */
package com.miterio.fidouaf.authenticator;

import android.content.Context;
import android.content.SharedPreferences;

import com.miterio.exception.CGException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import fido.security.SecureStorage;

public class AuthenticatorDataController {
    private final Context context;
    private final String aaid;
    private final String authenticatorSuffix = "_data";
    /**
     * Null until init runs.
     */
    private SharedPreferences userData;
    private final Gson gson = new Gson();

    public AuthenticatorDataController(Context context, String aaid) {
        // The application context is kept so the controller does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.aaid = aaid;
    }

    /**
     * Records lacking userAccount take it from a "userName" property when present, so entries
     * written under that name still report an account.
     */
    private AuthenticatorStoreData getAuthenticatorStoreDataFromJson(JsonElement result) {
        AuthenticatorStoreData authenticatorStoreData = gson.fromJson(result, AuthenticatorStoreData.class);
        if (authenticatorStoreData.userAccount == null) {
            if (result.getAsJsonObject().has("userName")) {
                authenticatorStoreData.userAccount = result.getAsJsonObject().get("userName").getAsString();
            }
        }
        return authenticatorStoreData;
    }

    private boolean isAppIdDataExist(String appId) {
        // A missing key yields the "" default, so any stored value counts as existing.
        return !"".equals(userData.getString(appId , ""));
    }

    public void addAuthenticatorStoreData(String appId, String userAccount, AuthenticatorStoreData authenticatorStoreData) {
        JsonObject userJson;
        if (isAppIdDataExist(appId)) {
            userJson = JsonParser.parseString(SecureStorage.getString(userData, appId)).getAsJsonObject();
        } else {
            userJson = new JsonObject();
        }
        // Replaces any entry already under the same account, so adding twice for one account keeps
        // only the second record.
        userJson.add(userAccount, gson.toJsonTree(authenticatorStoreData, AuthenticatorStoreData.class));
        SecureStorage.putString(userData, appId, gson.toJson(userJson));
    }

    public void clearData() throws CGException {
        // Removes every app's records at once, since all of them share this one store.
        SecureStorage.clearPreferences(context, aaid + authenticatorSuffix);
    }

    public void deleteAuthenticatorStoreDataByName(String appId, String userAccount) {
        // No-op when the app has no data; otherwise the object is rewritten even if the account
        // was absent.
        if (isAppIdDataExist(appId)) {
            JsonObject userJson = JsonParser.parseString(SecureStorage.getString(userData, appId)).getAsJsonObject();
            userJson.remove(userAccount);
            SecureStorage.putString(userData, appId, gson.toJson(userJson));
        }
    }

    public List<AuthenticatorStoreData> getAllAuthenticatorStoreData() {
        List<AuthenticatorStoreData> retList = new ArrayList<AuthenticatorStoreData>();
        // Covers every app ID in the store, in no guaranteed order.
        Map<String, ?> allEntries = userData.getAll();
        for (String key : allEntries.keySet()) {
            JsonObject jsonObject = JsonParser.parseString(SecureStorage.getString(userData, key)).getAsJsonObject();
            for (String userAccount : jsonObject.keySet()) {
                retList.add(getAuthenticatorStoreDataFromJson(jsonObject.get(userAccount)));
            }
        }
        return retList;
    }

    public AuthenticatorStoreData getAuthenticatorStoreDataByKeyId(String appId, String keyId) {
        if (isAppIdDataExist(appId)) {
            JsonObject jsonObject = JsonParser.parseString(SecureStorage.getString(userData, appId)).getAsJsonObject();
            for (String userAccount : jsonObject.keySet()) {
                AuthenticatorStoreData authenticatorStoreData = getAuthenticatorStoreDataFromJson(jsonObject.get(userAccount));
                // Returns the first account, in the object's key order, whose stored keyId
                // matches; null when none matches or the app has no data.
                if (authenticatorStoreData.keyId.equals(keyId)) {
                    return authenticatorStoreData;
                }
            }
        }
        return null;
    }

    public AuthenticatorStoreData getAuthenticatorStoreDataByKeyIds(String appId, List<String> keyIds) {
        if (isAppIdDataExist(appId)) {
            JsonObject jsonObject = JsonParser.parseString(SecureStorage.getString(userData, appId)).getAsJsonObject();
            // Accounts are the outer loop, so the first matching account wins regardless of where
            // its keyId sits in keyIds: with accounts a (key K2) then b (key K1) and keyIds [K1,
            // K2], a's record is returned.
            for (String userAccount : jsonObject.keySet()) {
                AuthenticatorStoreData authenticatorStoreData = getAuthenticatorStoreDataFromJson(jsonObject.get(userAccount));

                for (String keyId : keyIds) {
                    if (authenticatorStoreData.keyId.equals(keyId)) {
                        return authenticatorStoreData;
                    }
                }
            }
        }
        return null;
    }

    public AuthenticatorStoreData getAuthenticatorStoreDataByUserAccount(String appId, String userAccount) {
        if (isAppIdDataExist(appId)) {
            JsonObject jsonObject = JsonParser.parseString(SecureStorage.getString(userData, appId)).getAsJsonObject();
            // Direct lookup by account name; null when either the app or the account is missing.
            if (jsonObject.has(userAccount)) {
                return getAuthenticatorStoreDataFromJson(jsonObject.get(userAccount));
            }
        }
        return null;
    }

    public void init() throws CGException {
        // Opens the same named store that clearData later clears.
        userData = SecureStorage.createEncryptedPreferences(context,aaid + authenticatorSuffix);
    }

    public void updateAuthenticatorStoreData(String appId, String userAccount, AuthenticatorStoreData authenticatorStoreData) {
        // Both branches store the record under userAccount, replacing any earlier one, so update
        // and add end in the same state.
        if (isAppIdDataExist(appId)) {
            JsonObject userJson = JsonParser.parseString(SecureStorage.getString(userData, appId)).getAsJsonObject();
            userJson.add(userAccount, gson.toJsonTree(authenticatorStoreData, AuthenticatorStoreData.class));
            SecureStorage.putString(userData, appId, gson.toJson(userJson));
        } else {
            addAuthenticatorStoreData(appId, userAccount, authenticatorStoreData);
        }
    }
}
