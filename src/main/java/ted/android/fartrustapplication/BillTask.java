/*
 * Runs one bill service SOAP call off the main thread. The constructor shows a blocking progress
 * dialog. doInBackground turns each hashMap entry, a block name mapped to a JSON object string,
 * into nested XML elements and posts them as _Xml. onPostExecute parses the XML reply and either
 * passes Output to callback or shows an error dialog. Each instance runs once.
 */
package ted.android.fartrustapplication;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Calls a bill service method (FT_APP03X_...) the way ApiTask calls the app's: the blocks of
 * hashMap as XML in _Xml, the reply's Response read for Result, Messages and Output. Result "1"
 * hands Output to callback; any other shows the message.
 */
class BillTask extends AsyncTask<Void, Void, String> {

    /**
     * Called on the main thread with the reply's Output object; a JSONException it throws is
     * caught and logged.
     */
    interface callback {
        void onComplete(JSONObject output) throws JSONException;
    }

    /**
     * Weak, so a waiting task does not keep a closed activity in memory.
     */
    private final WeakReference<Context> context;
    private final String type;
    private final HashMap<String, String> hashMap;
    private final callback callback;
    /**
     * Stays null when no dialog was shown.
     */
    private ProgressDialog dialog;

    BillTask(Context context, String type, HashMap<String, String> hashMap, callback callback) {
        this.context = new WeakReference<>(context);
        this.type = type;
        this.hashMap = hashMap;
        this.callback = callback;
        // The context is cast to AppCompatActivity, so it must be one; no dialog appears for a
        // finishing activity or for IndexActivity.
        if (!((AppCompatActivity) context).isFinishing() && !(context instanceof IndexActivity)) {
            dialog = new ProgressDialog(context);
            dialog.setCancelable(false);
            dialog.setTitle(R.string.uploading);
            dialog.setMessage(context.getString(R.string.please_wait));
            dialog.show();
        }
    }

    @Override
    protected String doInBackground(Void... voids) {
        Context c = context.get();
        // Tags come from the start and end string resources formatted with the element name. For
        // example, Arguments {"a":"1"} gives the opening tags Parameters, Arguments and a, then 1,
        // then the closing tags in reverse order.
        StringBuilder sb = new StringBuilder(c.getString(R.string.start, "Parameters"));
        try {
            for (String key : hashMap.keySet()) {
                sb.append(c.getString(R.string.start, key));
                // Each value must be a JSON object string; anything else throws, and the task
                // returns null, which onPostExecute treats as a network error.
                JSONObject jo = new JSONObject(hashMap.get(key));
                Iterator<String> iterator = jo.keys();
                while (iterator.hasNext()) {
                    String name = iterator.next();
                    Object value = jo.get(name);
                    sb.append(c.getString(R.string.start, name));
                    // An array gives one Row per element, each wrapping the element in the pic
                    // element, so a two-element array yields two Rows.
                    if (value instanceof JSONArray) {
                        JSONArray array = (JSONArray) value;
                        for (int i = 0; i < array.length(); i++) {
                            sb.append(c.getString(R.string.start, "Row")).append(c.getString(R.string.start, c.getString(R.string.pic)));
                            // htmlEncode escapes characters such as < and &, so user text stays
                            // text inside its element.
                            sb.append(TextUtils.htmlEncode(array.getString(i)));
                            sb.append(c.getString(R.string.end, c.getString(R.string.pic))).append(c.getString(R.string.end, "Row"));
                        }
                    } else {
                        sb.append(TextUtils.htmlEncode(String.valueOf(value)));
                    }
                    sb.append(c.getString(R.string.end, name));
                }
                sb.append(c.getString(R.string.end, key));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        sb.append(c.getString(R.string.end, "Parameters"));
        String namespace = "http://service.example/";
        // type is the SOAP method name, and the action sent below is the namespace followed by
        // type.
        SoapObject object = new SoapObject(namespace, type);
        object.addProperty("_Xml", sb.toString());
        // SOAP 1.2 with dotNet set, so ksoap2 writes the property in the form .NET services
        // expect.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        envelope.dotNet = true;
        envelope.setOutputSoapObject(object);
        try {
            // The endpoint comes from the fartrust.ws.url system property when it is set,
            // otherwise from the built-in default.
            new HttpTransportSE(System.getProperty("fartrust.ws.url", "https://api.example/service/WebService.asmx")).call(namespace + type, envelope);
            return ((SoapPrimitive) envelope.getResponse()).toString().replace("&", "&amp;");
        } catch (Exception e) {
            e.printStackTrace();
            // An empty result, like null, makes onPostExecute show the network error.
            return "";
        }
    }

    @Override
    protected void onPostExecute(String result) {
        Context c = context.get();
        // Dismissed only while it is showing and the activity is not finishing.
        if (dialog != null && dialog.isShowing() && !((AppCompatActivity) c).isFinishing())
            dialog.dismiss();
        if (TextUtils.isEmpty(result)) {
            MyTool.showDialog(c, R.string.net_error, true, null);
            return;
        }
        try {
            // The reply must have a Response root; a missing root throws and ends in the unknown
            // error dialog.
            JSONObject response = _XML.toJSONObject(result).getJSONObject("Response");
            String messages = response.optString("Messages");
            // Messages is itself a JSON string, and its Message field is the text shown.
            String message = TextUtils.isEmpty(messages) ? "" : new JSONObject(messages).optString("Message");
            // Result is compared as text, and only "1" counts as success.
            if (TextUtils.equals(response.getString("Result"), "1")) {
                String output = response.optString("Output");
                // A missing Output gives callback an empty object instead of null.
                JSONObject object = TextUtils.isEmpty(output) ? new JSONObject() : new JSONObject(output);
                // A success that carries a message shows the message first, and callback then runs
                // only from the dialog's action.
                if (TextUtils.isEmpty(message)) {
                    callback.onComplete(object);
                } else {
                    MyTool.showDialog(c, message, false, () -> {
                        try {
                            callback.onComplete(object);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    });
                }
            } else if (!TextUtils.isEmpty(message)) {
                // On failure, the server's message is preferred over the generic unknown error.
                MyTool.showDialog(c, message, true, null);
            } else {
                MyTool.showDialog(c, R.string.unknown_error, true, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            MyTool.showDialog(c, R.string.unknown_error, true, null);
        }
    }

    void start() {
        // An AsyncTask executes once, so calling start twice on the same instance throws
        // IllegalStateException.
        execute();
    }
}
