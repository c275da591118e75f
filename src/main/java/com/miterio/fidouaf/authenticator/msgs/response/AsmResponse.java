/*
 * Generic ASM reply; statusCode is a primitive short, so it is 0 unless set.
 */
package com.miterio.fidouaf.authenticator.msgs.response;

import com.miterio.fidouaf.general.msgs.Extension;

import java.util.List;

public class AsmResponse<T> {
    public short statusCode;
    public T responseData;
    public List<Extension> exts;
}
