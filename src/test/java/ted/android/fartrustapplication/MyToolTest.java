/*
 * Checks MyTool's static helpers under Robolectric: decrypt against arguments built by link,
 * getDefault against values saved through MySave, and the FIDO calls after FidoTestSupport.reset.
 * The FIDO test gathers every callback in one list and requires each of the six calls to end in
 * exactly one fail.
 */
package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import com.miterio.exception.CGError;
import com.miterio.fidouaf.FidoTestSupport;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyToolTest {

    /** A deep-link argument made as a link maker does: URL-safe Base64 of IV + AES/CBC text. */
    private static String link(String plain) throws Exception {
        // The AES key is the 32-byte SHA-256 of a fixed passphrase, so the cipher runs as AES-256.
        byte[] key = MessageDigest.getInstance("SHA-256").digest("fartrust-link-key".getBytes(StandardCharsets.UTF_8));
        // A fixed 16-byte IV, put in front of the ciphertext, so decrypt has to take it from the
        // first 16 bytes.
        byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] text = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // E.g. a 20-byte plaintext pads to 32 bytes of ciphertext, giving 48 bytes in all.
        byte[] all = new byte[16 + text.length];
        System.arraycopy(iv, 0, all, 0, 16);
        System.arraycopy(text, 0, all, 16, text.length);
        // URL_SAFE uses - and _ in place of + and /, and NO_WRAP keeps the text on one line, so it
        // fits in a link.
        return Base64.encodeToString(all, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    @Test
    public void decryptUndoesTheLinkArgument() throws Exception {
        assertEquals("{\"案件編號\":\"C001\"}", MyTool.decrypt(link("{\"案件編號\":\"C001\"}")));
        // Input that is not such an argument gives the empty string, not an exception.
        assertEquals("", MyTool.decrypt("not-a-link"));
    }

    @Test
    public void defaultsResolveSavedValues() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Keys starting with ## are looked up in MySave; an unsaved one gives "", any other text
        // is returned as it is, and null gives "".
        new MySave(activity).set("##手機號碼", "0912345678");
        assertEquals("0912345678", MyTool.getDefault(activity, "##手機號碼"));
        assertEquals("", MyTool.getDefault(activity, "##未存"));
        assertEquals("text", MyTool.getDefault(activity, "text"));
        assertEquals("", MyTool.getDefault(activity, null));
    }

    /** Every FIDO call ends at the client's licence refusal, with its code and a message. */
    @Test
    public void fidoCallsEndAtTheLicenceRefusal() throws Exception {
        // Returns the FIDO support to its starting state, so earlier tests leave nothing behind.
        FidoTestSupport.reset();
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        List<String> results = new ArrayList<>();
        MyTool.fidoResponse response = new MyTool.fidoResponse() {
            @Override
            public void success() {
                results.add("success");
            }

            @Override
            public void fail(int code, String msg) {
                results.add(code + ":" + msg);
            }
        };
        MyTool.fidoIsRegister(activity, "A123456789", response);
        MyTool.fidoRegister(activity, response);
        // Called once with empty arguments and once with values, so both paths must end in fail.
        MyTool.fidoAuth(activity, "", "", response);
        MyTool.fidoAuth(activity, "D1", "aGFzaA==", response);
        MyTool.fidoUnRegister(activity, response);
        MyTool.fidoLocalUnRegister(activity, response);
        // Six calls, six entries: each call reported exactly once.
        assertEquals(6, results.size());
        for (String result : results) {
            // A success entry has no colon, so indexOf gives -1 and substring throws; any success
            // fails the test here.
            int code = Integer.parseInt(result.substring(0, result.indexOf(':')));
            assertTrue(result, code >= CGError.CG_ERROR_LICENSE_NOT_VERIFIED && code <= CGError.CG_ERROR_LICENSE_SIGN_TYPE_NOT_MATCH);
            // a message, so LoginActivity sends device_register as ""
            assertFalse(result, result.endsWith(":"));
        }
    }
}
