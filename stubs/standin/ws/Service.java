// Stand-in for the app's web service logic: each SOAP method the app calls, computed from the
// request and from what the data file (data.json beside this class) and earlier calls hold:
// function rows, form rows, code tables, accounts with their sessions, cases, bills, deals and
// messages. The fixed methods are named here; every other method is a function row's 函式url
// and is answered by the row's "處理" entry (which is not sent to the app).
// FTWS038 reads an ID card in the real service; no OCR engine is to be had here, so it answers
// from the applicant record the service holds (the account of the latest session).
package standin.ws;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Answers each call by its method name and mutates one JSON tree parsed from the data stream, so
 * accounts, cases, bills, deals and messages added by one call are seen by every later call. A few
 * fixed method names go straight to their handlers. Any other name is matched to a function row,
 * by its whole 函式url or by the text after its last '=', and that row's 處理 kind picks the handler.
 * Session tokens, the latest signed-in account, one shared serial counter and the uploaded files
 * are kept only in memory. Since call and the other public methods are synchronized, they run one
 * at a time.
 */
public class Service {

    /** One answer: Result "1" (Output to the caller), "0" (refused with a message) or "2" (popup). */
    public static class Reply {
        final String result;
        final String message;
        final JsonObject output;

        Reply(String result, String message, JsonObject output) {
            this.result = result;
            this.message = message;
            this.output = output;
        }
    }

    final String base;
    final JsonObject data;
    private final Map<String, JsonObject> sessions = new HashMap<>();
    /** The files uploaded with the cases, by the path of their attachment URL (/img/案件編號/n.png). */
    final Map<String, byte[]> uploads = new java.util.concurrent.ConcurrentHashMap<>();
    private JsonObject lastAccount;
    private int serial = 1;

    Service(InputStream in, String base) {
        this.base = base;
        data = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public synchronized Reply call(String method, JsonObject params) {
        JsonObject login = obj(params, "LoginInfo");
        JsonObject args = obj(params, "Arguments");
        // The app sends its push token with the function calls: kept on the caller's account.
        JsonObject caller = str(login, "裝置TOKEN").isEmpty() ? null : account(login, args);
        if (caller != null)
            caller.addProperty("裝置TOKEN", str(login, "裝置TOKEN"));
        switch (method) {
            case "FTWS021":
                return version(args);
            case "FTWS011":
                return functions(login, args);
            case "FTWS011B":
                return form(login, args);
            case "FTWS007":
                return codes(args);
            case "FTWS010B":
                return caseDetail(login, args);
            case "FTWS038":
                return idCard(args);
            case "FT_APP03X_004":
                return billMessages(login);
            case "FT_APP03X_007":
                return billList(login, args);
            case "FT_APP03X_012":
                return payInfo(login, args);
        }
        JsonObject f = function("函式url", method);
        // A bill menu row names its method after the last '=' of its 函式url.
        for (JsonElement e : data.getAsJsonArray("functions"))
            if (f == null && str(e.getAsJsonObject(), "函式url").endsWith("=" + method))
                f = e.getAsJsonObject();
        if (f == null)
            throw new IllegalArgumentException("no such method: " + method);
        String kind = str(f, "處理");
        switch (kind) {
            case "login": return login(login, args);
            case "fido_search": return fidoSearch(login, args);
            case "fido_login_result": return fidoLoginResult(login, args);
            case "fido_result": return fidoResult(login, args);
            case "fido_cancel_result": return fidoCancel(login, args);
            case "execute": return execute(login, args, f);
            case "register": return register(login, args);
            case "forget": return forget(login, args);
            case "password": return password(login, args);
            case "otp_send": return otpSend(login, args);
            case "otp_check": return otpCheck(login, args);
            case "list": return list(f);
            case "notice": return notice(login);
            case "popup": return popup(login);
            case "badge": return badge(login);
            case "info": return info(login);
            case "cases": return cases(login, args, f);
            case "case_detail": return caseDetail(login, args);
            case "apply": return apply(login, args, f);
            case "annex": return annex(login, args);
            case "supplement": return supplement(login, args);
            case "phone": return phone(login, args);
            case "delete": return delete(login);
            case "leave_message": return leaveMessage(login, args);
            case "qrcode": return qrCode(login, args);
            case "bills": return billCases(login);
            case "pay": return payInfo(login, args);
            case "deal": return "確認".equals(str(args, "動作")) ? dealConfirm(login, args) : dealDetail(login, args);
            case "deal_fido_result": return dealFidoResult(login, args);
            case "deal_status": return dealStatus(args);
            case "deal_cancel": return dealCancel(args);
            case "deal_done": return dealDone(args);
        }
        throw new IllegalArgumentException("no handler " + kind + " for " + method);
    }

    // ---- functions, forms, code tables ----

    private Reply version(JsonObject args) {
        JsonObject v = obj(obj(data, "version"), str(args, "作業平台"));
        if (v.size() == 0)
            return refuse("不支援的作業平台");
        return ok(wrap("APP版本檢查", "Row", v));
    }

    /** All function rows; one by 自定功能代碼; or the menu (類別 "2") the account may see. */
    private Reply functions(JsonObject login, JsonObject args) {
        String code = str(args, "自定功能代碼");
        if (!code.isEmpty()) {
            JsonObject f = function("自定功能代碼", code);
            return f == null ? refuse("查無此功能：" + code) : ok(wrap("DataTable", "Row", row(f)));
        }
        String kind = str(args, "自定功能類別");
        JsonArray rows = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("functions")) {
            JsonObject f = e.getAsJsonObject();
            if (!kind.isEmpty()) {
                if (!kind.equals(str(f, "自定功能類別")))
                    continue;
                if (account(login, args) == null)
                    return refuse("請重新登入");
            }
            rows.add(row(f));
        }
        return ok(wrap("DataTable", "Row", rows));
    }

    /** A function row as the app gets it: without the stand-in's handler entry, URLs on this server. */
    private JsonObject row(JsonObject f) {
        JsonObject r = f.deepCopy();
        for (String k : new String[]{"處理", "狀態", "清單", "RowClick", "表RowClick", "調用", "最新", "ExecuteFunc", "收據頁", "後續功能"})
            r.remove(k);
        if (r.has("圖示url"))
            r.addProperty("圖示url", str(r, "圖示url").replace("$base", base));
        return r;
    }

    /** The form rows of a function; "$field" defaults take the caller's account field, "$token" its session. */
    private Reply form(JsonObject login, JsonObject args) {
        String code = str(args, "自定功能代碼");
        JsonObject form = obj(obj(data, "forms"), code);
        if (form.size() == 0)
            return refuse("查無此功能：" + code);
        JsonObject acc = account(login, args);
        JsonArray rows = new JsonArray();
        for (JsonElement e : form.getAsJsonArray("Row")) {
            JsonObject r = obj(data, "formRow").deepCopy();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet())
                r.add(x.getKey(), x.getValue());
            String v = str(r, "預設値");
            if (v.startsWith("$"))
                r.addProperty("預設値", v.equals("$token") ? token(acc) : acc == null ? "" : str(acc, v.substring(1)));
            rows.add(r);
        }
        JsonObject out = wrap("DataTable", "Row", rows);
        if (form.has("Buttons"))
            out.add("Buttons", wrap("Row", form.get("Buttons")));
        // Prefill by field name ("$field": the caller's account field), and the child rows of a
        // picker's 動態欄位Tag under that name.
        JsonObject prefill = new JsonObject();
        for (Map.Entry<String, JsonElement> x : obj(form, "DISPLAY_DATA").entrySet())
            prefill.addProperty(x.getKey(), acc == null ? "" : str(acc, x.getValue().getAsString().substring(1)));
        if (prefill.size() > 0)
            out.add("DISPLAY_DATA", wrap("Row", prefill));
        for (Map.Entry<String, JsonElement> x : form.entrySet())
            if (x.getValue().isJsonArray() && !x.getKey().equals("Row") && !x.getKey().equals("Buttons")) {
                JsonArray children = new JsonArray();
                for (JsonElement e : x.getValue().getAsJsonArray()) {
                    JsonObject r = obj(data, "formRow").deepCopy();
                    for (Map.Entry<String, JsonElement> y : e.getAsJsonObject().entrySet())
                        r.add(y.getKey(), y.getValue());
                    children.add(r);
                }
                out.add(x.getKey(), wrap("Row", children));
            }
        return ok(out);
    }

    /** The code table of a group, rows of one Type kept together. */
    private Reply codes(JsonObject args) {
        String group = str(args, "組別");
        JsonArray rows = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("codes")) {
            JsonObject c = e.getAsJsonObject();
            if (!group.equals(str(c, "組別")))
                continue;
            int at = rows.size();
            for (int i = rows.size() - 1; i >= 0; i--)
                if (str(rows.get(i).getAsJsonObject(), "Type").equals(str(c, "Type"))) {
                    at = i + 1;
                    break;
                }
            JsonObject r = new JsonObject();
            r.addProperty("Type", str(c, "Type"));
            r.addProperty("Key", str(c, "Key"));
            r.addProperty("Value", str(c, "Value"));
            insert(rows, at, r);
        }
        if (rows.size() == 0)
            return refuse("查無代碼組別：" + group);
        return ok(wrap("代碼表", "Row", rows));
    }

    // ---- accounts and sessions ----

    private Reply login(JsonObject login, JsonObject args) {
        String id = str(login, "帳號").toUpperCase();
        JsonObject acc = byId(id);
        if (acc == null || !str(acc, "密碼").equals(str(login, "密碼")))
            return refuse("帳號或密碼錯誤");
        return session(acc);
    }

    private Reply session(JsonObject acc) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, acc);
        lastAccount = acc;
        JsonObject info = new JsonObject();
        info.addProperty("免驗證通行碼", token);
        info.addProperty("廠商代碼", str(acc, "廠商代碼"));
        info.addProperty("帳號", str(acc, "帳號"));
        info.addProperty("使用者名稱", str(acc, "使用者名稱"));
        info.addProperty("手機號碼", str(acc, "手機號碼"));
        JsonObject out = new JsonObject();
        out.addProperty("客服電話", str(data, "客服電話"));
        out.add("LoginInfo", info);
        // An account whose phone is not yet verified goes through the SMS check first.
        if (!"Y".equals(str(acc, "手機已驗證")))
            out.addProperty("ExecuteFunc", "簡訊驗證");
        return ok(out);
    }

    /** Quick login is on when the account registered FIDO and the device says it holds the key. */
    private Reply fidoSearch(JsonObject login, JsonObject args) {
        JsonObject acc = byId(str(args, "帳號").toUpperCase());
        JsonObject out = new JsonObject();
        out.addProperty("啟用", acc != null && "Y".equals(str(acc, "FIDO")) && "Y".equals(str(args, "device_register")) ? "Y" : "N");
        return ok(out);
    }

    private Reply fidoLoginResult(JsonObject login, JsonObject args) {
        JsonObject acc = byId(str(args, "帳號").toUpperCase());
        if (acc == null)
            return refuse("查無此帳號");
        if ("1".equals(str(login, "執行註銷")))
            acc.addProperty("FIDO", "N");
        if (!"1".equals(str(login, "驗證結果")))
            return refuse("快速登入失敗，請以密碼登入（" + str(login, "失敗訊息") + "）");
        return session(acc);
    }

    private Reply fidoResult(JsonObject login, JsonObject args) {
        JsonObject acc = account(login, args);
        if (acc == null)
            return refuse("請重新登入");
        boolean done = "1".equals(str(login, "註冊結果")) || "1".equals(str(args, "註冊結果"));
        if (done)
            acc.addProperty("FIDO", "Y");
        JsonObject out = new JsonObject();
        out.addProperty("ExecuteFunc", done ? "setting" : "index");
        return done ? ok(out) : new Reply("1", "快速登入設定失敗：" + str(login, "失敗訊息") + str(args, "失敗訊息"), out);
    }

    private Reply fidoCancel(JsonObject login, JsonObject args) {
        JsonObject acc = account(login, args);
        if (acc == null)
            return refuse("請重新登入");
        if (!"1".equals(str(merged(login, args), "完成註銷")))
            return new Reply("1", "取消快速登入失敗：" + str(merged(login, args), "失敗訊息"), new JsonObject());
        acc.addProperty("FIDO", "N");
        return new Reply("1", "已取消快速登入", new JsonObject());
    }

    /** A step the app carries out itself: the function's ExecuteFunc, for a signed-in caller. */
    private Reply execute(JsonObject login, JsonObject args, JsonObject f) {
        if (account(login, args) == null)
            return refuse("請重新登入");
        JsonObject out = new JsonObject();
        out.addProperty("ExecuteFunc", str(f, "ExecuteFunc"));
        return ok(out);
    }

    private Reply register(JsonObject login, JsonObject args) {
        JsonObject in = merged(login, args);
        String id = str(in, "帳號").toUpperCase();
        if (id.isEmpty() || str(in, "密碼").isEmpty())
            return refuse("請輸入帳號及密碼");
        if (byId(id) != null)
            return refuse("此帳號已註冊");
        if (in.has("確認密碼") && !str(in, "確認密碼").equals(str(in, "密碼")))
            return refuse("兩次輸入的密碼不同");
        JsonObject acc = new JsonObject();
        for (Map.Entry<String, JsonElement> e : in.entrySet())
            if (!e.getKey().equals("確認密碼"))
                acc.add(e.getKey(), e.getValue());
        acc.addProperty("帳號", id);
        acc.addProperty("FIDO", "N");
        acc.addProperty("手機已驗證", "N");
        data.getAsJsonArray("accounts").add(acc);
        JsonObject out = new JsonObject();
        out.addProperty("CALL", str(data, "註冊完成頁").replace("$base", base));
        return new Reply("1", "註冊完成，請以新帳號登入", out);
    }

    /** Sets a new password for the account whose phone matches and puts it in the account's messages (the SMS). */
    private Reply forget(JsonObject login, JsonObject args) {
        JsonObject in = merged(login, args);
        JsonObject acc = byId(str(in, "帳號").toUpperCase());
        if (acc == null || !str(acc, "手機號碼").equals(str(in, "手機號碼")))
            return refuse("帳號或手機號碼不符");
        String pass = "T" + (100000 + Math.abs(UUID.randomUUID().hashCode()) % 900000);
        acc.addProperty("密碼", pass);
        message(acc, "您的臨時密碼為 " + pass + "，登入後請修改密碼");
        JsonObject out = new JsonObject();
        out.addProperty("CALL", str(data, "註冊完成頁").replace("$base", base));
        return new Reply("1", "臨時密碼已以簡訊寄至 " + mask(str(acc, "手機號碼")), out);
    }

    private Reply password(JsonObject login, JsonObject args) {
        JsonObject in = merged(login, args);
        JsonObject acc = account(login, args);
        if (acc == null)
            return refuse("請重新登入");
        if (!str(acc, "密碼").equals(str(in, "舊密碼")))
            return refuse("舊密碼錯誤");
        if (str(in, "新密碼").isEmpty() || !str(in, "新密碼").equals(str(in, "確認密碼")))
            return refuse("新密碼與確認密碼不同");
        acc.addProperty("密碼", str(in, "新密碼"));
        return new Reply("1", "密碼已修改", new JsonObject());
    }

    /**
     * A deep link as the service sends it (SMS, push): fartrustapp://link/segment?d= URL-safe Base64
     * of a random IV and the AES/CBC text of args, keyed by SHA-256 of the setting fartrust.link.key.
     */
    public String link(String segment, String args) throws java.security.GeneralSecurityException {
        byte[] key = java.security.MessageDigest.getInstance("SHA-256")
                .digest(System.getProperty("fartrust.link.key", "fartrust-link-key").getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        new java.security.SecureRandom().nextBytes(iv);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(key, "AES"), new javax.crypto.spec.IvParameterSpec(iv));
        byte[] text = cipher.doFinal(args.getBytes(StandardCharsets.UTF_8));
        byte[] all = java.util.Arrays.copyOf(iv, 16 + text.length);
        System.arraycopy(text, 0, all, 16, text.length);
        return "fartrustapp://link/" + segment + "?d=" + java.util.Base64.getUrlEncoder().encodeToString(all);
    }

    /** Makes a code for the account's phone and puts it in its messages (the SMS); gives the masked phone and time limit. */
    private Reply otpSend(JsonObject login, JsonObject args) {
        JsonObject acc = account(login, args);
        if (acc == null)
            return refuse("請重新登入");
        String code = String.valueOf(100000 + Math.abs(UUID.randomUUID().hashCode()) % 900000);
        acc.addProperty("驗證碼", code);
        message(acc, "您的簡訊驗證碼為 " + code);
        JsonObject out = new JsonObject();
        out.addProperty("手機號碼", mask(str(acc, "手機號碼")));
        out.addProperty("簡訊內容", "您的簡訊驗證碼為 " + code);
        return ok(out);
    }

    private Reply otpCheck(JsonObject login, JsonObject args) {
        JsonObject acc = account(login, args);
        if (acc == null)
            return refuse("請重新登入");
        String code = str(merged(login, args), "驗證碼");
        if (code.isEmpty() || !code.equals(str(acc, "驗證碼")))
            return refuse("驗證碼錯誤");
        acc.remove("驗證碼");
        acc.addProperty("手機已驗證", "Y");
        JsonObject out = new JsonObject();
        out.addProperty("ExecuteFunc", "Y".equals(str(acc, "FIDO")) ? "index_first" : "fido_setting");
        return ok(out);
    }

    private Reply info(JsonObject login) {
        JsonObject acc = account(login, null);
        if (acc == null)
            return refuse("請重新登入");
        JsonObject row = new JsonObject();
        for (JsonElement e : data.getAsJsonArray("基本資料欄位"))
            row.addProperty(e.getAsString(), str(acc, e.getAsString()));
        JsonObject out = wrap("基本資料", "Row", row);
        out.add("功能代碼清單", obj(data, "基本資料功能").deepCopy());
        return ok(out);
    }

    private Reply delete(JsonObject login) {
        JsonObject acc = account(login, null);
        if (acc == null)
            return refuse("請重新登入");
        acc.addProperty("FIDO", "N");
        sessions.values().removeIf(a -> a == acc);
        return new Reply("1", "已註銷本裝置", new JsonObject());
    }

    // ---- home screen ----

    /** A list kept in the data under the function's "清單" name, each item under Row. */
    private Reply list(JsonObject f) {
        String name = str(f, "清單");
        JsonArray items = new JsonArray();
        for (JsonElement e : data.getAsJsonArray(name)) {
            JsonObject r = e.getAsJsonObject().deepCopy();
            for (Map.Entry<String, JsonElement> x : r.entrySet())
                if (x.getValue().isJsonPrimitive())
                    r.addProperty(x.getKey(), x.getValue().getAsString().replace("$base", base));
            items.add(r);
        }
        return ok(wrap(name, "Row", items));
    }

    /** A reminder at 09:00 on the due date of each unpaid bill of the account. */
    private Reply notice(JsonObject login) {
        JsonObject acc = account(login, null);
        if (acc == null)
            return refuse("請重新登入");
        JsonArray rows = new JsonArray();
        for (JsonObject b : bills(str(acc, "帳號"), null)) {
            if ("已繳".equals(str(b, "繳費狀態")))
                continue;
            JsonObject r = new JsonObject();
            r.addProperty("日期", str(b, "應繳款日").replace("/", ""));
            r.addProperty("時間", "09:00");
            r.addProperty("提醒內容", str(b, "商品內容") + " 本期應繳 " + str(b, "應繳金額") + " 元");
            rows.add(r);
        }
        JsonObject out = new JsonObject();
        out.addProperty("登入帳號", str(acc, "帳號"));
        out.addProperty("是否提醒", rows.size() > 0 ? "Y" : "N");
        out.add("get_notice", wrap("Row", rows));
        return ok(out);
    }

    /**
     * The account's oldest unread message (not one it left for the service) as a popup with the
     * message's buttons (按鈕: DisplayName, ExecuteFunc, Copy; else one 確定 that closes), then
     * marked read; nothing when none is unread.
     */
    private Reply popup(JsonObject login) {
        JsonObject acc = account(login, null);
        if (acc == null)
            return refuse("請重新登入");
        JsonObject m = null;
        for (JsonElement e : data.getAsJsonArray("messages")) {
            JsonObject x = e.getAsJsonObject();
            if (m == null && str(x, "帳號").equals(str(acc, "帳號")) && !"Y".equals(str(x, "已讀")) && !"Y".equals(str(x, "客服")))
                m = x;
        }
        if (m == null)
            return ok(new JsonObject());
        m.addProperty("已讀", "Y");
        JsonArray buttons = m.has("按鈕") ? m.getAsJsonArray("按鈕").deepCopy() : new JsonArray();
        if (buttons.size() == 0) {
            JsonObject button = new JsonObject();
            button.addProperty("DisplayName", "確定");
            button.addProperty("ExecuteFunc", "close");
            buttons.add(button);
        }
        for (JsonElement b : buttons)
            if (!b.getAsJsonObject().has("Copy"))
                b.getAsJsonObject().addProperty("Copy", "N");
        JsonObject popup = new JsonObject();
        popup.addProperty("Message", str(m, "內容"));
        if (m.has("複製文字"))
            popup.addProperty("CopyText", str(m, "複製文字"));
        popup.add("Buttons", wrap("Row", buttons));
        JsonObject out = new JsonObject();
        out.add("PopupWindow", popup);
        return new Reply("2", null, out);
    }

    /** Per menu name, the account's cases in the states that menu lists. */
    private Reply badge(JsonObject login) {
        JsonObject acc = account(login, null);
        if (acc == null)
            return refuse("請重新登入");
        JsonObject row = new JsonObject();
        for (Map.Entry<String, JsonElement> m : obj(data, "選單件數").entrySet()) {
            int n = 0;
            for (JsonObject c : cases(str(acc, "帳號")))
                if (m.getValue().getAsString().contains(str(c, "狀態")))
                    n++;
            row.addProperty(m.getKey(), String.valueOf(n));
        }
        return ok(wrap("案件狀態件數統計", "Row", row));
    }

    /** The account's member code for the shop's scanner: its id and a fresh serial. */
    private Reply qrCode(JsonObject login, JsonObject args) {
        JsonObject acc = account(login, args);
        if (acc == null)
            return refuse("請重新登入");
        JsonObject out = new JsonObject();
        out.addProperty("QRCode", "FT|" + str(acc, "帳號") + "|" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%03d", serial++));
        return ok(out);
    }

    /** A field of an account as the service holds it ("" when absent), for checks of what was recorded. */
    public synchronized String field(String id, String key) {
        JsonObject acc = byId(id);
        return acc == null ? "" : str(acc, key);
    }

    private Reply leaveMessage(JsonObject login, JsonObject args) {
        JsonObject acc = account(login, args);
        String text = str(merged(login, args), "留言內容");
        if (text.isEmpty())
            return refuse("請輸入留言內容");
        JsonObject m = new JsonObject();
        m.addProperty("帳號", acc == null ? "" : str(acc, "帳號"));
        m.addProperty("內容", text);
        m.addProperty("客服", "Y");
        data.getAsJsonArray("messages").add(m);
        return new Reply("1", "留言已送出，客服將盡快與您聯絡", new JsonObject());
    }

    // ---- cases ----

    /**
     * The account's cases as a table: 案件清單 {Col, Row}, filtered by the function's states and the
     * criteria sent ("最新": the latest only). Each row holds the case number hidden (H_案件編號, which
     * the next screens' forms take), the function's row click (H_RowClick) and call (H_調用); an
     * attachment button column follows the case number when some case listed has attachments. The
     * function's "表RowClick" is the table's RowClick.
     */
    private Reply cases(JsonObject login, JsonObject args, JsonObject f) {
        JsonObject acc = account(login, args);
        if (acc == null)
            return refuse("請重新登入");
        String states = str(f, "狀態");
        java.util.List<JsonObject> found = new java.util.ArrayList<>();
        for (JsonObject c : cases(str(acc, "帳號")))
            if ((states.isEmpty() || states.contains(str(c, "狀態")))
                    && (str(args, "案件編號").isEmpty() || str(c, "案件編號").equals(str(args, "案件編號"))))
                found.add(c);
        if ("Y".equals(str(f, "最新")) && found.size() > 1)
            found = found.subList(found.size() - 1, found.size());
        boolean annex = found.stream().anyMatch(c -> c.has("附件"));
        JsonArray rows = new JsonArray();
        for (JsonObject c : found) {
            JsonObject r = new JsonObject();
            for (JsonElement col : data.getAsJsonArray("案件欄位")) {
                r.addProperty(col.getAsString(), str(c, col.getAsString()));
                if (annex && col.getAsString().equals("案件編號"))
                    r.addProperty("btn_附件", c.has("附件") ? "附件" : "");
            }
            r.addProperty("H_案件編號", str(c, "案件編號"));
            r.addProperty("H_RowClick", str(f, "RowClick"));
            if (f.has("調用"))
                r.addProperty("H_調用", str(f, "調用"));
            rows.add(r);
        }
        if (rows.size() == 0)
            return refuse("查無案件資料");
        JsonObject col = new JsonObject();
        for (String k : rows.get(0).getAsJsonObject().keySet())
            col.addProperty(k, "");
        JsonObject table = new JsonObject();
        table.add("Col", col);
        table.add("Row", rows.size() == 1 ? rows.get(0) : rows);
        JsonObject out = new JsonObject();
        out.add(str(f, "清單").isEmpty() ? "案件清單" : str(f, "清單"), table);
        out.addProperty("RecordCounts", String.valueOf(rows.size()));
        if (f.has("表RowClick"))
            out.addProperty("RowClick", str(f, "表RowClick"));
        return ok(out);
    }

    /** One case's fields as a one-row table 案件內容 {Col, Row}, its number also hidden, and the functions of its state (功能代碼清單). */
    private Reply caseDetail(JsonObject login, JsonObject args) {
        JsonObject acc = account(login, args);
        String id = str(args, "案件編號");
        for (JsonObject c : acc == null ? new java.util.ArrayList<JsonObject>() : cases(str(acc, "帳號"))) {
            if (!id.isEmpty() && !str(c, "案件編號").equals(id))
                continue;
            JsonObject col = new JsonObject();
            JsonObject row = new JsonObject();
            for (Map.Entry<String, JsonElement> e : c.entrySet())
                if (!e.getKey().equals("帳號")) {
                    col.addProperty(e.getKey(), "");
                    // The attachment column says whether the case has any.
                    row.addProperty(e.getKey(), e.getKey().equals("附件") ? "Y" : e.getValue().getAsString());
                }
            col.addProperty("H_案件編號", "");
            row.addProperty("H_案件編號", str(c, "案件編號"));
            JsonObject table = new JsonObject();
            table.add("Col", col);
            table.add("Row", row);
            JsonObject out = new JsonObject();
            out.add("案件內容", table);
            out.addProperty("RecordCounts", "1");
            if (obj(data, "案件功能").has(str(c, "狀態")))
                out.add("功能代碼清單", wrap("Row", obj(data, "案件功能").get(str(c, "狀態"))));
            return ok(out);
        }
        return refuse("查無案件資料");
    }

    /** A new case of the function's product kind from the form's values. */
    private Reply apply(JsonObject login, JsonObject args, JsonObject f) {
        JsonObject acc = account(login, args);
        if (acc == null)
            return refuse("請重新登入");
        JsonObject in = merged(login, args);
        // A case sent again (its number given) is updated and goes back to review.
        for (JsonObject old : cases(str(acc, "帳號")))
            if (str(old, "案件編號").equals(str(args, "案件編號"))) {
                for (Map.Entry<String, JsonElement> e : args.entrySet())
                    if (e.getValue().isJsonPrimitive() && !e.getValue().getAsString().isEmpty() && e.getValue().getAsString().length() < 100)
                        old.add(e.getKey(), e.getValue());
                old.addProperty("狀態", "審核中");
                return new Reply("1", "案件 " + str(old, "案件編號") + " 已重新送件", new JsonObject());
            }
        JsonObject c = new JsonObject();
        c.addProperty("案件編號", "C" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%03d", serial++));
        c.addProperty("帳號", str(acc, "帳號"));
        c.addProperty("商品類別", str(f, "選單名稱"));
        c.addProperty("商品內容", str(in, "商品內容").isEmpty() ? str(f, "選單名稱") : str(in, "商品內容"));
        c.addProperty("申請金額", str(in, "申請金額"));
        c.addProperty("申請日期", LocalDate.now().toString());
        c.addProperty("狀態", "審核中");
        for (Map.Entry<String, JsonElement> e : in.entrySet())
            if (!c.has(e.getKey()) && e.getValue().isJsonPrimitive() && e.getValue().getAsString().length() < 100)
                c.add(e.getKey(), e.getValue());
        data.getAsJsonArray("cases").add(c);
        // A function may name the case's receipt page (ExecuteURL) and a step after it (ExecuteFunc).
        JsonObject out = new JsonObject();
        if (f.has("收據頁"))
            out.addProperty("ExecuteURL", base + "/img/" + str(c, "案件編號") + "/" + str(f, "收據頁"));
        if (f.has("後續功能"))
            out.addProperty("ExecuteFunc", str(f, "後續功能"));
        return new Reply("1", "申請已送出，案件編號 " + str(c, "案件編號"), out);
    }

    /** The attachments kept for a case, one row each; a caller without a session names the case by its number. */
    private Reply annex(JsonObject login, JsonObject args) {
        JsonObject acc = account(login, args);
        String id = str(args, "案件編號");
        JsonArray rows = new JsonArray();
        for (JsonObject c : cases(acc == null ? null : str(acc, "帳號")))
            if (str(c, "案件編號").equals(id))
                for (JsonElement a : c.has("附件") ? c.getAsJsonArray("附件") : new JsonArray()) {
                    JsonObject r = new JsonObject();
                    r.addProperty("附件名稱", a.getAsString());
                    r.addProperty("附件url", base + "/img/" + id + "/" + rows.size() + ".png");
                    rows.add(r);
                }
        if (rows.size() == 0)
            return refuse("此案件沒有附件");
        return ok(wrap("附件清單", "Row", rows));
    }

    /** Supplementary documents (補件) for a case awaiting them: kept with the case, which goes back to review. */
    private Reply supplement(JsonObject login, JsonObject args) {
        JsonObject acc = account(login, args);
        if (acc == null)
            return refuse("請重新登入");
        for (JsonObject c : cases(str(acc, "帳號"))) {
            if (!str(c, "案件編號").equals(str(args, "案件編號")))
                continue;
            if (!"補件中".equals(str(c, "狀態")))
                return refuse("此案件不需補件");
            JsonArray files = c.has("附件") ? c.getAsJsonArray("附件") : new JsonArray();
            for (Map.Entry<String, JsonElement> e : args.entrySet())
                if (!e.getKey().equals("案件編號") && !str(args, e.getKey()).isEmpty()) {
                    uploads.put("/img/" + str(c, "案件編號") + "/" + files.size() + ".png", java.util.Base64.getDecoder().decode(str(args, e.getKey())));
                    files.add(e.getKey());
                }
            c.add("附件", files);
            c.addProperty("狀態", "審核中");
            return new Reply("1", "補件完成，案件 " + str(c, "案件編號") + " 已送審", new JsonObject());
        }
        return refuse("查無案件資料");
    }

    /** A new phone number for the signed-in account. */
    private Reply phone(JsonObject login, JsonObject args) {
        JsonObject acc = account(login, args);
        String phone = str(merged(login, args), "手機號碼");
        if (acc == null)
            return refuse("請重新登入");
        if (!phone.matches("09\\d{8}"))
            return refuse("手機號碼格式錯誤");
        acc.addProperty("手機號碼", phone);
        acc.addProperty("手機已驗證", "N");
        return new Reply("1", "手機號碼已變更，下次登入時請完成簡訊驗證", new JsonObject());
    }

    /** The ID card's fields, from the applicant record of the latest session (no OCR here). */
    private Reply idCard(JsonObject args) {
        JsonObject acc = lastAccount;
        if (acc == null || str(acc, "出生日期").length() != 7)
            return refuse("無法辨識身分證");
        JsonObject out = new JsonObject();
        if ("正面".equals(str(args, "正反面"))) {
            String birth = str(acc, "出生日期");
            out.addProperty("number", str(acc, "身分證字號"));
            out.addProperty("name", str(acc, "使用者名稱"));
            out.addProperty("birthday_year", birth.substring(0, 3));
            out.addProperty("birthday_month", birth.substring(3, 5));
            out.addProperty("birthday_day", birth.substring(5, 7));
            out.addProperty("take_day", str(acc, "發證日期"));
            out.addProperty("take_area", str(acc, "發證地點"));
            out.addProperty("take_type", str(acc, "領補換類別"));
        } else
            out.addProperty("address", str(acc, "地址"));
        return ok(out);
    }

    // ---- bills (the bill service's methods) ----

    /** The bill service signs in with ID and the stored password on every call. */
    private JsonObject billAccount(JsonObject login) {
        JsonObject acc = byId(str(login, "ID").toUpperCase());
        return acc != null && str(acc, "密碼").equals(str(login, "密碼")) ? acc : null;
    }

    private Reply billMessages(JsonObject login) {
        JsonObject acc = billAccount(login);
        if (acc == null)
            return refuse("帳號或密碼錯誤");
        int n = 0;
        for (JsonObject b : bills(str(acc, "帳號"), null))
            if (!"已繳".equals(str(b, "繳費狀態")))
                n++;
        JsonObject out = new JsonObject();
        out.addProperty("訊息筆數", String.valueOf(n));
        return ok(out);
    }

    /** The account's instalment cases with their paid and overdue counts (one case as an object). */
    private Reply billCases(JsonObject login) {
        JsonObject acc = billAccount(login);
        if (acc == null)
            return refuse("帳號或密碼錯誤");
        JsonArray rows = new JsonArray();
        for (JsonObject c : cases(str(acc, "帳號"))) {
            java.util.List<JsonObject> bs = bills(str(acc, "帳號"), str(c, "案件編號"));
            if (bs.isEmpty())
                continue;
            int paid = 0, out = 0;
            for (JsonObject b : bs) {
                if ("已繳".equals(str(b, "繳費狀態")))
                    paid++;
                else if ("逾期".equals(str(b, "逾期狀態")))
                    out++;
            }
            JsonObject r = new JsonObject();
            r.addProperty("商品類別", str(c, "商品類別"));
            r.addProperty("商品內容", str(c, "商品內容"));
            r.addProperty("案件編號", str(c, "案件編號"));
            r.addProperty("總期數", String.valueOf(bs.size()));
            r.addProperty("已繳期數", String.valueOf(paid));
            r.addProperty("逾期數", String.valueOf(out));
            r.addProperty("違約金", String.valueOf(out * 100));
            r.addProperty("提醒文字2", out > 0 ? "您有逾期帳單，請盡速繳款" : "");
            rows.add(r);
        }
        if (rows.size() == 0)
            return refuse("查無帳單資料");
        return ok(wrap("案件清單", "案件", rows.size() == 1 ? rows.get(0) : rows));
    }

    private Reply billList(JsonObject login, JsonObject args) {
        JsonObject acc = billAccount(login);
        if (acc == null)
            return refuse("帳號或密碼錯誤");
        JsonArray rows = new JsonArray();
        for (JsonObject b : bills(str(acc, "帳號"), str(args, "案件編號"))) {
            JsonObject r = new JsonObject();
            for (String k : new String[]{"繳費狀態", "應繳金額", "逾期狀態", "應繳款日", "類別"})
                r.addProperty(k, status(str(b, k)));
            rows.add(r);
        }
        if (rows.size() == 0)
            return refuse("查無帳單資料");
        return ok(wrap("帳單清單", "帳單", rows.size() == 1 ? rows.get(0) : rows));
    }

    /** Payment slips: one bill (case, due date, kind) or every unpaid bill, with three barcodes each. */
    private Reply payInfo(JsonObject login, JsonObject args) {
        JsonObject acc = billAccount(login);
        if (acc == null)
            return refuse("帳號或密碼錯誤");
        JsonArray rows = new JsonArray();
        for (JsonObject b : bills(str(acc, "帳號"), str(args, "案件編號").isEmpty() ? null : str(args, "案件編號"))) {
            if ("已繳".equals(str(b, "繳費狀態")))
                continue;
            if (!str(args, "應繳款日").isEmpty() && !str(args, "應繳款日").equals(str(b, "應繳款日")))
                continue;
            String due = str(b, "應繳款日").replace("/", "");
            String amount = String.format("%09d", Integer.parseInt(str(b, "應繳金額").replace(",", "")));
            JsonObject r = new JsonObject();
            r.addProperty("商品類別", str(b, "商品類別"));
            r.addProperty("商品內容", str(b, "商品內容"));
            r.addProperty("逾期狀態", status(str(b, "逾期狀態")));
            r.addProperty("ATM", "812-" + str(b, "案件編號").replaceAll("\\D", "") + due.substring(4));
            r.addProperty("期別資訊", str(b, "期別") + "/" + bills(str(acc, "帳號"), str(b, "案件編號")).size());
            r.addProperty("應繳金額", str(b, "應繳金額"));
            r.addProperty("顯示條碼", "Y");
            r.addProperty("顯示條碼說明", "請於 " + str(b, "應繳款日") + " 前至超商繳款");
            r.addProperty("條碼1", due.substring(2) + "6K1");
            r.addProperty("條碼2", str(b, "案件編號").replaceAll("\\D", ""));
            r.addProperty("條碼3", due.substring(2, 6) + amount.substring(2));
            r.addProperty("提醒文字2", "逾期".equals(str(b, "逾期狀態")) ? "本期已逾期" : "");
            rows.add(r);
        }
        if (rows.size() == 0)
            return refuse("目前沒有待繳帳單");
        JsonObject out = new JsonObject();
        JsonObject shops = new JsonObject();
        for (JsonElement s : data.getAsJsonArray("繳款超商"))
            shops.addProperty(s.getAsString(), base + "/img/shop/" + s.getAsString() + ".png");
        out.add("繳款超商", shops);
        out.addProperty("提醒文字", "請持條碼至超商櫃檯繳款");
        out.addProperty("手續費說明", "每筆手續費 15 元");
        out.add("帳單清單", wrap("帳單", rows.size() == 1 ? rows.get(0) : rows));
        return ok(out);
    }

    /** A bill's status as the service sends it: a bill unpaid and on time has none. */
    private static String status(String s) {
        return s.equals("未繳") || s.equals("正常") ? "" : s;
    }

    // ---- instalment deals (started from a shop's QR code) ----

    private JsonObject deal(JsonObject args) {
        String no = str(args, "交易流水號");
        for (JsonElement e : data.getAsJsonArray("deals"))
            if (str(e.getAsJsonObject(), "交易流水號").equals(no))
                return e.getAsJsonObject();
        return null;
    }

    /**
     * A pending deal made at a shop (the shop's side of the service, not called by the app): its
     * QR text for the scan screen and its deep link (fartrustapp://link/TransConfirm, the argument
     * encrypted as MyTool.decrypt undoes).
     */
    public synchronized String[] newDeal(Map<String, String> shop) throws Exception {
        JsonObject d = new JsonObject();
        d.addProperty("交易流水號", "T" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%03d", serial++));
        for (String k : new String[]{"特約商店", "商品內容", "交易金額", "分期期數"})
            d.addProperty(k, shop.getOrDefault(k, ""));
        int total = Integer.parseInt(str(d, "交易金額")), n = Integer.parseInt(str(d, "分期期數"));
        d.addProperty("每期金額", String.valueOf((total + n - 1) / n));
        d.addProperty("交易狀態", "00");
        data.getAsJsonArray("deals").add(d);
        StringBuilder qr = new StringBuilder("<確認分期交易>"), args = new StringBuilder();
        for (Map.Entry<String, JsonElement> e : d.entrySet())
            if (!e.getKey().equals("交易狀態")) {
                qr.append("<H_").append(e.getKey()).append('>').append(e.getValue().getAsString()).append("</H_").append(e.getKey()).append('>');
                args.append(args.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue().getAsString());
            }
        return new String[]{qr.append("</確認分期交易>").toString(), link("TransConfirm", args.toString())};
    }

    /** The deal's lines as display rows, and whether the account confirms it with FIDO (fido_verify "1") or its password. */
    private Reply dealDetail(JsonObject login, JsonObject args) {
        JsonObject d = deal(args);
        if (d == null)
            return refuse("查無此筆交易");
        JsonObject acc = account(login, args);
        JsonArray rows = new JsonArray();
        for (String k : new String[]{"特約商店", "商品內容", "交易金額", "分期期數", "每期金額"}) {
            JsonObject r = obj(data, "formRow").deepCopy();
            r.addProperty("顯示控制項", "T");
            r.addProperty("控制項屬性", "R");
            r.addProperty("參數名稱", k);
            r.addProperty("Tag名稱", k);
            r.addProperty("預設値", str(d, k));
            rows.add(r);
        }
        JsonObject fido = obj(data, "formRow").deepCopy();
        fido.addProperty("控制項屬性", "H");
        fido.addProperty("Tag名稱", "fido_verify");
        fido.addProperty("預設値", acc != null && "Y".equals(str(acc, "FIDO")) ? "1" : "0");
        rows.add(fido);
        return ok(wrap("DataTable", "Row", rows));
    }

    private Reply dealStatus(JsonObject args) {
        JsonObject d = deal(args);
        if (d == null)
            return refuse("查無此筆交易");
        JsonObject out = new JsonObject();
        out.addProperty("交易狀態", str(d, "交易狀態"));
        return ok(out);
    }

    private Reply dealCancel(JsonObject args) {
        JsonObject d = deal(args);
        if (d == null)
            return refuse("查無此筆交易");
        d.addProperty("交易狀態", "01");
        return ok(new JsonObject());
    }

    /** Confirms a pending deal for the signed-in account: it becomes a case with its bills. */
    private Reply dealConfirm(JsonObject login, JsonObject args) {
        JsonObject d = deal(args);
        JsonObject acc = account(login, args);
        if (d == null)
            return refuse("查無此筆交易");
        if (acc == null)
            return refuse("請重新登入");
        if (!"00".equals(str(d, "交易狀態")))
            return refuse("此筆交易已無法確認");
        if ("Y".equals(str(acc, "FIDO")) && !"1".equals(str(args, "驗證結果"))) {
            // Confirmed by FIDO on the device: the app signs this document, then reports to ResultFunc.
            JsonObject out = new JsonObject();
            out.addProperty("ExecuteFunc", "fido_deal_verify");
            out.addProperty("ResultFunc", "分期通交易驗證結果");
            out.addProperty("交易流水號", str(d, "交易流水號"));
            out.addProperty("documentId", str(d, "交易流水號"));
            out.addProperty("documentHash", sha256(str(d, "交易流水號") + str(d, "交易金額") + str(d, "分期期數")));
            return ok(out);
        }
        d.addProperty("交易狀態", "11");
        d.addProperty("帳號", str(acc, "帳號"));
        int n = Integer.parseInt(str(d, "分期期數"));
        String no = "C" + str(d, "交易流水號");
        JsonObject c = new JsonObject();
        c.addProperty("案件編號", no);
        c.addProperty("帳號", str(acc, "帳號"));
        c.addProperty("商品類別", "分期交易");
        c.addProperty("商品內容", str(d, "商品內容"));
        c.addProperty("申請金額", str(d, "交易金額"));
        c.addProperty("申請日期", LocalDate.now().toString());
        c.addProperty("狀態", "已核准");
        data.getAsJsonArray("cases").add(c);
        for (int i = 1; i <= n; i++) {
            JsonObject b = new JsonObject();
            b.addProperty("帳號", str(acc, "帳號"));
            b.addProperty("案件編號", no);
            b.addProperty("期別", String.valueOf(i));
            b.addProperty("商品類別", "分期交易");
            b.addProperty("商品內容", str(d, "商品內容"));
            b.addProperty("應繳金額", str(d, "每期金額"));
            b.addProperty("應繳款日", LocalDate.now().plusMonths(i).format(DateTimeFormatter.ofPattern("yyyy/MM/dd")));
            b.addProperty("繳費狀態", "未繳");
            b.addProperty("逾期狀態", "正常");
            b.addProperty("類別", "1");
            data.getAsJsonArray("bills").add(b);
        }
        return ok(new JsonObject());
    }

    private Reply dealFidoResult(JsonObject login, JsonObject args) {
        if (!"1".equals(str(args, "驗證結果")))
            return new Reply("0", "交易驗證失敗：" + str(args, "失敗訊息"), wrap("ExecuteFunc", new com.google.gson.JsonPrimitive("index")));
        return dealConfirm(login, args);
    }

    private static String sha256(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private Reply dealDone(JsonObject args) {
        JsonObject d = deal(args);
        if (d == null)
            return refuse("查無此筆交易");
        JsonObject row = new JsonObject();
        for (String k : new String[]{"交易流水號", "特約商店", "商品內容", "交易金額", "分期期數", "每期金額"})
            row.addProperty(k, str(d, k));
        return ok(wrap("分期通交易內容", "Row", row));
    }

    // ---- helpers ----

    /** The caller's account: by session (免驗證通行碼), else by the 帳號 sent. */
    private JsonObject account(JsonObject login, JsonObject args) {
        JsonObject acc = sessions.get(str(login, "免驗證通行碼"));
        if (acc == null)
            acc = byId(str(login, "帳號").toUpperCase());
        if (acc == null && args != null)
            acc = byId(str(args, "帳號").toUpperCase());
        return acc;
    }

    private String token(JsonObject acc) {
        for (Map.Entry<String, JsonObject> e : sessions.entrySet())
            if (e.getValue() == acc)
                return e.getKey();
        return "";
    }

    private JsonObject byId(String id) {
        for (JsonElement e : data.getAsJsonArray("accounts"))
            if (!id.isEmpty() && str(e.getAsJsonObject(), "帳號").equals(id))
                return e.getAsJsonObject();
        return null;
    }

    private JsonObject function(String key, String value) {
        for (JsonElement e : data.getAsJsonArray("functions"))
            if (str(e.getAsJsonObject(), key).equals(value))
                return e.getAsJsonObject();
        return null;
    }

    private java.util.List<JsonObject> cases(String id) {
        java.util.List<JsonObject> l = new java.util.ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("cases"))
            if (id == null || str(e.getAsJsonObject(), "帳號").equals(id))
                l.add(e.getAsJsonObject());
        return l;
    }

    private java.util.List<JsonObject> bills(String id, String caseNo) {
        java.util.List<JsonObject> l = new java.util.ArrayList<>();
        for (JsonElement e : data.getAsJsonArray("bills")) {
            JsonObject b = e.getAsJsonObject();
            if (str(b, "帳號").equals(id) && (caseNo == null || str(b, "案件編號").equals(caseNo)))
                l.add(b);
        }
        return l;
    }

    private void message(JsonObject acc, String text) {
        JsonObject m = new JsonObject();
        m.addProperty("帳號", str(acc, "帳號"));
        m.addProperty("內容", text);
        data.getAsJsonArray("messages").add(m);
    }

    private static JsonObject merged(JsonObject a, JsonObject b) {
        JsonObject m = a.deepCopy();
        for (Map.Entry<String, JsonElement> e : b.entrySet())
            m.add(e.getKey(), e.getValue());
        return m;
    }

    private static String mask(String phone) {
        return phone.length() < 7 ? phone : phone.substring(0, 4) + "***" + phone.substring(7);
    }

    private static void insert(JsonArray a, int at, JsonElement e) {
        a.add(e);
        for (int i = a.size() - 1; i > at; i--)
            a.set(i, a.set(i - 1, a.get(i)));
    }

    static Reply ok(JsonObject output) {
        return new Reply("1", null, output);
    }

    static Reply refuse(String message) {
        return new Reply("0", message, null);
    }

    static JsonObject wrap(String name, JsonElement value) {
        JsonObject o = new JsonObject();
        o.add(name, value);
        return o;
    }

    static JsonObject wrap(String outer, String inner, JsonElement value) {
        return wrap(outer, wrap(inner, value));
    }

    static JsonObject obj(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
