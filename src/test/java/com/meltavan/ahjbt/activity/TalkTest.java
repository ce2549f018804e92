package com.meltavan.ahjbt.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meltavan.ahjbt.AppTest;
import com.meltavan.ahjbt.MyApplication;
import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.util.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;

@Config(shadows = TalkTest.PlatformRecorder.class)
public class TalkTest extends AppTest {
    private static final String OTHER_IDCARD = "340104198512122315";
    private static final byte[] VOICE = "#!AMR\n\u0004voice".getBytes(StandardCharsets.ISO_8859_1);

    @Test
    public void guardSendsAVoiceMessageToAMember() throws Exception {
        signInGuard();
        MainActivity main = start(MainActivity.class);
        View member = member(main);
        assertEquals("赵保安", text(member, R.id.tv_name));
        member.performClick();
        MsgActivity msg = next(main, MsgActivity.class);
        View talk = msg.findViewById(R.id.btn_talk);
        shadowOf(MyApplication.getInstance()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        tap(talk);
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, shadowOf(msg).getLastRequestedPermission().requestedPermissions);
        shadowOf(MyApplication.getInstance()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        tap(talk);
        record(msg);
        // talking again before the answer arrives
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        Files.write(new File(msg.getExternalCacheDir(), "tmp.amr").toPath(), "#!AMR\n\u0004other".getBytes(StandardCharsets.ISO_8859_1));
        LinearLayout shown = msg.findViewById(R.id.ll_msg);
        waitFor(() -> shown.getChildCount() == 2);
        assertArrayEquals(VOICE, new DBHelper(msg).queryFrom("T_MSG").get(0).getAsByteArray("audio"));

        Map<String, String> chat = backend.rows("appchat").get(0);
        assertEquals(GUARD_IDCARD, chat.get("fromidcard"));
        assertEquals(OTHER_IDCARD, chat.get("toidcard"));
        assertEquals("1", chat.get("audiosec"));
        assertArrayEquals(VOICE, Base64.getDecoder().decode(chat.get("audio")));
        assertEquals(chat.get("ltsj"), ((TextView) shown.getChildAt(0)).getText().toString());
        assertEquals("1''", text(shown.getChildAt(1), R.id.tv_time));
    }

    @Test
    public void voiceMessageReachesTheOtherMember() throws Exception {
        signInGuard();
        MsgActivity a = Robolectric.buildActivity(MsgActivity.class, new Intent().putExtra("idcard", OTHER_IDCARD)
                .putExtra("name", "赵保安")).setup().get();
        record(a);
        waitFor(() -> ((LinearLayout) a.findViewById(R.id.ll_msg)).getChildCount() == 2);

        // B's phone: its own database and audio file
        MyApplication.getInstance().deleteDatabase("ahjbt.db");
        File tmp = new File(MyApplication.getInstance().getExternalCacheDir(), "tmp.amr");
        tmp.delete();
        signInGuard(OTHER_IDCARD, "赵保安", 1L, "101");
        ActivityController<MainActivity> b = Robolectric.buildActivity(MainActivity.class).setup();
        View member = member(b.get());
        assertEquals(GUARD_NAME, text(member, R.id.tv_name));
        waitFor(() -> "1".equals(unread(b.get())));

        member.performClick();
        MsgActivity msg = next(b.get(), MsgActivity.class);
        LinearLayout shown = msg.findViewById(R.id.ll_msg);
        assertEquals(2, shown.getChildCount());
        assertEquals(backend.rows("appchat").get(0).get("ltsj"), ((TextView) shown.getChildAt(0)).getText().toString());
        assertEquals("1''", text(shown.getChildAt(1), R.id.tv_time));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tmp.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        shown.getChildAt(1).findViewById(R.id.iv_audio).performClick();
        assertArrayEquals(VOICE, Files.readAllBytes(tmp.toPath()));

        b.pause().resume();
        assertEquals("", unread(b.get()));
    }

    /** Opens the 对讲 tab and returns the first member's row once the list has loaded. */
    private static View member(MainActivity main) {
        main.findViewById(R.id.tab_talk).performClick();
        ListView lv = main.findViewById(R.id.lv_member);
        waitFor(() -> ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter().getCount() == 1);
        return lv.getAdapter().getView(0, null, lv);
    }

    private static String unread(MainActivity main) {
        ListView lv = main.findViewById(R.id.lv_member);
        View row = lv.getAdapter().getView(0, null, lv);
        return row.findViewById(R.id.tv_new).getVisibility() == View.VISIBLE ? text(row, R.id.tv_new) : "";
    }

    /**
     * Holds 按住 说话 a little over a second (the app times it by the wall clock); the microphone is stood in
     * for by writing VOICE to the file being recorded.
     */
    private static void record(MsgActivity msg) throws Exception {
        View talk = msg.findViewById(R.id.btn_talk);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        long down = System.currentTimeMillis();
        Files.write(new File(msg.getExternalCacheDir(), "tmp.amr").toPath(), VOICE);
        waitFor(() -> System.currentTimeMillis() - down > 1100);
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /** Presses 按住 说话 and lets go at once. */
    private static void tap(View talk) {
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    /**
     * MediaRecorder as the platform has it: no audio source without RECORD_AUDIO, and stop() throws
     * when nothing was recorded.
     */
    @Implements(MediaRecorder.class)
    public static class PlatformRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void setAudioSource(int source) {
            if (MyApplication.getInstance().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                throw new RuntimeException("setAudioSource failed.");
            }
            super.setAudioSource(source);
        }

        @Implementation
        @Override
        protected void stop() {
            if (getState() != STATE_RECORDING || new File(getOutputPath()).length() == 0) {
                throw new RuntimeException("stop failed.");
            }
            super.stop();
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
