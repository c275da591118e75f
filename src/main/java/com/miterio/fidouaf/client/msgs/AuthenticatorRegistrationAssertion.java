/*
 * One authenticator's registration result: the assertion, its scheme, optional PNG display entries
 * and extensions; those display entries carry no fields.
 */
package com.miterio.fidouaf.client.msgs;

import com.miterio.fidouaf.general.msgs.Extension;
import com.miterio.fidouaf.metadata.DisplayPNGCharacteristicsDescriptor;

import java.util.List;

public class AuthenticatorRegistrationAssertion {
    public String assertionScheme;
    public String assertion;
    public List<DisplayPNGCharacteristicsDescriptor> tcDisplayPNGCharacteristics;
    public List<Extension> exts;
}
