/*
 * Tests IdCardRecognizer and OcrRecognizer, which posts the capture to a server run by
 * OcrServerStandIn, through the shared CGRecognizer flow: init with a map of arguments, then
 * execute, whose answer comes back on the callback. Both answer in one JSON shape with CardType,
 * CardSide, Code and FieldList, error messages included. A blank 86x54 capture is enough to get an
 * answer.
 */
package sdk.image.recognition.recognizer.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.miterio.cgimagerecognitioncore.control.CGImage;
import com.miterio.cgimagerecognitioncore.control.recognizer.CGRecognizer;
import com.miterio.cgimagerecognitioncore.control.recognizer.CGRecognizerCallback;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sdk.image.recognition.recognizer.engine.local.IdCardRecognizer;
import sdk.image.recognition.recognizer.engine.local.RecognitionField;
import sdk.image.recognition.recognizer.engine.local.RecognitionResult;
import sdk.image.recognition.recognizer.engine.server.OcrRecognizer;
import sdk.image.recognition.recognizer.engine.server.OcrServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class RecognizerTest {
    /**
     * Holds the result text on success and the error message on error; both are parsed as JSON.
     */
    String success;
    /**
     * Stays 0 unless error() is called.
     */
    int errorCode;
    /**
     * The latch has one count per test instance, so each test waits for a single answer.
     */
    final CountDownLatch answered = new CountDownLatch(1);
    final CGRecognizerCallback callback = new CGRecognizerCallback() {
        @Override
        public void success(String result) {
            success = result;
            answered.countDown();
        }

        @Override
        public void error(int code, String errorMsg) {
            errorCode = code;
            success = errorMsg;
            answered.countDown();
        }
    };

    static CGImage capture(int mode) {
        CGImage image = new CGImage();
        // Mode 0 answers with CardSide front and mode 1 with back, as the tests assert.
        image.setMode(mode);
        image.setDetectType(1);
        image.setDetectBitmap(Bitmap.createBitmap(86, 54, Bitmap.Config.ARGB_8888));
        return image;
    }

    JSONObject run(CGRecognizer recognizer) throws Exception {
        recognizer.execute(callback);
        // The answer arrives through the callback. The latch holds the test for up to ten seconds,
        // and a timeout fails the assertion.
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        return new JSONObject(success);
    }

    @Test
    public void idCardRecognizerAnswersInTheServerShape() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IdCardRecognizer recognizer = new IdCardRecognizer(capture(0));
        // init returns 0 once an activity is given under the key activity; without one, as shown
        // below, it returns 25016.
        assertEquals(0, recognizer.init(Map.of("activity", activity)));

        JSONObject result = run(recognizer);
        assertEquals(0, errorCode);
        assertEquals("IDCard", result.getString("CardType"));
        assertEquals("front", result.getString("CardSide"));
        assertEquals(0, result.getInt("Code"));
        // A blank capture still succeeds, with Code 0 and no fields read.
        assertEquals(0, result.getJSONArray("FieldList").length());
    }

    @Test
    public void idCardRecognizerRefusesBeforeInit() throws Exception {
        // Executed without init, the call fails with 25001, and the error message itself has the
        // same JSON shape, carrying the capture's side.
        JSONObject result = run(new IdCardRecognizer(capture(1)));
        assertEquals(25001, errorCode);
        assertEquals(25001, result.getInt("Code"));
        assertEquals("back", result.getString("CardSide"));
        assertEquals(25016, new IdCardRecognizer(capture(1)).init(Map.of()));
    }

    @Test
    public void issueInformationIsSplitIntoItsParts() throws Exception {
        RecognitionResult read = new RecognitionResult();
        RecognitionField issue = new RecognitionField();
        // Type 6011 content is split into the date, the text inside the parentheses and the text
        // after them, followed by the whole content as a fourth field.
        issue.type = 6011;
        issue.content = "094/05/06(北市)換發";
        read.fields.add(issue);

        JSONArray fields = new IdCardRecognizer(capture(1)).buildFieldList(read);
        assertEquals(4, fields.length());
        assertEquals("094/05/06", fields.getJSONObject(0).getString("Content"));
        assertEquals("北市", fields.getJSONObject(1).getString("Content"));
        assertEquals("換發", fields.getJSONObject(2).getString("Content"));
        assertEquals(issue.content, fields.getJSONObject(3).getString("Content"));
    }

    @Test
    public void ocrRecognizerPostsTheCaptureToTheServer() throws Exception {
        OcrServerStandIn server = new OcrServerStandIn();
        try {
            OcrRecognizer recognizer = new OcrRecognizer(capture(1));
            // init takes the server address under the key url and returns 0.
            assertEquals(0, recognizer.init(Map.of("url", server.getUrl())));
            JSONObject result = run(recognizer);
            assertEquals(0, errorCode);
            assertEquals("IDCard", result.getString("CardType"));
            assertEquals("back", result.getString("CardSide"));
            assertEquals(0, result.getInt("Code"));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void ocrRecognizerReportsAnUnreachableServer() throws Exception {
        OcrServerStandIn server = new OcrServerStandIn();
        // The URL comes from a server that is then stopped, so it points at nothing.
        String url = server.getUrl();
        server.stop();
        OcrRecognizer recognizer = new OcrRecognizer(capture(0));
        assertEquals(25016, recognizer.init(Map.of()));
        // Its return value is not checked, and execute then fails with 25150.
        recognizer.init(Map.of("url", url));
        recognizer.execute(callback);
        assertTrue(answered.await(10, TimeUnit.SECONDS));
        assertEquals(25150, errorCode);
    }
}
