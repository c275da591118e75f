/*
 * Runs local ID card recognition through the JNIIDCARD native library and reports the outcome to a
 * CGRecognizer callback as a JSON string. init must run first. It points the native engine at the
 * app's data directory, copies six engine data files there from the "Data/" assets folder, logs
 * whether they all exist, and sets the initialized flag that execute checks. execute passes the
 * image's JPEG bytes and the license key to the native call and unpacks the returned short buffer
 * into RecognitionField entries. buildFieldList then turns those entries into labelled
 * Name/Content objects.
 */
package sdk.image.recognition.recognizer.engine.local;

import android.app.Activity;
import android.content.Context;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.recognizer.CGRecognizer;
import com.miterio.cgimagerecognitioncore.control.recognizer.CGRecognizerCallback;
import com.miterio.loggercore.CGLogger;
import com.penpower.idcard.JNIIDCARD;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdCardRecognizer extends CGRecognizer {

    /**
     * KEY and ENCODED_DATA are only passed to StringDecoder.decode in the constructor, and the
     * trimmed result becomes licenseKey.
     */
    public static long KEY = -6484652864144645678L;

    /**
     * Set true only by an init call that receives an Activity; while it is false, execute reports
     * error 25001.
     */
    public boolean initialized = false;

    /**
     * Sent to the native recognizer on every execute call as the bytes from String.getBytes(),
     * which uses the platform default charset.
     */
    public String licenseKey;

    public static short[][] ENCODED_DATA = {{19, -64, 42, 90, 115, 97, 28, -91, 52, 69},
            {13, 41, 82, 127, 108, 71, 5, 79, 73, 112},
            {11, 107, 35, 97, 15, 100, 10, 104, 16, 44},
            {123, 94, -33, 40, 51, 126, -93, 106, 20, 97},
            {113, -116, 26, 67, -108, 58, -65, 8, 53, 65},
            {11, 29, -21, 48, 84, 118, 49, 112, 120, 64},
            {112, 33, 125, 70, 54, -24, 3, 68, 3, 2},
            {36, -89, 81, 28, 120, 86, 120, 50, 55, 41},
            {39, 5, -79, 8, 62, 47, 35, -17, 115, 114},
            {105, 37, 120, 48, 80, 95, 116, 52, 97, 101}};

    public IdCardRecognizer(CGImage image) {
        this.image = image;
        // The key is decoded once per instance, before init, so it is ready whenever execute runs.
        this.licenseKey = sdk.image.recognition.recognizer.util.StringDecoder.decode(ENCODED_DATA, KEY).trim();
    }

    /**
     * Copies assets/Data/<fileName> into the app's data directory under the same name, replacing
     * any existing file. Exceptions are logged, not thrown, so the caller continues even when a
     * copy fails.
     */
    public final int copyAsset(Context context, int mode, String fileName) {
        String outputFile = context.getApplicationInfo().dataDir + "/" + fileName;
        File targetFile = new File(outputFile);
        FileOutputStream myOutput = null;
        InputStream is = null;
        byte[] buffer = new byte[65535];
        int length = 0;
        try {
            // The output file is opened before the asset, so if the asset cannot be opened the
            // target file has already been created or emptied.
            myOutput = new FileOutputStream(targetFile);
            is = context.getAssets().open("Data/" + fileName);
            // Copies in chunks of up to 65535 bytes until read returns -1 at end of stream.
            while ((length = is.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }
        } catch (Exception e) {
            CGLogger.e("Client recognizer copy data error : " + e.getMessage());
        } finally {
            // Close the streams
            try {
                // Each stream is closed in its own try block, so a failure closing the output
                // still lets the input be closed.
                if (myOutput != null) {
                    myOutput.close();
                }
            } catch (IOException e) {
                CGLogger.e("Client recognizer copy data error : " + e.getMessage());
            }

            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                CGLogger.e("Client recognizer copy data error : " + e.getMessage());
            }
        }

        return 0;
    }

    /**
     * Turns each recognized field into a {Name, Content} object, choosing a Traditional Chinese
     * label by the engine's numeric field type; for example, 5051 is labelled as the name and 5054
     * as the address. A type not listed below still appends an empty JSONObject, because the final
     * put runs for every field. An empty result gives an empty array.
     */
    public final JSONArray buildFieldList(RecognitionResult ocrResult) throws JSONException {
        JSONArray fieldList = new JSONArray();
        for (RecognitionField field : ocrResult.fields) {
            JSONObject data = new JSONObject();
            switch (field.type) {
                case 5051:
                    data.put("Name", "姓名");
                    data.put("Content", field.content);
                    break;
                case 6005:
                    data.put("Name", "出生年月日");
                    data.put("Content", field.content);
                    break;
                case 6004:
                    data.put("Name", "性別");
                    data.put("Content", field.content);
                    break;
                case 6011:
                    data.put("Name", "發證資訊");
                    data.put("Content", field.content);
                    // When the content matches "A(B)C", three extra objects for issue date A,
                    // issue place B and replacement category C are added before the combined
                    // field. For example, "X(Y)Z" yields X, Y and Z. Group 1 is greedy, so if
                    // there are several parentheses the split falls on the last pair that still
                    // has text after it.
                    Pattern pCompany = Pattern.compile("(.+)\\((.+)\\)(.+)");
                    Matcher mCompany = pCompany.matcher(field.content);//得到匹配
                    if (mCompany.find()) {
                        JSONObject dateOfIssuance = new JSONObject();
                        JSONObject placeOfIssuance = new JSONObject();
                        JSONObject replacementCode = new JSONObject();
                        dateOfIssuance.put("Name", "發證日期");
                        dateOfIssuance.put("Content", mCompany.group(1));
                        placeOfIssuance.put("Name", "發證地點");
                        placeOfIssuance.put("Content", mCompany.group(2));
                        replacementCode.put("Name", "領補換類別");
                        replacementCode.put("Content", mCompany.group(3));
                        fieldList.put(dateOfIssuance);
                        fieldList.put(placeOfIssuance);
                        fieldList.put(replacementCode);
                    }
                    break;

                case 6010:
                    data.put("Name", "統一編號");
                    data.put("Content", field.content);
                    break;
                case 6001:
                    data.put("Name", "父");
                    data.put("Content", field.content);
                    break;
                case 6002:
                    data.put("Name", "母");
                    data.put("Content", field.content);
                    break;
                case 6007:
                    data.put("Name", "配偶");
                    data.put("Content", field.content);
                    break;
                case 6008:
                    data.put("Name", "役別");
                    data.put("Content", field.content);
                    break;
                case 6009:
                    data.put("Name", "出生地");
                    data.put("Content", field.content);
                    break;
                case 5054:
                    data.put("Name", "住址");
                    data.put("Content", field.content);
                    break;
                case 6012:
                    data.put("Name", "Barcode");
                    data.put("Content", field.content);
                    break;
            }
            fieldList.put(data);
        }
        return fieldList;
    }

    /**
     * Only logs whether all six engine data files are present in the data directory. It changes
     * nothing, and init continues either way.
     */
    public final void checkLibraryFiles(Activity activity) {
        String outputFile = activity.getApplicationInfo().dataDir;
        File libDir = new File(outputFile);
        File[] currentList = libDir.listFiles();
        List<String> currentListString = new ArrayList<>();
        List<String> idealListString = new ArrayList<>();
        idealListString.add("bphrase1.big");
        idealListString.add("cocr_dts");
        idealListString.add("cocr_trad");
        idealListString.add("cocr_trad1");
        idealListString.add("phb5.dat");
        idealListString.add("tab_b5.dat");

        for (File file : currentList) {
            currentListString.add(file.getName());
        }

        // Extra files in the directory are ignored; only the presence of each required name
        // matters.
        if (currentListString.containsAll(idealListString)) {
            CGLogger.i("[Reco]Library load complete");
        } else {
            CGLogger.i("[Reco]Library load uncompleted");
        }
    }

    @Override
    public void execute(CGRecognizerCallback callback) {
        // Direction and ImageID are always empty strings. CardSide is set only for mode 0 or 1 and
        // is left out for any other mode.
        JSONObject result = new JSONObject();
        try {
            result.put("Direction", "");
            result.put("ImageID", "");
            result.put("CardType", "IDCard");

            if (image.getMode() == 1) {
                result.put("CardSide", "back");
            }

            if (image.getMode() == 0) {
                result.put("CardSide", "front");
            }

            // Before init has succeeded, the callback gets error 25001 with a "recognition core
            // not initialized" message, and the native call is never made.
            if (!initialized) {
                result.put("Code", 25001);
                result.put("Describe", "辨識核心未初始化，辨識失敗");
                callback.error(25001, result.toString());
                return;
            }

            int recognize_hande = 0;
            // The native call fills this 1024-short buffer and is told its size; the parsing loop
            // below is bounded by the same 1024.
            short recognize_result[] = new short[1024];
            try {
                // If the native class is missing (NoClassDefFoundError) or the call throws, the
                // callback gets error 25001 with a "missing required component" message.
                recognize_hande = JNIIDCARD.IDCard_Understanding_Jpeg_Buffer(image.getByteArray(), image.getByteArray().length, recognize_result, 1024, licenseKey.getBytes());
            } catch (NoClassDefFoundError | Exception e) {
                result.put("Code", 25001);
                result.put("Describe", "缺少必要元件，辨識失敗");
                callback.error(25001, result.toString());
                return;
            }


            CGLogger.d("Penpower", "IDCard_Understanding result=" + recognize_hande);

            RecognitionResult recognitionResult = new RecognitionResult();

            // A negative native return is passed through as Code with an empty FieldList, and
            // success is still called. Callers must therefore check Code rather than rely on
            // error().
            if (recognize_hande < 0) {
                result.put("FieldList", buildFieldList(recognitionResult));
                result.put("Code", recognize_hande);
                result.put("Describe", "辨識失敗");
            } else {
                // Each entry is: field type, content length, then that many characters; a zero type ends the list
                int i = 0;
                // Example: a buffer starting {5051, 2, 'A', 'B', 0} yields one field of type 5051
                // with content "AB", and parsing stops at the zero.
                while (true) {
                    if (i >= 1024 || recognize_result[i] == 0)
                    {
                        result.put("FieldList", buildFieldList(recognitionResult));
                        result.put("Code", 0);
                        result.put("Describe", "辨識成功");
                        break;
                    }

                    RecognitionField field = new RecognitionField();
                    field.type = recognize_result[i++];

                    try {
                        // If a length runs past the end of the buffer, the read throws after i has
                        // already gone past 1024. The exception is logged, the partial field is
                        // dropped, and the next loop check ends parsing. A length of zero or less
                        // gives empty content.
                        int max = recognize_result[i++];

                        String outresult = "";
                        for(int j = 0 ; j < max ; j ++)
                        {
                            // Each short is cast straight to a UTF-16 char.
                            outresult = outresult+(char)recognize_result[i++];
                        }
                        field.content = outresult.trim();

                        CGLogger.d("Penpower", "result=" + outresult.trim());
                        recognitionResult.fields.add(field);
                    } catch (Exception e) {
                        CGLogger.d("Penpower", "Max is 1024------------->i= " + i);
                    }
                }

            }
            callback.success(result.toString());
        } catch (Exception e) {
            // A JSONException or any other exception thrown while building the result is only
            // printed, so the callback is not called in that case.
            e.printStackTrace();
        }
    }

    @Override
    public int init(Map<String, Object> param) {
        try {
            Object activityO = param.get("activity");
            if (activityO instanceof Activity) {
                Activity activity = (Activity) activityO;
                String currentDir = activity.getApplicationInfo().dataDir + "/";
                // The native engine is given the same data directory, with a trailing slash, that
                // copyAsset writes into. This call comes before the data files are copied.
                JNIIDCARD.Init(currentDir.getBytes());

                //Copy data file
                copyAsset(activity, 0, "bphrase1.big");
                copyAsset(activity, 0, "cocr_dts");
                copyAsset(activity, 0, "cocr_trad");
                copyAsset(activity, 0, "cocr_trad1");
                copyAsset(activity, 0, "phb5.dat");
                copyAsset(activity, 0, "tab_b5.dat");

                //Check library
                checkLibraryFiles(activity);

                // Set even when copies failed or files are missing, because copyAsset and
                // checkLibraryFiles only log problems.
                initialized = true;
                errorCode = 0;
                return errorCode;
            } else {
                CGLogger.e("Recognizer not init complete");
                errorCode = 25016;
                return errorCode;
            }
        } catch (NoClassDefFoundError | Exception e) {
            CGLogger.e("Recognizer init fail: " + e.getMessage());
            // On an exception, initialized is not changed and the method returns whatever
            // errorCode already held.
            return errorCode;
        }

    }
}
