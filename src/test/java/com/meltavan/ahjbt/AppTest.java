/*
 * Robolectric base class for app tests. Before each test it starts a new Backend on a free port
 * and points the JVM's HTTP proxy at it. It also grants the permissions the screens check, mounts
 * external storage and registers MediaProvider for the media store. Helpers save login state as
 * the app's login would, run the main looper until HTTP callbacks are done, and build activities
 * from the intents that were started. They also drive the photo flow through to the camera intent,
 * so a report form can be filled and submitted end to end.
 */
package com.meltavan.ahjbt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.meltavan.ahjbt.cmp.dialog.photo.PhotoActivity;
import com.meltavan.ahjbt.form.ImgButton;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.util.SPUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import ahplsuper.Backend;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

/**
 * Runs each test against a fresh backend replacement, reached through the JVM's proxy setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String GUARD_IDCARD = "340102199001011236";
    protected static final String GUARD_NAME = "王保安";

    /**
     * Replaced before each test and stopped after it, so stored rows never carry over between
     * tests.
     */
    protected Backend backend;

    @Before
    public void startBackend() throws IOException {
        // Port 0 lets the backend pick a free port, which port() returns.
        backend = Backend.start(0);
        // The default proxy selector reads these properties, so the app's plain-HTTP requests to
        // its fixed server addresses reach the backend unchanged.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(backend.port()));
        // Granted up front so screens that check these permissions go on without asking.
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Reported as mounted so code that writes to external storage proceeds.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered so media store inserts reach MediaProvider, where takePhoto reads the file
        // path back.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new MediaProvider());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Saves what a guard's login saves, as WelcomeActivity does. */
    protected void signInGuard(String idcard, String name, long corpId, String corpType) {
        // login.type "1" marks a guard session; corp.id is saved as a Long and the other values as
        // Strings.
        Map<String, Object> saved = new HashMap<>();
        saved.put("login.type", "1");
        saved.put("user.idcard", idcard);
        saved.put("user.name", name);
        saved.put("corp.id", corpId);
        saved.put("corp.type", corpType);
        SPUtil.putAll(MyApplication.getInstance(), saved);
    }

    /** Saves what the police login saves. */
    protected void signInPolice() {
        // login.type "2" marks a police session, saved with a username and password.
        Map<String, Object> saved = new HashMap<>();
        saved.put("login.type", "2");
        saved.put("gauser.username", "jc001");
        saved.put("gauser.password", "123456");
        SPUtil.putAll(MyApplication.getInstance(), saved);
    }

    protected void signInGuard() {
        // Default guard session with unit id 1 and unit type "101".
        signInGuard(GUARD_IDCARD, GUARD_NAME, 1L, "101");
    }

    /** Runs the main looper until the condition holds (answers arrive on OkHttp's threads). */
    protected static void waitFor(Callable<Boolean> condition) {
        // Gives up after 10000 ms = 10 s, checking about every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (System.currentTimeMillis() < end) {
                // Idling first runs any work posted to the main thread, such as callbacks from
                // OkHttp threads, so the condition sees their effects.
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception, whether thrown by the condition or by an interrupted sleep, fails the
            // test as an AssertionError.
            throw new AssertionError(e);
        }
        fail("condition not met in time");
    }

    /** Waits until the app's HTTP calls are done and their callbacks have run. */
    protected static void waitForCalls() {
        Dispatcher calls;
        try {
            // Reads Http's private static httpClient field by reflection to reach its dispatcher;
            // renaming that field breaks every test that waits on calls.
            Field client = Http.class.getDeclaredField("httpClient");
            client.setAccessible(true);
            calls = ((OkHttpClient) client.get(null)).dispatcher();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        // Zero running calls means each answer has been handled on its OkHttp thread; the final
        // idle then runs what those threads posted to the main looper.
        waitFor(() -> calls.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T start(Class<T> type) {
        // setup drives the activity through create, start, resume and visible.
        return Robolectric.buildActivity(type).setup().get();
    }

    /** Builds the activity that {@code from} started last, checking its class. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        // The started intent is removed from the shadow's queue, so each one can be taken only
        // once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building from the captured intent passes its extras on to the new activity.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static void waitForToast(final String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Fills the text, takes the photos, submits and returns the report the backend stored. */
    protected Map<String, String> file(Activity form, int textId, int buttonId, String text, int photos) throws Exception {
        // Row count of the backend's jb table before submitting, used to prove exactly one report
        // is added.
        int before = backend.rows("jb").size();
        ((EditText) form.findViewById(textId)).setText(text);
        for (int i = 0; i < photos; i++) {
            takePhoto(form);
        }
        form.findViewById(buttonId).performClick();
        // Returns once the form has called finish.
        waitFor(form::isFinishing);
        // The toast must match the success text exactly.
        assertEquals("提交成功，感谢您的举报", ShadowToast.getTextOfLatestToast());
        List<Map<String, String>> jb = backend.rows("jb");
        assertEquals(before + 1, jb.size());
        // The newest row is taken as the report just filed.
        return jb.get(jb.size() - 1);
    }

    /** The device's media store as an app with legacy storage sees it: it takes the file path. */
    static class MediaProvider extends ContentProvider {
        /**
         * Values of the latest insert. The field is static so takePhoto can read the file path the
         * app asked for, and each insert overwrites it.
         */
        static ContentValues inserted;

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            // Every insert returns the given URI with id 1 appended.
            return ContentUris.withAppendedId(uri, 1);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Only insert records anything; query and getType return null, and delete and update
            // report 0 rows.
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Depth-first search of the view tree for the first ImgButton; returns null if there is none.
     */
    private static View imgButton(View view) {
        if (view instanceof ImgButton) {
            return view;
        }
        // The loop condition also checks the type, so a plain View ends the search at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = imgButton(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Taps the form's photo button and takes a picture in PhotoActivity; the camera app is
     * answered by writing a JPEG where it was asked to.
     */
    protected static void takePhoto(Activity form) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A blank 64 × 48 bitmap compressed to JPEG at quality 90 gives valid picture bytes.
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        takePhoto(form, jpeg.toByteArray());
    }

    /** As above, with the bytes the camera app writes. */
    protected static void takePhoto(Activity form, byte[] picture) throws IOException {
        // Throws NullPointerException if the form has no ImgButton.
        imgButton(form.getWindow().getDecorView()).performClick();
        Intent photoIntent = shadowOf(form).getNextStartedActivityForResult().intent;
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, photoIntent).setup().get();
        photo.xjClickHandler(null);
        Intent camera = shadowOf(photo).getNextStartedActivityForResult().intent;
        // The photo screen must have started the system image-capture action.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The DATA column of the media store insert holds the path where the picture is expected,
        // and writing the bytes there plays the camera app's part.
        try (FileOutputStream out = new FileOutputStream(new File(MediaProvider.inserted.getAsString(MediaStore.Images.Media.DATA)))) {
            out.write(picture);
        }
        // Delivers the camera result to PhotoActivity, then hands the result PhotoActivity set
        // back to the form, as the system would on return.
        shadowOf(photo).receiveResult(camera, Activity.RESULT_OK, null);
        shadowOf(form).receiveResult(photoIntent, shadowOf(photo).getResultCode(), shadowOf(photo).getResultIntent());
    }
}
