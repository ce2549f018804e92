/*
 * Tests of the Http helpers against the fake backend. They cover a streamed download with progress
 * reports, multipart form uploads from a screen and from a blocking call, a download whose output
 * stream is already closed, and UICallback dropping answers once its activity's weak reference is
 * cleared. Asynchronous results reach the test thread through CompletableFutures, with bounded
 * waits.
 */
package com.meltavan.ahjbt.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.widget.EditText;

import com.meltavan.ahjbt.AppTest;
import com.meltavan.ahjbt.MyApplication;
import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.activity.JdjbActivity;
import com.meltavan.ahjbt.base.cfg.Cfg;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class HttpTest extends AppTest {

    @Test
    public void downloadFileReportsProgressAndHandsOverThePicture() throws Exception {
        // A 300000-byte body, seeded so every run gets the same bytes, is large enough to arrive
        // in several reads.
        byte[] picture = new byte[300000];
        new Random(7).nextBytes(picture);
        Map<String, String> file = new LinkedHashMap<>();
        file.put("path", "/updown/ztry/3.jpg");
        file.put("data", Base64.getEncoder().encodeToString(picture));
        backend.rows("file").add(file);

        // The list is synchronized because progress is reported from the network thread while the
        // test thread reads it.
        List<long[]> progress = Collections.synchronizedList(new ArrayList<>());
        CompletableFuture<byte[]> body = new CompletableFuture<>();
        Http.downloadFile("http://files.example/updown/ztry/3.jpg",
                (read, length, done) -> progress.add(new long[]{read, length, done ? 1 : 0}), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        body.completeExceptionally(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        body.complete(response.body().bytes());
                    }
                });
        assertArrayEquals(picture, body.get(10, TimeUnit.SECONDS));

        // The last report must be (total, total, done). Every earlier report must carry the total
        // length, not be done, and read strictly more than the one before.
        long[] last = progress.get(progress.size() - 1);
        assertArrayEquals(new long[]{picture.length, picture.length, 1}, last);
        assertTrue(progress.size() > 2);
        for (int i = 0; i < progress.size() - 1; i++) {
            assertEquals(picture.length, progress.get(i)[1]);
            assertEquals(0, progress.get(i)[2]);
            assertTrue(progress.get(i)[0] > (i == 0 ? 0 : progress.get(i - 1)[0]));
        }
    }

    @Test
    public void photosOfImageFieldsSharingANameGoUpAsOneListOfParts() throws Exception {
        signInGuard();
        JdjbActivity form = start(JdjbActivity.class);
        ((EditText) form.findViewById(R.id.tf_jdjb_jbnr)).setText("三名可疑人员在仓库外徘徊");
        // Each photo goes into an image field sharing one name, and all three must be stored as
        // separate numbered parts.
        for (int i = 0; i < 3; i++) {
            takePhoto(form);
        }
        form.findViewById(R.id.btn_jdjb).performClick();
        waitFor(form::isFinishing);

        // The newest jb row is the one this submit created.
        Map<String, String> stored = backend.rows("jb").get(backend.rows("jb").size() - 1);
        assertEquals("三名可疑人员在仓库外徘徊", stored.get("content"));
        for (int i = 1; i <= 3; i++) {
            assertNotNull("photo " + i, stored.get("jdjb.photo." + i));
        }
    }

    @Test
    public void blockingRequestSendsAFileAndTextAsAFormUpload() throws Exception {
        File photo = new File(MyApplication.getInstance().getCacheDir(), "jb.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("jdjb.jbnr", "仓库后门被撬");
        params.put("jdjb.photo", photo);
        // A File value in the parameters is sent as a file part next to the text fields.
        assertTrue(Http.request(Cfg.getCfg("url.jdjb.add"), params).contains("提交成功"));

        Map<String, String> stored = backend.rows("jb").get(backend.rows("jb").size() - 1);
        assertEquals("仓库后门被撬", stored.get("content"));
        // The stored photo is the Base64 form of the bytes 1, 2 and 3.
        assertEquals("AQID", stored.get("jdjb.photo.1"));
    }

    @Test
    public void aDownloadThatCannotBeWrittenFailsAndAGoneScreenGetsNoAnswer() throws Exception {
        Map<String, String> file = new LinkedHashMap<>();
        file.put("path", "/updown/ztry/4.jpg");
        file.put("data", "AQID");
        backend.rows("file").add(file);
        // The stream is closed before the download writes to it, so writing fails and the callback
        // must get a non-null exception. An answer would complete the future with null and fail
        // the assertion.
        FileOutputStream out = new FileOutputStream(new File(MyApplication.getInstance().getCacheDir(), "4.jpg"));
        out.close();
        CompletableFuture<IOException> failure = new CompletableFuture<>();
        Http.download("http://files.example/updown/ztry/4.jpg", null, out, new OnResponse() {
            @Override
            public void onResponse(String responseStr) {
                failure.complete(null);
            }

            @Override
            public void onFailure(IOException e) {
                failure.complete(e);
            }
        });
        assertNotNull(failure.get(10, TimeUnit.SECONDS));

        UICallback gone = new UICallback(new OnResponse() {
            @Override
            public void onResponse(String responseStr) {
                fail("answer reached a gone screen");
            }

            @Override
            public void onFailure(IOException e) {
                fail("failure reached a gone screen");
            }
        }, Robolectric.buildActivity(Activity.class).get());
        // What the collector does to the weak reference once the screen is gone.
        gone.activityWeakReference.clear();
        gone.onFailure(null, new IOException("connection reset"));
        gone.onResponse(null, new Response.Builder().request(new Request.Builder().url("http://files.example/").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create(null, "{}")).build());
    }
}
