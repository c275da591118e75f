/*
 * Generic envelope of one ASM call; args carries the per-call input, such as RegisterIn,
 * AuthenticateIn or DeregisterIn, matching requestType.
 */
package com.miterio.fidouaf.authenticator.msgs.request;

import com.miterio.fidouaf.authenticator.msgs.Request;
import com.miterio.fidouaf.general.msgs.Extension;
import com.miterio.fidouaf.general.msgs.Version;

import java.util.List;

public class AsmRequest<T> {
    public Request requestType;
    public Version asmVersion;
    public Short authenticatorIndex;
    public T args;
    public List<Extension> exts;
}
