package com.miterio.cgfidosdk.flow.v1;

import com.google.gson.Gson;

import welrora.UafMessages;

public final class FidoUtils {
    public static final class JsonUtil extends UafMessages {
        public static final Gson GSON = gson;
    }
}
