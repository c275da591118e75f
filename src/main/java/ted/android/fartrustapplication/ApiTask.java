/*
 * Runs one SOAP web-service call in the background and turns its reply into dialogs and callbacks
 * on the calling screen. The constructor shows a blocking progress dialog, and start() launches
 * the task. doInBackground flattens each JSON string in the parameter map into a nested markup
 * body and posts it as the single "_Xml" property of the operation named by type. onPostExecute
 * converts the reply to JSON and hands it to check, which routes on the Result code to a
 * server-defined popup, the success callback or the optional fallback. The screen is held only
 * weakly, so each step reads it again through context.get().
 */
package ted.android.fartrustapplication;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

class ApiTask extends AsyncTask<Void, Void, String> {

    /**
     * Receives the parsed Output object when the service reports Result "0"; it is optional and is
     * set through setFallback before start().
     */
    interface fallback {
        void onFail(JSONObject output) throws JSONException;
    }

    /**
     * Receives the parsed Output object when the service reports Result "1", or an empty object
     * when Output is empty.
     */
    interface callback {
        void onComplete(JSONObject output) throws JSONException;
    }

    /**
     * Held weakly so a running request does not keep a closed screen in memory; once the screen is
     * collected, get() returns null.
     */
    private final WeakReference<Context> context;
    /**
     * Service operation name, used as the SOAP method and, joined to the namespace, as the SOAP
     * action.
     */
    private final String type;
    /**
     * Maps each parameter group name to a JSON object string; every entry becomes one wrapped
     * group in the request body.
     */
    private final HashMap<String, String> hashMap;
    private final callback callback;
    private fallback fallback;
    /**
     * Stays null when the calling screen is finishing or is an IndexActivity, and dismiss() allows
     * for that.
     */
    private ProgressDialog dialog;

    ApiTask(Context context, String type, HashMap<String, String> hashMap, callback callback){
        this.context = new WeakReference<>(context);
        this.type = type;
        this.hashMap = hashMap;
        this.callback = callback;
        // The cast requires the context to be an AppCompatActivity; any other context fails here
        // with a ClassCastException.
        if (!((AppCompatActivity)context).isFinishing() && !(context instanceof IndexActivity)) {
            dialog = new ProgressDialog(context);
            dialog.setCancelable(false);
            dialog.setTitle(R.string.uploading);
            dialog.setMessage(context.getString(R.string.please_wait));
            dialog.show();
        }
    }

    /**
     * Returns this so it can be chained between the constructor and start().
     */
    public ApiTask setFallback(fallback fallback){
        this.fallback = fallback;
        return this;
    }

    @Override
    protected String doInBackground(Void... voids) {
        StringBuilder sb = new StringBuilder();
        sb.append(start("Parameters"));
        for (String key : hashMap.keySet()) {
            try {
                sb.append(start(key));
                String string = hashMap.get(key);
                // A missing value aborts the whole call: null reaches onPostExecute, which treats
                // it like an empty reply and shows the network error.
                if (string == null)
                    return null;
                JSONObject jo = new JSONObject(string);
                // For the login group of these two operations, fixed and saved values are merged
                // into the caller's JSON and override keys of the same name. The device id and
                // push token are left out when the call comes from LoginActivity.
                if ((TextUtils.equals(type, "FTWS011") || TextUtils.equals(type, "FTWS011B"))
                        && TextUtils.equals(key, "LoginInfo")) {
                    MySave save = new MySave(context.get());
                    jo.put("身份別", "4");
                    if(!(context.get() instanceof LoginActivity)){
                        jo.put("裝置序號", save.getUID());
                        jo.put("裝置TOKEN", save.getPush());
                    }
                    if (!TextUtils.isEmpty(save.getAccount()))
                        jo.put("帳號", save.getAccount());
                }
                Iterator<String> iterator = jo.keys();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    // Only string and array members are written; numbers, booleans and nested
                    // objects are skipped without notice.
                    if (jo.get(name) instanceof String) {
                        String value = jo.getString(name);
                        sb.append(start(name));
                        // A value starting with "H_" still gets its element but no content; other
                        // values are HTML-escaped so markup characters cannot break the body, e.g.
                        // "a<b" is written as "a&lt;b".
                        if (!value.startsWith("H_"))
                            sb.append(TextUtils.htmlEncode(value));
                        sb.append(end(name));
                    } else if (jo.get(name) instanceof JSONArray) {
                        sb.append(start(name));
                        JSONArray array = jo.getJSONArray(name);
                        // Each array item becomes a Row holding one element named by the pic
                        // resource, so ["x","y"] yields two Rows.
                        for (int i = 0; i < array.length(); i++) {
                            String value = array.getString(i);
                            sb.append(start("Row"));
                            sb.append(start(context.get().getString(R.string.pic)));
                            sb.append(TextUtils.htmlEncode(value));
                            sb.append(end(context.get().getString(R.string.pic)));
                            sb.append(end("Row"));
                        }
                        sb.append(end(name));
                    }
                }
                sb.append(end(key));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        sb.append(end("Parameters"));
        String namespace = "http://service.example/";
        SoapObject object = new SoapObject(namespace, type);
        object.addProperty("_Xml", sb.toString());
        // The endpoint can be overridden through the fartrust.ws.url system property.
        String url = System.getProperty("fartrust.ws.url", "https://api.example/service/WebService.asmx");
        Log.i("api", "url = " + type);
        Log.w("api", "data length = " + sb.length());
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        // dotNet mode makes ksoap2 serialize the request in the form ASP.NET services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(object);
        HttpTransportSE transport = new HttpTransportSE(url);
        try {
            // Transport failures return an empty string, which onPostExecute reports as a network
            // error.
            transport.call(namespace + type, envelope);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        try {
            // The reply must be a primitive; its ampersands are escaped before onPostExecute
            // parses it as XML.
            return ((SoapPrimitive)envelope.getResponse()).toString().replace("&", "&amp;");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // The screen was collected while the request ran: nothing is left to show the reply on.
        if (context.get() == null)
            return;
        // The progress dialog is closed before any result dialog so the two never stack.
        dismiss();
        if (TextUtils.isEmpty(result))
            MyTool.showDialog(context.get(), R.string.net_error, true, null);
        else{
            try {
                // Parse failures and routing failures in check, including missing Response fields,
                // end in the generic unknown-error dialog.
                JSONObject object = _XML.toJSONObject(result);
                MyTool.LOG(object.toString());
                check(object);
            } catch (Exception e) {
                e.printStackTrace();
                error();
            }
        }
    }

    private void check(JSONObject object) throws Exception{
        JSONObject obj = object.getJSONObject("Response");
        String Result = obj.getString("Result");//狀態
        String Messages = obj.getString("Messages");//訊息
        String Message;
        // Messages may be empty, or a JSON object whose Message is one string. When it contains
        // the array_check resource text, Message may be an array, and each line gets a trailing
        // newline, so ["a","b"] gives "a\nb\n".
        if(TextUtils.isEmpty(Messages)){
            Message = Messages;
        }else{
             if(!Messages.contains(context.get().getString(R.string.array_check))){
                 Message = new JSONObject(Messages).getString("Message");
             }else{
                 JSONArray array = new JSONObject(Messages).optJSONArray("Message");
                 if(array != null){
                     StringBuilder stringBuilder = new StringBuilder();
                     for(int i = 0; i < array.length(); i++){
                         stringBuilder.append(array.getString(i)).append("\n");
                     }
                     Message = stringBuilder.toString();
                 }else{
                     Message = new JSONObject(Messages).getString("Message");
                 }
             }
        }
        // "2" shows a server-defined popup, "1" is success, "0" is failure, and any other value
        // counts as an unknown error.
        switch (Result){
            case "2":
                JSONObject Output = obj.getJSONObject("Output");
                JSONObject PopupWindow = Output.getJSONObject("PopupWindow");
                String MSG = PopupWindow.getString("Message");//訊息
                AlertDialog.Builder builder = new AlertDialog.Builder(context.get());
                builder.setCancelable(false);
                builder.setMessage(Html.fromHtml(MSG));
                String CopyText = PopupWindow.optString("CopyText");// 複製文字
                JSONObject Buttons = PopupWindow.getJSONObject("Buttons");
                // Row comes back as an array when there are several buttons and as a single object
                // when there is one, so both shapes are handled.
                JSONArray Row = Buttons.optJSONArray("Row");
                if(Row != null){
                    for(int i = 0; i < Row.length(); i++){
                        JSONObject o = Row.getJSONObject(i);
                        String DisplayName = o.getString("DisplayName");//按鈕名稱
                        String ExecuteFunc = o.getString("ExecuteFunc");//行為
                        boolean isCopy = TextUtils.equals(o.getString("Copy"), "Y"); // 複製選項
                        // Buttons are placed by position: the first is positive, the second
                        // negative and the third neutral; any further rows are ignored.
                        if(i == 0){
                            builder.setPositiveButton(DisplayName, (dialog, value) -> clickEvent(dialog, ExecuteFunc, DisplayName, isCopy, CopyText));
                        }else if(i == 1){
                            builder.setNegativeButton(DisplayName, (dialog, value) -> clickEvent(dialog, ExecuteFunc, DisplayName, isCopy, CopyText));
                        }else if(i == 2){
                            builder.setNeutralButton(DisplayName, (dialog, value) -> clickEvent(dialog, ExecuteFunc, DisplayName, isCopy, CopyText));
                        }
                    }
                }else{
                    JSONObject o = Buttons.getJSONObject("Row");
                    String DisplayName = o.getString("DisplayName");//按鈕名稱
                    String ExecuteFunc = o.getString("ExecuteFunc");//行為
                    boolean isCopy = TextUtils.equals(o.getString("Copy"), "Y"); // 複製選項
                    builder.setPositiveButton(DisplayName, (dialog, value) -> clickEvent(dialog, ExecuteFunc, DisplayName, isCopy, CopyText));
                }
                builder.show();
                break;
            case "1":
                String Output2 = obj.getString("Output");
                // An empty Output becomes an empty object so the callback always gets non-null
                // JSON.
                JSONObject jsonObject = TextUtils.isEmpty(Output2) ? new JSONObject() : new JSONObject(Output2);
                if(TextUtils.isEmpty(Messages)){
                    callback.onComplete(jsonObject);
                }else{
                    // When there is a message, the callback runs only after the user closes the
                    // message dialog.
                    MyTool.showDialog(context.get(), Message, false, () -> {
                        try {
                            callback.onComplete(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            error();
                        }
                    });
                }
                break;
            case "0":
                String Output3 = obj.getString("Output");
                JSONObject Jo = TextUtils.isEmpty(Output3) ? new JSONObject() : new JSONObject(Output3);
                // Without a fallback, only the failure message is shown and nothing else runs.
                if(fallback != null){
                    MyTool.showDialog(context.get(), Message, false, () -> {
                        try {
                            fallback.onFail(Jo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }else
                    MyTool.showDialog(context.get(), Message, true, null);
                break;
            default:
                error();
                break;
        }
    }

    /**
     * Copies first, then matches ExecuteFunc against the logout, close, index and index_first
     * resource strings. Any other value is a key into saved data whose JSON is passed to
     * IndexActivity.
     */
    private void clickEvent(DialogInterface dialog, String ExecuteFunc, String DisplayName, boolean isCopy, String copy){
        if(isCopy){ // 複製
            ClipboardManager clipboard = (ClipboardManager)context.get().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("copy", copy);
            clipboard.setPrimaryClip(clip);
        }
        // Logout and restart both open a fresh screen first, then call finishAffinity to remove
        // the older screens.
        if (TextUtils.equals(ExecuteFunc, context.get().getString(R.string.logout))){ // 登出
            context.get().startActivity(new Intent(context.get(), LoginActivity.class));
            ((AppCompatActivity)context.get()).finishAffinity();
        }else if(TextUtils.equals(ExecuteFunc, context.get().getString(R.string.close))){ // 關閉彈窗
            dialog.dismiss();
        }else if(TextUtils.equals(ExecuteFunc, context.get().getString(R.string.index))){ // 首頁
            // Closes every tracked screen except IndexActivity, which returns the user to it.
            List<Activity> activities = MyApplication.getActivities();
            if(activities != null && !activities.isEmpty()){
                for(Activity activity : activities){
                    if(!(activity instanceof IndexActivity)){
                        activity.finish();
                    }
                }
            }
        }else if(TextUtils.equals(ExecuteFunc, context.get().getString(R.string.index_first))){ // 重新啟動
            context.get().startActivity(new Intent(context.get(), IndexActivity.class));
            ((AppCompatActivity)context.get()).finishAffinity();
        }else{
            try {
                MySave save = new MySave(context.get());
                // The saved value for this key must be a JSON object string; a parse failure is
                // only logged and the button does nothing more.
                JSONObject object = new JSONObject(save.get(ExecuteFunc));
                Log.w("api", "object = " + object);
                List<Activity> activities = MyApplication.getActivities();
                if(activities != null && !activities.isEmpty()){
                    for(Activity activity : activities){
                        // IndexActivity receives the saved object to act on, while every other
                        // tracked screen is closed.
                        if(activity instanceof IndexActivity){
                            ((IndexActivity) activity).intent(object);
                        }else{
                            activity.finish();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Used for unrecognised Result codes, reply parse failures and a success callback that throws.
     */
    private void error(){
        MyTool.showDialog(context.get(), R.string.unknown_error, true, null);
    }

    /**
     * Formats the name through the start resource; paired with end() it opens and closes each
     * element of the request body.
     */
    private String start(String string) {
        return context.get().getString(R.string.start, string);
    }

    private String end(String string) {
        return context.get().getString(R.string.end, string);
    }

    /**
     * Runs doInBackground on a worker thread and then onPostExecute on the main thread; an
     * AsyncTask executes only once, so each request needs a new ApiTask.
     */
    void start(){
        execute();
    }

    private void dismiss(){
        // Skips dismissal while the screen is finishing; the null check covers screens for which
        // no dialog was created.
        if (!(((AppCompatActivity)context.get()).isFinishing())){
            if(dialog != null && dialog.isShowing())
                dialog.dismiss();
        }
    }
}
