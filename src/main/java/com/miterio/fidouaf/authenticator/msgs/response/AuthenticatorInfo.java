package com.miterio.fidouaf.authenticator.msgs.response;

import com.miterio.fidouaf.authenticator.msgs.Authenticator;
import com.miterio.fidouaf.general.msgs.Version;
import com.miterio.fidouaf.metadata.DisplayPNGCharacteristicsDescriptor;

import java.util.Collections;
import java.util.List;

/**
 * This is a per-authenticator response entry built from an Authenticator plus its index and the
 * caller's enrollment flag.
 */
public class AuthenticatorInfo {
    public Short authenticatorIndex;                               //required: There is a mapping between the authenticatorIndex - value and the actual authenticator of the FIDO Client. 
                                                                    //The FIDO Client starts indexing at 1. The FIDO client may use the bitwise XOR operation, since an authenticator may support more than one possible set of Authenticator-Modes.
    public List<Version> asmVersions;                              //required: The list of possible ASM versions.
    public Boolean isUserEnrolled;                                 //required: True if the user is enrolled to this authenticator   
    public Boolean hasSettings;                                    //If this is true, the ASM is able to perform the command displaySettings.
    public String aaid;                                            //required: Authenticator Attestation ID
    public String assertionScheme;                                 //required: The assertion scheme used within the authenticator/client interface, e.g. “FIDOv1.0”
    public Short authenticationAlgorithm;                           //required: Uniquely identifies the authentication algorithm implemented by the authenticator
    public List<Short> attestationTypes;                           //required: Uniquely identifies the attestation method for the Authentication Assertion 
    public Long userVerification;                                  //required: Bitwise OR of all user verification methods.
    public Short keyProtection;                                    //required: Bitwise field describing the key protection types supported by the authenticator
    public Short matcherProtection;                                //required: Bitwise field describing the matcher protection types supported by the authenticator
    public Long attachmentHint;                                    //required: Describes the potential ways the Authenticator can be or is attached to the client device
    public Boolean isSecondFactorOnly;                             //required: If true, this authenticator can only be used as a second factor.
    public Boolean isRoamingAuthenticator;                         //true if the ASM is containted on an external hardware
    /*
     * The list of extension IDs that the authenticator supports, regardless of whether authentication has been launched yet or not. 
     * The extension ID is comprised of the unique FIDO UAF extension id value, a colon separator, and the 4 octet hex encoded value of the authenticator 
     * specific data value. For example: “fido.uaf.authData:40000000” which is the extension idenfier fido.uaf.authData with authenticator specific data of 0x40000000.
     */
    public List<String> supportedExtensionIDs;
    public Short tcDisplay;                                        //Bitwise combination of flags describing transaction confirmation display capabilities and settings.
    public String tcDisplayContentType;                            //like image/png or text/plain
    public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;  //see section DisplayPNGCharacteristicsDescriptor in the metadata statement
    public String title;                                           //Readable name of this authenticator
    public String description;                                     //Readable description of this authenticator  
    public String icon;                                            //base64(icon.png)

    /**
     * The authenticator must be non-null, or the first field read throws NullPointerException.
     * Every descriptive field except the PNG characteristics is copied as is, nulls included.
     */
    public AuthenticatorInfo(Authenticator authenticator, short index, Boolean isRPAuth) {
        this.authenticatorIndex = index;
        // This is always one version in an immutable list. Calling add or remove on it throws
        // UnsupportedOperationException.
        this.asmVersions =  Collections.singletonList( new Version((short) 1, (short) 1));
        // Enrollment comes from the caller's isRPAuth flag, not from the authenticator, and it
        // stays null if the caller passes null.
        this.isUserEnrolled = isRPAuth;
        // This is fixed to false whatever the authenticator declares.
        this.hasSettings = false;
        this.aaid = authenticator.aaid;
        this.assertionScheme = authenticator.assertionScheme;
        this.authenticationAlgorithm = authenticator.authenticationAlgorithm;
        // The same reference is kept as in the authenticator. This also applies to
        // supportedExtensionIDs.
        this.attestationTypes = authenticator.attestationTypes;
        this.userVerification = authenticator.userVerification;
        this.keyProtection = authenticator.keyProtection;
        this.matcherProtection = authenticator.matcherProtection;
        this.attachmentHint = authenticator.attachmentHint;
        this.isSecondFactorOnly = authenticator.isSecondFactorOnly;
        // This is fixed to false for every authenticator built here.
        this.isRoamingAuthenticator = false;
        this.supportedExtensionIDs = authenticator.supportedExtensionIDs;
        this.tcDisplay = authenticator.tcDisplay;
        this.tcDisplayContentType = authenticator.tcDisplayContentType;
        // A missing PNG characteristics list becomes an immutable empty list, so this field is
        // never null. Code that appends to it must copy it first.
        if(null == authenticator.tcDisplayPNGCharacteristics) {
            this.tcDisplayPNGCharacteristics = Collections.emptyList();
        }
        else {
            // The list is shared by reference, not copied, so changes made through either object
            // show up in the other.
            this.tcDisplayPNGCharacteristics = authenticator.tcDisplayPNGCharacteristics;
        }
        this.title = authenticator.title;
        this.description = authenticator.description;
        this.icon = authenticator.icon;
    }
}
