package fido_rp_json;

import com.google.gson.Gson;

public final class GsonHolder {
    public static final Gson gson = new Gson();
}
