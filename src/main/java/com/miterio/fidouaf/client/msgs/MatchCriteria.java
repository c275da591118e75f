/*
 * Holds the criteria a policy uses to select authenticators. isValid checks that the criteria are
 * consistent with each other, and matchesAuthenticator compares them one by one with the
 * Authenticator description that a FidoAuthenticator reports. A null field places no constraint,
 * while a list field accepts any of its entries. keyIDs also consults the authenticator's key
 * store for the given appId.
 */
package com.miterio.fidouaf.client.msgs;

import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.general.msgs.Extension;
import com.google.gson.Gson;

import app.asm.FidoAuthenticator;

import applog.manager.LogManager;

import fido.security.MessageUtils;

import java.util.List;

public class MatchCriteria {
    public List<String> aaid;
    public List<String> vendorID;

    /*
        If this field exists and isRegistration is set,
        only authenticators that already hold one of these key IDs for the AppID are taken into consideration.
     */
    public List<String> keyIDs;

    public Long userVerification;
    public Short keyProtection;
    public Short matcherProtection;
    public Long attachmentHint;

    public Short tcDisplay;
    public List<Short> authenticationAlgorithms;
    public List<String> assertionSchemes;
    public List<Short> attestationTypes;

    /*
        The version of the authenticator
     */
    public Short authenticatorVersion;

    public List<Extension> exts;

    /**
     * Example: aaid null with authenticationAlgorithms set but assertionSchemes null gives false;
     * aaid set together with any vendorID also gives false.
     */
    public Boolean isValid() {
        if (exts != null) {
            for (Extension ext : exts) {
                // Extension ids must be 1 to 32 characters long.
                if (ext.id.length() > 32 || ext.id.isEmpty()) {
                    return false;
                }
            }
        }
        // Either aaid or both authenticationAlgorithms and assertionSchemes must be present
        if (aaid == null && (authenticationAlgorithms == null || assertionSchemes == null)) {
            return false;
        }

        // aaid excludes vendorID, authenticationAlgorithms, assertionSchemes and attestationTypes
        if (aaid != null && (vendorID != null || authenticationAlgorithms != null || assertionSchemes != null || attestationTypes != null)) {
            return false;
        }


        // Every key ID must pass MessageUtils' base64url check.
        if (keyIDs != null) {
            for (String keyID : keyIDs) {
                if (!MessageUtils.isValidBase64Url(keyID)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks the criteria in a fixed order and returns false at the first one the authenticator
     * fails. The authenticator and the criteria are written to the debug log first.
     */
    public Boolean matchesAuthenticator(FidoAuthenticator fidoAuthenticator, String appId, Boolean isRegistration) {
        Authenticator inQuestion = fidoAuthenticator.getAuthenticator();
        LogManager.debug("Authenticator: " + new Gson().toJson(inQuestion));
        LogManager.debug("matchesAuthenticator: " + this.toString());
        // A list criterion matches when any one of its entries matches.
        if (aaid != null && !aaid.contains(inQuestion.aaid)) {
            LogManager.debug("matchesAuthenticator aaid not match: m:" + aaid + " a:" + inQuestion.aaid);
            return false;
        } else if (vendorID != null && !vendorID.contains(inQuestion.aaid.split("#")[0])) {
            return false;
        } else if (userVerification != null && !userVerification.equals(inQuestion.userVerification)) {
            return false;
        } else if (keyProtection != null && !keyProtection.equals(inQuestion.keyProtection)) {
            return false;
        } else if (matcherProtection != null && !matcherProtection.equals(inQuestion.matcherProtection)) {
            return false;
        } else if (attachmentHint != null && !attachmentHint.equals(inQuestion.attachmentHint)) {
            return false;
        } else if (tcDisplay != null && !tcDisplay.equals(inQuestion.tcDisplay)) {
            return false;
        } else if (authenticationAlgorithms != null && !authenticationAlgorithms.contains(inQuestion.authenticationAlgorithm)) {
            return false;
        } else if (assertionSchemes != null && !assertionSchemes.contains(inQuestion.assertionScheme)) {
            return false;
        } else if (attestationTypes != null && !attestationTypes.contains(inQuestion.attestationTypes.get(0))) {
            return false;
        }


        // The key store lookup runs whenever keyIDs is set, but its result can fail the match only
        // during registration.
        if (keyIDs != null) {
            if (!fidoAuthenticator.hasKeyInKeyStore(appId, keyIDs) && isRegistration) {
                return false;
            }
        }

        return true;
    }


    /**
     * Used for the debug log in matchesAuthenticator.
     */
    @Override
    public String toString() {
        return "MatchCriteria{" +
                "aaid=" + aaid +
                ", vendorID=" + vendorID +
                ", keyIDs=" + keyIDs +
                ", userVerification=" + userVerification +
                ", keyProtection=" + keyProtection +
                ", matcherProtection=" + matcherProtection +
                ", attachmentHint=" + attachmentHint +
                ", tcDisplay=" + tcDisplay +
                ", authenticationAlgorithms=" + authenticationAlgorithms +
                ", assertionSchemes=" + assertionSchemes +
                ", attestationTypes=" + attestationTypes +
                ", authenticatorVersion=" + authenticatorVersion +
                ", exts=" + exts +
                '}';
    }
}
