/*
 * The final challenge parameters: app, server challenge, facet and channel binding.
 */
package com.miterio.fidouaf.client.msgs;

public class FinalChallengeParams {
    public String appID;
    public String challenge;
    public String facetID;
    public ChannelBinding channelBinding;
}
