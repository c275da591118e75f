/*
 * Exercises the application form's image fields end to end under Robolectric: a test opens the
 * form through ApplicationFormTest.openForm, clicks a field's button, answers the picker or camera
 * Intent recorded on the activity's shadow, then plays the child screen the form starts for a
 * result. The shared helpers chain: picture registers a JPEG file behind a content Uri, pick
 * returns a ClipData of such Uris, choose taps the chooser dialog's list, and child runs a result
 * screen, records its row labels in the static labels list and feeds its result back. startServer
 * gives each test a fresh WsServer, serve swaps it for one with edited data, and stopServer drains
 * pending work before stopping whichever is current.
 */
package ted.android.fartrustapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import standin.ws.Kept;
import standin.ws.WsServer;

/**
 * The form's image fields and ID-card reading, from the home menu against the stand-in: several
 * picked images spilling into the following fields, ID cards uploaded with FTWS038 and edited in
 * ResultActivity / Result2Activity, the fields coming back into the form and into the case; the
 * SDK camera ending at its licence refusal; a photo taken in a list cell.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageFieldsTest {

    /**
     * Replaced by serve during a test, so stopServer always stops the server that is current.
     */
    private WsServer server;

    @Before
    public void startServer() throws Exception {
        server = new WsServer();
        System.setProperty("fartrust.ws.url", server.url());
        // Granted before each test so the camera paths run with the permission already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void stopServer() throws InterruptedException {
        // the calls still under way finish and post their replies, and ButterKnife's click
        // debounce resets, before the server goes and the next test starts
        Screen.finishTasks();
        server.stop();
    }

    /**
     * Searches the whole window for the FuckingImageView whose Name() equals name; package-private
     * and static so other tests can use it.
     */
    static FuckingImageView image(Activity form, String name) {
        return Screen.find(form.getWindow().getDecorView(), FuckingImageView.class, v -> name.equals(v.Name()));
    }

    /** A picture as a picker hands it over: a content Uri of the gallery's provider. */
    static Uri picture(String name, int color) throws IOException {
        // The JPEG lives in the app's cache directory; the Uri only names it, and the content
        // resolver's shadow opens the file anew on each read, so the form may read one picture
        // more than once.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        write(file, color);
        Uri uri = Uri.parse("content://media.gallery/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException e) {
                // The supplier cannot throw checked exceptions, so a missing file surfaces as an
                // IllegalStateException.
                throw new IllegalStateException(e);
            }
        });
        return uri;
    }

    private static void write(File file, int color) throws IOException {
        // A 40 by 25 bitmap filled with one colour; the colours the tests pass only keep the
        // pictures apart.
        Bitmap bitmap = Bitmap.createBitmap(40, 25, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Makes the cache directory on first use; the file is always made under a directory, so
        // getParentFile is not null here.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Answers the picker the form opened with these images. */
    static void pick(Activity form, Uri... uris) {
        // Takes the newest start for a result; if the form opened anything but a GET_CONTENT
        // picker the next line fails.
        ShadowActivity.IntentForResult request = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // newRawUri holds the first Uri and the rest are added as items, so three Uris give a clip
        // of three in order; at least one Uri is required or uris[0] throws.
        ClipData clip = ClipData.newRawUri(null, uris[0]);
        for (int i = 1; i < uris.length; i++)
            clip.addItem(new ClipData.Item(uris[i]));
        Intent data = new Intent();
        data.setClipData(clip);
        // Delivered against the request's own intent, so the form sees the request code it used.
        shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    static void choose(int item) {
        // Screen.dialog() must be the chooser AlertDialog; item is the list position, 1 for the
        // picker and 0 for the camera in singleCardCameraAndListPhoto.
        ListView list = ((AlertDialog) Screen.dialog()).getListView();
        list.performItemClick(null, item, item);
    }

    /** The row labels of the last result screen, as the user read them. */
    private static final List<String> labels = new ArrayList<>();

    /** Waits for the child screen the form starts for a result, runs it and hands its result back. */
    private static <T extends Activity> T child(Activity form, Class<T> type) throws InterruptedException {
        // A one-slot array, since the lambda given to Screen.await can assign to an element but
        // not to a local.
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // plain starts (request code -1) are recorded too; the newest start for a result is the one
        Screen.await(() -> (next[0] = shadowOf(form).getNextStartedActivityForResult()) != null && next[0].requestCode >= 0, type.getSimpleName());
        assertEquals(type.getName(), next[0].intent.getComponent().getClassName());
        // Built from the form's own intent, so the screen gets the extras the form packed.
        T screen = Robolectric.buildActivity(type, next[0].intent).setup().get();
        // the user reads every row down to the last before sending
        RecyclerView rows = screen.findViewById(R.id.recyclerView);
        // Cleared for every child screen, so labels holds only the last one's rows.
        labels.clear();
        for (int i = 0; i < rows.getAdapter().getItemCount(); i++) {
            // Each row is scrolled into view and given time to bind; a row never bound has no view
            // holder and findViewHolderForAdapterPosition would return null.
            rows.scrollToPosition(i);
            Screen.settle(30);
            labels.add(((TextView) rows.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.title)).getText().toString());
        }
        // Send sets the child's result; the two activities are built separately, so that code and
        // Intent are handed back to the form by hand.
        screen.findViewById(R.id.send).performClick();
        shadowOf(form).receiveResult(next[0].intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        return screen;
    }

    @Test
    public void idCardsSpillIntoTheFollowingFieldsAndComeBackIntoTheCase() throws Exception {
        ApplicationActivity form = ApplicationFormTest.openForm("額度申請");
        FuckingImageView front = image(form, "id_card_front");
        FuckingImageView back = image(form, "id_card_back");
        FuckingImageView proof = image(form, "財力證明");

        // three images picked on the front: front and back are read (FTWS038), the third spills on
        front.findViewById(R.id.multi).performClick();
        // Three Uris on the front: the first two are read as front and back, the third lands in
        // 財力證明, as the checks below expect.
        pick(form, picture("a.jpeg", 0xFF3366CC), picture("b.jpeg", 0xFF33CC66), picture("c.jpeg", 0xFFCC6633));
        // Two sides read lead to Result2Activity, while one side leads to ResultActivity, as in
        // cardCodesWithoutNames.
        Result2Activity edit = child(form, Result2Activity.class);
        assertTrue(edit.isFinishing());
        assertNotNull("the last field gets the spilled image", proof.File());
        assertNotNull(front.File());
        assertNotNull(back.File());
        // The two-sided read lists seven rows, 戶籍地址 included, against six for the front alone.
        assertEquals("[身分證字號, 姓名, 出生日期, 發證日期, 發證地點, 領補換類別, 戶籍地址]", labels.toString());
        assertEquals("A123456789", Screen.field(form, "身分證字號").getText().toString());
        assertEquals("王小明", Screen.field(form, "姓名").getText().toString());

        // sendCase submits the form with amount 50000; Kept.lastCase then reads the named field
        // from the last case the WsServer kept, e.g. 出生日期 as the eight-digit 19900101.
        ApplicationFormTest.sendCase(form, "50000");
        // the card's dates go to the case in Western years, the rest as read
        assertEquals("19900101", Kept.lastCase(server, "出生日期"));
        assertEquals("20160701", Kept.lastCase(server, "發證日期"));
        assertEquals("臺北市中正區重慶南路一段1號", Kept.lastCase(server, "戶籍地址"));
        assertEquals("A123456789", Kept.lastCase(server, "身分證字號"));
    }

    /** Restarts the stand-in on its data file, changed by edit, and points the app at it. */
    private void serve(java.util.function.Consumer<com.google.gson.JsonObject> edit) throws Exception {
        // The running server goes first, then the new one's URL is published, so every call after
        // serve reaches the edited data.
        server.stop();
        server = new WsServer(Screen.data(edit));
        System.setProperty("fartrust.ws.url", server.url());
    }

    /**
     * R.id.content is the value column of the row Screen.item returns.
     */
    private static String content(RecyclerView rows, int position) {
        return ((TextView) Screen.item(rows, position).findViewById(R.id.content)).getText().toString();
    }

    /** A card whose issuing place and kind have codes the app has no name for shows the codes. */
    @Test
    public void cardCodesWithoutNames() throws Exception {
        // Only the account A123456789 gets the codes 23 and 4, for which the app has no names.
        serve(data -> {
            for (com.google.gson.JsonElement a : data.getAsJsonArray("accounts"))
                if ("A123456789".equals(a.getAsJsonObject().get("帳號").getAsString())) {
                    a.getAsJsonObject().addProperty("發證地點", "23");
                    a.getAsJsonObject().addProperty("領補換類別", "4");
                }
        });
        ApplicationActivity form = ApplicationFormTest.openForm("額度申請");
        FuckingImageView front = image(form, "id_card_front");
        front.findViewById(R.id.multi).performClick();
        pick(form, picture("front.jpeg", 0xFF3366CC));
        RecyclerView rows = child(form, ResultActivity.class).findViewById(R.id.recyclerView);
        // One picture on the front gives ResultActivity with six rows and no 戶籍地址.
        assertEquals("[身分證字號, 姓名, 出生日期, 發證日期, 發證地點, 領補換類別]", labels.toString());
        // Positions 4 and 5 are 發證地點 and 領補換類別 in the label order above; the codes show unchanged.
        assertEquals("23", content(rows, 4));
        assertEquals("4", content(rows, 5));

        // The second pick on the same field reads both sides, so the codes must also show as they
        // are in Result2Activity.
        front.findViewById(R.id.multi).performClick();
        pick(form, picture("a.jpeg", 0xFF3366CC), picture("b.jpeg", 0xFF33CC66));
        rows = child(form, Result2Activity.class).findViewById(R.id.recyclerView);
        assertEquals("[身分證字號, 姓名, 出生日期, 發證日期, 發證地點, 領補換類別, 戶籍地址]", labels.toString());
        assertEquals("23", content(rows, 4));
        assertEquals("4", content(rows, 5));
        assertEquals("臺北市中正區重慶南路一段1號", content(rows, 6));
    }

    /**
     * Removing an image from the middle of a list (其他文件 across, an added 附加文件 down) moves the
     * later images up with their texts; the last slot shows the hint again.
     */
    @Test
    public void imageRemovedFromTheMiddleOfAList() throws Exception {
        // Appends a row (顯示控制項 Q, 型態 IV, hint 新增附加文件, tag A) to the 額度申請 form's Row array, giving
        // the form a second image list.
        serve(data -> {
            com.google.gson.JsonObject row = new com.google.gson.JsonObject();
            for (String[] kv : new String[][]{{"顯示控制項", "Q"}, {"參數名稱", "附加文件"}, {"Tag名稱", "附加文件"}, {"型態", "IV"}, {"參數提示", "新增附加文件"}, {"所屬Tag", "A"}})
                row.addProperty(kv[0], kv[1]);
            data.getAsJsonObject("forms").getAsJsonObject("額度申請").getAsJsonArray("Row").add(row);
        });
        ApplicationActivity form = ApplicationFormTest.openForm("額度申請");
        // Each pass runs the same steps on one list: the name to find it by and the hint its empty
        // slot shows.
        for (String[] nameHint : new String[][]{{"其他文件", "新增文件"}, {"附加文件", "新增附加文件"}}) {
            // The list may be FuckingRecyclerViewH or FuckingRecyclerViewV; Name() is read from
            // whichever it is, and any other RecyclerView gives null and is passed over.
            RecyclerView list = Screen.find(form.getWindow().getDecorView(), RecyclerView.class, v -> nameHint[0].equals(
                    v instanceof FuckingRecyclerViewH ? ((FuckingRecyclerViewH) v).Name() : v instanceof FuckingRecyclerViewV ? ((FuckingRecyclerViewV) v).Name() : null));
            long now = SystemClock.uptimeMillis();
            // The list gets an ACTION_DOWN at (5, 5) before its first cell's button is clicked, as
            // a user's touch reaches it first.
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
            Screen.item(list, 0).findViewById(R.id.multi).performClick();
            pick(form, picture("x.jpeg", 0xFF3366CC), picture("y.jpeg", 0xFF33CC66), picture("z.jpeg", 0xFFCC6633));
            // Three images plus the empty slot make four items.
            Screen.await(() -> list.getAdapter().getItemCount() == 4, "three images in " + nameHint[0]);
            // R.id.top on item 1 removes the middle one of the three images.
            Screen.item(list, 1).findViewById(R.id.top).performClick();
            Screen.settle(100);
            // Two images remain at positions 0 and 1 with empty text, and position 2 is the empty
            // slot showing the hint again.
            assertEquals(3, list.getAdapter().getItemCount());
            for (int i = 0; i < 3; i++)
                assertEquals(nameHint[0] + " " + i, i == 2 ? nameHint[1] : "", ((TextView) Screen.item(list, i).findViewById(R.id.textView)).getText().toString());
        }
    }

    @Test
    public void singleCardCameraAndListPhoto() throws Exception {
        ApplicationActivity form = ApplicationFormTest.openForm("額度申請");
        FuckingImageView back = image(form, "id_card_back");
        FuckingImageView front = image(form, "id_card_front");

        // the picker choice: one image read as the back, edited in ResultActivity
        back.findViewById(R.id.single).performClick();
        // In this dialog item 1 is the picker and item 0 the camera.
        choose(1);
        pick(form, picture("back.jpeg", 0xFF808080));
        child(form, ResultActivity.class);
        // The back alone gives a single row.
        assertEquals("[戶籍地址]", labels.toString());
        assertNotNull(back.File());

        // Clears the picker and result-screen starts, so the null check below sees only what the
        // camera choice started.
        shadowOf(form).clearNextStartedActivities();
        // the camera choice goes through the recognition SDK, which refuses: the code logs it
        ShadowLog.clear();
        front.findViewById(R.id.single).performClick();
        choose(0);
        Screen.settle(200);
        // The failure shows only as this AppLog message: no screen starts and the front field
        // stays empty.
        assertTrue(ShadowLog.getLogsForTag("AppLog").stream().anyMatch(l -> l.msg.equals("error code = 25132")));
        assertNull(shadowOf(form).getNextStartedActivity());
        assertNull(front.File());

        // a photo taken in a list cell lands in that cell
        FuckingRecyclerViewH other = Screen.find(form.getWindow().getDecorView(), FuckingRecyclerViewH.class, v -> "其他文件".equals(v.Name()));
        long now = SystemClock.uptimeMillis();
        // The same down event as in imageRemovedFromTheMiddleOfAList, before the cell's button is
        // clicked.
        other.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        other.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.single).performClick();
        choose(0);
        // In a list cell the camera choice starts ACTION_IMAGE_CAPTURE for a result, unlike the
        // front field's SDK path.
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(6853, camera.requestCode);
        // The photo is written to the external cache's pickImageResult.jpeg before the result
        // arrives; the result Intent is null, so the app can only find the photo through that
        // file.
        write(new File(form.getExternalCacheDir(), "pickImageResult.jpeg"), 0xFF112233);
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Once the cell holds the one image, the list shows it plus a new empty slot, two items.
        Screen.await(() -> other.getImageS().size() == 1, "the photo in the list");
        assertEquals(2, other.getAdapter().getItemCount());
    }
}
