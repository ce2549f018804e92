/*
 * Shows a voice chat with one other user: past messages come from the local t_msg table, new
 * incoming ones arrive through a broadcast, and the user records new ones by holding a button.
 * Holding the button records AMR audio into a single cache file. Releasing it stops the recorder
 * and, when at least one whole second was captured, uploads the file with both user ids and its
 * length. On a successful reply the audio bytes are stored in the table with the server's time and
 * shown as the user's own bubble. Tapping any bubble copies that row's audio back into the same
 * cache file and plays it through the speaker.
 */
package com.meltavan.ahjbt.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.http.AbastractOnResponse;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.util.CommUtil;
import com.meltavan.ahjbt.util.DBHelper;
import com.meltavan.ahjbt.util.DensityUtil;
import com.meltavan.ahjbt.util.SPUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MsgActivity extends AppCompatActivity {

    /**
     * Intent extras: the peer's display name for the title, the peer's id card used to filter
     * messages and broadcasts, and the peer's photo string decoded into the left-hand avatar.
     */
    public static final String EXTRA_NAME_NAME = "name";
    public static final String EXTRA_NAME_IDCARD = "idcard";
    public static final String EXTRA_NAME_PHOTO = "photo";

    private static final String LOG_TAG = "MsgActivity";
    /**
     * Matches both directions of the conversation. queryMsg binds the four placeholders as peer,
     * self, self, peer, and ordering by ltsj keeps the bubbles chronological, since each one is
     * appended to the end.
     */
    private static final String SQL_QUERY = "select * from t_msg where (fuser=? and tuser=?) or (fuser=? and tuser=?) order by ltsj";

    /**
     * Shared by the timestamp labels and by parsing the server's msg field, so the server must
     * return time in this same pattern.
     */
    private static final SimpleDateFormat DF_TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private MsgBroadCastReceiver receiver;

    private MediaRecorder mRecorder;
    private MediaPlayer mPlayer;
    private LinearLayout llTalking;
    private Button btnTalk;
    private DBHelper helper;
    private ScrollView svMsg;
    private LinearLayout llMsg;

    /**
     * Id card of the peer, compared with each row's fuser to decide whether a bubble goes on the
     * left.
     */
    private String idcardOther;
    private Bitmap bmOther, bmMe;

    /**
     * Whole seconds of the last successful recording. It is reset to 0 when a recording starts, so
     * a failed stop leaves it at 0 and blocks the upload.
     */
    private long recordSec;
    /**
     * Start time of the current recording, also used to name the file that is uploaded.
     */
    private long beginMills;

    /**
     * One listener serves all bubbles; it reads the row id from the clicked view's tag.
     */
    private View.OnClickListener playerListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_msg);

        ActionBar bar = super.getSupportActionBar();
        if (bar != null) {
            bar.setHomeButtonEnabled(true);
            bar.setDisplayHomeAsUpEnabled(true);
        }

        String name = super.getIntent().getStringExtra(EXTRA_NAME_NAME);
        if (name != null && !"".equals(name)) {
            super.setTitle(name);
        }

        init();
    }

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Views are bound here, after onCreate has run init, so queryMsg can use both the DBHelper
        // and llMsg.
        llTalking = (LinearLayout) super.findViewById(R.id.ll_talking);
        svMsg = (ScrollView) super.findViewById(R.id.sv_msg);
        llMsg = (LinearLayout) super.findViewById(R.id.ll_msg);
        btnTalk = (Button) super.findViewById(R.id.btn_talk);
        btnTalk.setOnTouchListener(new TalkTouchListener());

        queryMsg();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in init. The recorder and player are released and nulled
        // because they are created lazily and reused across presses.
        super.unregisterReceiver(receiver);
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Adds a centered timestamp label, then the right-hand bubble. The row id goes in the audio
     * icon's tag for the play listener, and the length shows with two apostrophes, e.g. 7 seconds
     * becomes 7''.
     */
    private void appendMsgMe(long id, Date date, long audioSec) {
        View rightView = LayoutInflater.from(this).inflate(R.layout.item_msg_right, null);
        if (bmMe != null) {
            ((ImageView) rightView.findViewById(R.id.iv_pic)).setImageBitmap(bmMe);
        }
        ImageView ivAudio = (ImageView) rightView.findViewById(R.id.iv_audio);
        ivAudio.setTag(id);
        ivAudio.setOnClickListener(playerListener);
        ((TextView) rightView.findViewById(R.id.tv_time)).setText(audioSec + "''");
        llMsg.addView(createTvTime(date));
        llMsg.addView(rightView);
        scroll2Bottom();
    }

    /**
     * Mirror of appendMsgMe using the left-hand layout and the peer's avatar; if no bitmap was
     * decoded, the layout's own image stays.
     */
    private void appendMsgOther(long id, Date date, long audioSec) {
        View leftView = LayoutInflater.from(this).inflate(R.layout.item_msg_left, null);
        if (bmOther != null) {
            ((ImageView) leftView.findViewById(R.id.iv_pic)).setImageBitmap(bmOther);
        }
        ImageView ivAudio = (ImageView) leftView.findViewById(R.id.iv_audio);
        ivAudio.setTag(id);
        ivAudio.setOnClickListener(playerListener);
        ((TextView) leftView.findViewById(R.id.tv_time)).setText(audioSec + "''");
        llMsg.addView(createTvTime(date));
        llMsg.addView(leftView);
        scroll2Bottom();
    }

    private TextView createTvTime(Date date) {
        LinearLayout.LayoutParams lpTv = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lpTv.gravity = Gravity.CENTER_HORIZONTAL;
        // 5dp converted to pixels for the current density, separating each label from the bubble
        // above it.
        lpTv.topMargin = DensityUtil.dp2px(this, 5.0F);
        TextView tvTime = new TextView(this);
        tvTime.setLayoutParams(lpTv);
        tvTime.setText(DF_TIME.format(date));
        return tvTime;
    }

    private void startRecording() {
        recordSec = 0;
        beginMills = System.currentTimeMillis();
        try {
            // One recorder is reused: reset returns it to the idle state so it can be configured
            // again.
            if (mRecorder == null) {
                mRecorder = new MediaRecorder();
            } else {
                mRecorder.reset();
            }

            // Without RECORD_AUDIO it asks for the permission, unless a rationale should be shown,
            // and returns before configuring the recorder. stopRecording's stop then throws,
            // recordSec stays 0 and nothing is uploaded.
            int checkPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.RECORD_AUDIO)) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                }
                // 没有录音权限，本次不录
                return;
            }

            // Source, format and encoder are set in this order, before the output file and
            // prepare, as MediaRecorder's state machine requires.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            // Passing true deletes any leftover tmp.amr so the recording starts from an empty
            // file.
            File tmp = getAudioTmpFile(true);
            mRecorder.setOutputFile(tmp.getAbsolutePath());
            // Caps the file at 10 MiB (1024 * 1024 * 10 = 10,485,760 bytes).
            mRecorder.setMaxFileSize(1024 * 1024 * 10);

            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "startRecording failed");
        }
    }

    private void stopRecording() {
        try {
            mRecorder.stop();
        } catch (RuntimeException e) {
            // 没有录到声音（松开太快或未开始录音）时 stop 抛出异常，不发送
            return;
        }
        // Integer division truncates: a 1,999 ms press gives 1, and a 999 ms press gives 0, which
        // saveAudioAndAppendTo treats as nothing to send.
        recordSec = (System.currentTimeMillis() - beginMills) / 1000;
    }

    /**
     * Plays whatever loadAudio last wrote to tmp.amr, forcing the speakerphone on first; reset
     * lets the same player be reused for each tap.
     */
    private void startPlaying() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (!audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(true);
        }

        try {
            if (mPlayer == null) {
                mPlayer = new MediaPlayer();
            } else {
                mPlayer.reset();
            }
            File tmp = getAudioTmpFile(false);
            mPlayer.setDataSource(tmp.getAbsolutePath());
            mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mPlayer.setVolume(1, 1);
            mPlayer.prepare();
            mPlayer.start();
        } catch (IOException e) {
            Log.e(LOG_TAG, "startPlaying failed");
        }
    }

    private void stopPlaying() {
        mPlayer.stop();
    }

    /**
     * Copies the audio blob of row id into a freshly emptied tmp.amr for startPlaying. Returns
     * false when the row is missing or writing fails, and true only after the whole blob is
     * written.
     */
    private boolean loadAudio(int id) {
        ContentValues values = helper.load(DBHelper.T_MSG, id);
        if (values == null) {
            return false;
        }
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(getAudioTmpFile(true));
            byte[] audio = values.getAsByteArray("audio");
            fos.write(audio);
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }

        return false;
    }

    /**
     * Runs on release, after stopRecording; either guard keeps an empty press from being uploaded.
     */
    private void saveAudioAndAppendTo() {
        final File tmp = getAudioTmpFile(false);
        if (!tmp.exists()){
            return;
        }
        if (recordSec <= 0) {
            return;
        }
        // 等待回复时可能再次录音或播放，本条的音频和时长单独留存
        final File audio = new File(tmp.getPath() + "." + beginMills);
        final long audioSec = recordSec;
        tmp.renameTo(audio);

        // The sender id comes from stored preferences, with an empty string when none is saved.
        final String fUser = SPUtil.get(this, "user.idcard", "");
        String tUser = idcardOther;

        Map<String, Object> params = new HashMap<>();
        params.put("appchat.fromidcard", fUser);
        params.put("appchat.toidcard", tUser);
        params.put("appchat.audiosec", audioSec);
        params.put("audio", audio);
        // Multipart upload with both ids, the length in seconds and the renamed file.
        Http.multipart("http://203.0.113.10:6060/AHPLSuper/app/addAppChat.action", params, new AbastractOnResponse() {
            @Override
            public void onResponse(String response) {
                FileInputStream in = null;
                ByteArrayOutputStream bos = null;
                try {
                    // The reply must be JSON with a boolean success and, on success, a msg string
                    // holding the server time in DF_TIME's pattern.
                    JSONObject json = new JSONObject(response);
                    boolean success = json.getBoolean("success");
                    // The finally block still runs on this early return, so the file is deleted
                    // even when the server rejects the message.
                    if(!success) {
                        return;
                    }
                    in = new FileInputStream(audio);
                    bos = new ByteArrayOutputStream();
                    byte[] buff = new byte[1024];
                    int len;
                    while ((len = in.read(buff)) != -1) {
                        bos.write(buff, 0, len);
                    }
                    bos.flush();

                    Date date = DF_TIME.parse(json.getString("msg"));
                    ContentValues cv = new ContentValues();
                    cv.put("fuser", fUser);
                    cv.put("tuser", idcardOther);
                    cv.put("audio", bos.toByteArray());
                    cv.put("audiosec", audioSec);
                    cv.put("ltsj", date.getTime());
                    // Own messages are stored with flag 1 from the start.
                    cv.put("flag", 1);
                    // The new row id becomes the bubble's tag, so tapping it plays these stored
                    // bytes.
                    long id = helper.add(DBHelper.T_MSG, cv);

                    appendMsgMe(id, date, audioSec);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "保存音频失败", e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (Exception e) {
                        }
                    }
                    if (bos != null) {
                        try {
                            bos.close();
                        } catch (Exception e) {
                        }
                    }
                    // The renamed file is deleted on every path through onResponse.
                    audio.delete();
                }
            }

            @Override
            public void onFailure(IOException e) {
                // On a network failure the file is deleted and no bubble is shown.
                audio.delete();
            }
        }, this);
    }

    /**
     * Recording, upload and playback all share this one cache path. True deletes the existing file
     * first; false returns the path as is, whether or not a file exists there.
     */
    private File getAudioTmpFile(boolean isDel) {
        File tmp = new File(super.getExternalCacheDir() + File.separator + "tmp.amr");
        if (isDel) {
            if (tmp.exists()) {
                tmp.delete();
            }
        }
        return tmp;
    }

    private void init() {
        Intent intent = super.getIntent();
        idcardOther = intent.getStringExtra(EXTRA_NAME_IDCARD);
        String photoStr = intent.getStringExtra(EXTRA_NAME_PHOTO);
        // Avatars are decoded once; an empty or missing photo string leaves the bitmap null.
        if (photoStr != null && !"".equals(photoStr)) {
            bmOther = CommUtil.convert2Bitmap(photoStr);
        }
        photoStr = SPUtil.get(this, "user.photo", "");
        if (photoStr != null && !"".equals(photoStr)) {
            bmMe = CommUtil.convert2Bitmap(photoStr);
        }
        playerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the row id set by appendMsgMe or appendMsgOther; playback starts
                // only if the blob was written.
                boolean loadResult = loadAudio(Integer.parseInt(v.getTag().toString()));
                if (loadResult) {
                    startPlaying();
                }
            }
        };
        helper = new DBHelper(this);

        receiver = new MsgBroadCastReceiver();
        // Registered here and unregistered in onDestroy; the receiver ignores broadcasts about
        // other peers.
        super.registerReceiver(receiver, new IntentFilter("com.meltavan.ahjbt.msg"));
    }

    private void queryMsg() {
        String idcard = SPUtil.get(this, "user.idcard", "");
        List<ContentValues> list = helper.query(SQL_QUERY, idcardOther, idcard, idcard, idcardOther);
        if (list == null || list.isEmpty()) {
            return;
        }
        Date date;
        for (ContentValues cv : list) {
            // Rows whose sender is the peer go left; every other row, sent by this user, goes
            // right.
            if (idcardOther.equals(cv.getAsString("fuser"))) {
                date = new Date(cv.getAsLong("ltsj"));
                appendMsgOther(cv.getAsLong("id"), date, cv.getAsInteger("audiosec"));
            } else {
                date = new Date(cv.getAsLong("ltsj"));
                appendMsgMe(cv.getAsLong("id"), date, cv.getAsInteger("audiosec"));
            }
        }
        scroll2Bottom();

        // After the history is shown, rows from the peer to this user get flag 1.
        updateFlag();
    }

    private void updateFlag() {
        ContentValues values = new ContentValues();
        values.put("flag", 1);
        helper.updateBy(DBHelper.T_MSG, values, "fuser=? and tuser=?", idcardOther, SPUtil.get(this, "user.idcard", ""));
    }

    private void scroll2Bottom() {
        // Posting defers the scroll until the views just added have been laid out, so fullScroll
        // reaches the real bottom.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            public void run() {
                svMsg.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    private class TalkTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A press starts a recording; a release stops it and uploads the result.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                btnTalk.setText(R.string.up_finish);
                llTalking.setVisibility(View.VISIBLE);
                startRecording();
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                btnTalk.setText(R.string.down_talk);
                llTalking.setVisibility(View.GONE);
                stopRecording();
                saveAudioAndAppendTo();
            }
            // Returning false leaves the event unconsumed, so the button's own press handling
            // still runs.
            return false;
        }
    }

    private class MsgBroadCastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast carries the message row as a ContentValues extra with id, fuser, ltsj
            // and audiosec.
            ContentValues msg = intent.getParcelableExtra("msg");
            // Only messages from the current peer are shown, and they are then marked with flag 1
            // like the loaded history.
            if (idcardOther.equals(msg.getAsString("fuser"))) {
                appendMsgOther(msg.getAsLong("id"), new Date(msg.getAsLong("ltsj")), msg.getAsInteger("audiosec"));
                updateFlag();
            }
        }
    }

}
