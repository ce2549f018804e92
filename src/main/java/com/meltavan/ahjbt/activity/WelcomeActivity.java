/*
 * Splash screen that, a second after it is created, routes the user by the login type saved in
 * SPUtil. Saved identity-card credentials ("1") or a saved username and password ("2") are
 * replayed against the same login endpoint, and anything else goes straight to LoginActivity. A
 * successful replay stores the result in SPUtil and opens MainActivity or MainGAActivity, while
 * every failure path ends on LoginActivity. Each to* helper starts its target and finishes this
 * activity, so one navigation ends the splash. A user-type chooser dialog with a double-press-Back
 * exit is also built here.
 */
package com.meltavan.ahjbt.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.http.AbastractOnResponse;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.http.OnResponse;
import com.meltavan.ahjbt.util.SPUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {
	/**
	 * Index of the item picked in the chooser dialog; it starts at 0 to match the item pre-checked
	 * there, so confirming without tapping the list still works.
	 */
	int usertype = 0;
	private boolean isExit = false;// 标识是否已经点过返回键了

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_welcome);
	}

	@Override
	protected void onPostCreate(@Nullable Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The Handler is bound to the main looper, so loginOrReg runs on the UI thread about 1000
		// ms after creation while the welcome layout stays visible.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loginOrReg();
			}
		}, 1000);
	}

	private void showUsertypeChoiceDialog() {
		final String[] types = { "公安用户", "保安用户" };
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setTitle("您是？");
		// Picking an item only records its index; nothing navigates until the positive button is
		// pressed.
		ad.setSingleChoiceItems(types, 0, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				usertype = arg1;
			}
		});
		ad.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// Index 0 goes through toGALogin and index 1 through toLogin; both start
				// LoginActivity.
				if (usertype == 0) {
					toGALogin();
				} else if (usertype == 1) {
					toLogin();
				}
			}
		});
		ad.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the key-down of Back counts, so the matching key-up is not taken as a
				// second press; returning true consumes it so the dialog does not close on its
				// own.
				if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
					if (!isExit) {
						isExit = true; // 准备退出
						Toast.makeText(WelcomeActivity.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
						// The Timer task runs on a background thread and clears the flag after
						// 1500 ms, so two presses further apart just show the toast again.
						new Timer().schedule(new TimerTask() {
							@Override
							public void run() {
								isExit = false; // 取消退出
							}
						}, 1500); // 1.5秒内没有再按返回键，则取消退出状态
					} else {
						dialog.dismiss();
						WelcomeActivity.super.finish();
					}
					return true;
				} else {
					return false;
				}
			}
		});
		ad.show();
	}

	private void loginOrReg() {
		// A missing key reads as "", which falls to the last branch and opens the login screen.
		String login_type = SPUtil.get(this, "login.type", "");
		if ("1".equals(login_type)) {
			String idcard = SPUtil.get(this, "user.idcard", "");
			String name = SPUtil.get(this, "user.name", "");
			// Both values must be non-empty to replay the login; a stored idcard with an empty
			// name still goes to LoginActivity.
			if (idcard != null && !"".equals(idcard) && name != null && !"".equals(name)) {
				doLogin(idcard, name);
			} else {
				toLogin();
			}
		} else if ("2".equals(login_type)) {
			String ga_username = SPUtil.get(this, "gauser.username", "");
			String ga_password = SPUtil.get(this, "gauser.password", "");
			if (ga_username != null && !"".equals(ga_username) && ga_password != null && !"".equals(ga_password)) {
				doGALogin(ga_username, ga_password);
			} else {
				toGALogin();
			}
		} else {
			toLogin();
		}
	}

	private void doLogin(String idcard, String name) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("loginType", "1");
		params.put("useraccount", idcard);
		params.put("username", name);
		String api = "http://203.0.113.10:6060/AHPLSuper/orgsec/loginMobile.action";
		// success true saves the profile and opens MainActivity; success false, an empty body,
		// unparseable JSON or an IOException all end in toLogin.
		Http.post(api, params, new OnResponse() {
			@Override
			public void onResponse(String responseStr) {
				if (responseStr != null && !"".equals(responseStr)) {
					try {
						JSONObject jsonObject = new JSONObject(responseStr);
						boolean state = jsonObject.getBoolean("success");
						if (state) {
							Map<String, Object> map = new HashMap<String, Object>();
							// Each profile value is copied only when the response has its key, so
							// a response without corpid, for example, puts no corp.id entry in
							// this call.
							if(jsonObject.has("secperid")) map.put("user.id", jsonObject.getLong("secperid"));
							if(jsonObject.has("certcode")) map.put("user.bayzh", jsonObject.getString("certcode"));
							if(jsonObject.has("corpid")) map.put("corp.id", jsonObject.getLong("corpid"));
							if(jsonObject.has("corptype")) map.put("corp.type", jsonObject.getString("corptype"));
							if(jsonObject.has("corpname")) map.put("corp.name", jsonObject.getString("corpname"));
							if(jsonObject.has("pic")) map.put("user.photo", jsonObject.getString("pic"));
							// Storing login.type "1" is what sends the next launch down the
							// identity-card branch of loginOrReg.
							map.put("login.type", "1");
							if (map.size() > 0) {
								SPUtil.putAll(WelcomeActivity.this, map);
							}
							toMain();
							// These returns skip the fallback toLogin below, which runs only for
							// an empty body or a JSON error.
							return;
						} else {
							toLogin();
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				toLogin();
			}

			@Override
			public void onFailure(IOException e) {
				toLogin();
			}
		}, WelcomeActivity.this);
	}

	private void doGALogin(String username, String password) {

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("loginType", "2");
		params.put("user.username", username);
		params.put("user.password", password);
		String api = "http://203.0.113.10:6060/AHPLSuper/orgsec/loginMobile.action";
		// A rejected login (success false) goes to toLogin, while an empty body, bad JSON or a
		// network failure go to toGALogin.
		Http.post(api, params, new AbastractOnResponse() {
			@Override
			public void onResponse(String responseStr) {
				if (responseStr != null && !"".equals(responseStr)) {
					try {
						JSONObject jsonObject = new JSONObject(responseStr);
						boolean state = jsonObject.getBoolean("success");
						if (state) {
							Map<String, Object> map = new HashMap<String, Object>();
							// The credentials are stored only after the server accepts them, so
							// the next launch replays a pair that last succeeded.
							map.put("gauser.username", username);
							map.put("gauser.password", password);
							map.put("login.type", "2");
							SPUtil.putAll(WelcomeActivity.this, map);
							toGAMain();
						} else {
							toLogin();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						toGALogin();
					}
				} else {
					toGALogin();
				}

			}

			@Override
			public void onFailure(IOException e) {
				toGALogin();
			}
		}, WelcomeActivity.this);
	}

	private void toLogin() {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack, so Back on the next screen does not
		// return here.
		finish();
	}

	private void toGALogin() {
		Intent intent = new Intent();
		intent.setClass(this, LoginActivity.class);
		startActivity(intent);
		finish();
	}

	private void toMain() {
		Intent intent = new Intent();
		intent.setClass(this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private void toGAMain() {
		Intent intent = new Intent();
		intent.setClass(this, MainGAActivity.class);
		startActivity(intent);
		finish();
	}
}
