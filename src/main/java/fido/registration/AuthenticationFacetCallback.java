/*
 * Receives the result of fetching the trusted facet list for an authentication whose appID is an
 * HTTPS URL. On success the returned ids must be non-null and list the handler's facetId under
 * version 1.0; only then does it resume the handler with the stored aaid and request. Otherwise,
 * or when the fetch fails, the outcome is reported through the handler's activity as
 * UNTRUSTED_FACET_ID or GET_FACET_ID_FROM_RP_FAIL.
 */
package fido.registration;

import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.client.msgs.UAFIntentType;
import com.miterio.fidouaf.client.msgs.uafrequest.AuthenticationRequest;
import com.miterio.fidouaf.general.msgs.Version;

import facets.ClientUtil;
import applog.manager.LogManager;

public final class AuthenticationFacetCallback implements ClientUtil.FacetCallback {

    public final AuthenticationHandler handler;
    public final String aaid;
    public final AuthenticationRequest authRequest;

    public AuthenticationFacetCallback(AuthenticationHandler handler, String aaid,
                                       AuthenticationRequest authRequest) {
        this.handler = handler;
        this.aaid = aaid;
        this.authRequest = authRequest;
    }

    @Override
    public void onSuccess(String ids) {
        if (ids == null || !ClientUtil.isFacetTrusted(ids, new Version((short) 1, (short) 0), handler.facetId)) {
            handler.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.UNTRUSTED_FACET_ID, null);
        } else {
            handler.sendAuthenticateAsmRequest(aaid, authRequest);
        }
    }

    @Override
    public void onFailure(String error) {
        LogManager.error("get trusted facets fail: " + error);
        handler.activity.sendResult(UAFIntentType.UAF_OPERATION_RESULT, ErrorCode.GET_FACET_ID_FROM_RP_FAIL, error);
    }
}
