/*
 * Main screen for guard users. Three tab buttons switch between three fragments, and a handler on
 * the main thread runs a polling loop. The loop starts right after the first tab is shown and
 * fetches the user's chat messages every ten seconds. It stores each message in the local T_MSG
 * table and announces it in two broadcasts, and onDestroy stops it. Tab switching hides fragments
 * instead of removing them, so each tab keeps its state across switches.
 */
package com.meltavan.ahjbt.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Base64;
import android.view.View;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.base.BaseActivity;
import com.meltavan.ahjbt.base.CenterFragment;
import com.meltavan.ahjbt.base.HomeFragment;
import com.meltavan.ahjbt.base.TalkFragment;
import com.meltavan.ahjbt.http.AbastractOnResponse;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.util.DBHelper;
import com.meltavan.ahjbt.util.DateUtil;
import com.meltavan.ahjbt.util.SPUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * 保安用户主页面：首页、对讲、个人中心三个标签；页面存在期间定时接收发给本人的语音消息
 */
public class MainActivity extends BaseActivity {
    /**
     * Delay between polls in milliseconds: 10000 ms = 10 s. It is counted from when the previous
     * run sent its request, not from when the answer arrived.
     */
    private static final long MSG_INTERVAL = 10000;
    private Fragment[] tabs;
    /**
     * Index of the visible tab; -1 until the first showTab call, so that call hides nothing.
     */
    private int current = -1;
    private final Handler handler = new Handler();
    private final Runnable msgTask = new Runnable() {
        @Override
        public void run() {
            receiveMsg();
            // The task posts itself again, so one post keeps the loop running until
            // removeCallbacks. Each run sends a new request whether or not the previous one has
            // answered.
            handler.postDelayed(this, MSG_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabs = new Fragment[]{new HomeFragment(), new TalkFragment(), new CenterFragment()};
        int[] buttons = {R.id.tab_home, R.id.tab_talk, R.id.tab_center};
        for (int i = 0; i < buttons.length; i++) {
            final int index = i;
            findViewById(buttons[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(index);
                }
            });
        }
        showTab(0);
        // Queues the first poll to run at once on the next pass of the main loop.
        handler.post(msgTask);
    }

    @Override
    protected void onDestroy() {
        // Removing the task ends the self-posting loop; without this the handler would keep
        // polling after the screen is destroyed.
        handler.removeCallbacks(msgTask);
        super.onDestroy();
    }

    /**
     * 取回发给本人的新语音消息，存入 T_MSG 并广播给对讲页面
     */
    private void receiveMsg() {
        Map<String, Object> params = new HashMap<>();
        params.put("idcard", SPUtil.get(this, "user.idcard", ""));
        Http.post("http://203.0.113.10:6060/AHPLSuper/app/listAppChat.action", params, new AbastractOnResponse() {
            @Override
            public void onResponse(String body) {
                try {
                    // A JSONException on any element stops the rest of the batch; messages before
                    // it are already stored and broadcast.
                    JSONArray root = new JSONObject(body).getJSONArray("root");
                    // One helper serves the whole batch in this answer.
                    DBHelper helper = new DBHelper(MainActivity.this);
                    for (int i = 0; i < root.length(); i++) {
                        JSONObject chat = root.getJSONObject(i);
                        ContentValues cv = new ContentValues();
                        cv.put("fuser", chat.getString("fromidcard"));
                        cv.put("tuser", chat.getString("toidcard"));
                        // The audio arrives Base64-encoded and is stored as raw bytes.
                        cv.put("audio", Base64.decode(chat.getString("audio"), Base64.DEFAULT));
                        cv.put("audiosec", chat.getInt("audiosec"));
                        // The chat time is parsed with the pattern yyyy-MM-dd HH:mm:ss and stored
                        // as epoch milliseconds.
                        cv.put("ltsj", DateUtil.from(chat.getString("ltsj"), "yyyy-MM-dd HH:mm:ss").getTime());
                        // Each new message is stored with flag 0.
                        cv.put("flag", 0);
                        // The row id from the insert goes into the broadcast, which carries only
                        // id, sender, time and length, not the audio bytes.
                        long id = helper.add(DBHelper.T_MSG, cv);

                        ContentValues msg = new ContentValues();
                        msg.put("id", id);
                        msg.put("fuser", cv.getAsString("fuser"));
                        msg.put("ltsj", cv.getAsLong("ltsj"));
                        msg.put("audiosec", cv.getAsInteger("audiosec"));
                        // The same summary goes out under two actions, once per message.
                        sendBroadcast(new Intent("com.meltavan.ahjbt.msg").putExtra("msg", msg));
                        sendBroadcast(new Intent("com.meltavan.ahjbt.msg.all").putExtra("msg", msg));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, this);
    }

    /**
     * 切换标签，已添加的Fragment只隐藏不销毁
     */
    private void showTab(int index) {
        // Tapping the tab that is already visible does nothing.
        if (index == current) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (current >= 0) {
            ft.hide(tabs[current]);
        }
        // The first visit adds the fragment into fl_main; later visits only show it, so each
        // fragment is created once.
        if (tabs[index].isAdded()) {
            ft.show(tabs[index]);
        } else {
            ft.add(R.id.fl_main, tabs[index]);
        }
        // Committed synchronously, so isAdded is already true for this fragment on the next call.
        ft.commitNow();
        current = index;
    }
}
