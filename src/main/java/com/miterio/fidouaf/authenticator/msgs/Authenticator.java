/*
 * Plain holder of public fields with no logic. The boxed Short, Long and Boolean fields can stay
 * null, which keeps an absent value apart from zero or false.
 */
package com.miterio.fidouaf.authenticator.msgs;

import com.miterio.fidouaf.general.msgs.Version;
import com.miterio.fidouaf.metadata.DisplayPNGCharacteristicsDescriptor;

import java.util.List;

/**
 * The UAF description of one authenticator, as discovery reports it.
 */
public class Authenticator {
    public String title;
    public String aaid;
    public String description;
    public List<Version> supportedUAFVersions;
    public String assertionScheme;
    public Short authenticationAlgorithm;
    public List<Short> attestationTypes;
    public Long userVerification;
    public Short keyProtection;
    public Short matcherProtection;
    public Long attachmentHint;
    public Boolean isSecondFactorOnly;
    public Short tcDisplay;
    public String tcDisplayContentType;
    /**
     * The element type has no fields, so each entry carries no data.
     */
    public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;
    public String icon;
    public List<String> supportedExtensionIDs;
}
