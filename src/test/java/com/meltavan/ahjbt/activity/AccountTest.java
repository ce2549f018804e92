/*
 * Drives the account screens end to end under Robolectric: the welcome screen's routing from saved
 * login state, guard registration and login, police login, logout, and the personal-info,
 * service-unit and certificate pages reached from the centre tab. Each test clicks real views and
 * waits for the asynchronous requests to settle. Pickers that a form starts for a result are
 * answered by building the picker from the captured intent and feeding its result back to the
 * form. The tests then check the rows seen through backend.rows and the preferences read through
 * SPUtil.
 */
package com.meltavan.ahjbt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltavan.ahjbt.AppTest;
import com.meltavan.ahjbt.MyApplication;
import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.base.HomeFragment;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.util.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Map;

public class AccountTest extends AppTest {
    /**
     * Identity number used only for registration; the row it creates is read back at index 2 of
     * appreg.
     */
    private static final String NEW_IDCARD = "340104199505051234";

    @Test
    public void savedGuardLoginOpensMain() {
        // Login state is stored before the welcome screen starts, because welcome reads it to
        // decide which screen comes next.
        signInGuard();
        MainActivity main = next(welcome(), MainActivity.class);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fl_main) instanceof HomeFragment);
        // Routing through welcome leaves the account written by signInGuard in preferences, so
        // user id 1 and the unit name are still there.
        assertEquals(1L, (long) saved("user.id", 0L));
        assertEquals("安徽金盾保安服务有限公司", saved("corp.name", ""));
    }

    @Test
    public void savedPoliceLoginOpensGaMain() {
        signInPolice();
        next(welcome(), MainGAActivity.class);
    }

    @Test
    public void savedLoginMissingItsSecretGoesToLogin() {
        // A login type without its matching credential counts as no login. Type 2 with only
        // gauser.username sends welcome to LoginActivity.
        SPUtil.putAll(MyApplication.getInstance(), Map.of("login.type", "2", "gauser.username", "jc001"));
        next(welcome(), LoginActivity.class);
        // putAll overwrites login.type but leaves gauser.username in place; type 1 with only
        // user.idcard still leads to LoginActivity.
        SPUtil.putAll(MyApplication.getInstance(), Map.of("login.type", "1", "user.idcard", GUARD_IDCARD));
        next(welcome(), LoginActivity.class);
    }

    @Test
    public void registerStoresGuardWithPickedUnitAndStation() {
        // The controller is kept so that pause and resume can later make the login screen reload
        // its fields.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        login.get().findViewById(R.id.tv_reg).performClick();
        RegActivity reg = next(login.get(), RegActivity.class);
        text(reg, R.id.edt_name, "钱保安");
        text(reg, R.id.edt_idcard, NEW_IDCARD);
        text(reg, R.id.edt_phone, "13900000003");
        // Focus alone, not a click, starts the unit picker here; search then expects CorpActivity
        // to be the next activity started for a result.
        reg.findViewById(R.id.edt_corpname).requestFocus();
        search(reg, CorpActivity.class, R.id.edt_corpname, "医院");
        reg.findViewById(R.id.edt_orgname).performClick();
        search(reg, OrgActivity.class, R.id.edt_orgname, "三里庵");
        reg.findViewById(R.id.btn_reg).performClick();
        // Registration posts asynchronously, and the form finishes only after the backend answers.
        waitFor(reg::isFinishing);

        // The map is kept and read again after the second registration, so the backend must update
        // this row in place and not add a new one.
        Map<String, String> stored = backend.rows("appreg").get(2);
        // The unit id, type and name come from the first hit of the unit search, and the last
        // field comes from the first hit of the station search.
        assertEquals("钱保安|" + NEW_IDCARD + "|13900000003|2|103|合肥市第一人民医院|340104520000",
                String.join("|", stored.get("xm"), stored.get("idcard"), stored.get("sjhm"), stored.get("corpid"),
                        stored.get("corptype"), stored.get("corpname"), stored.get("orgcode")));
        // Pause then resume makes LoginActivity refill its identity and name fields from what
        // registration left behind.
        login.pause().resume();
        assertEquals(NEW_IDCARD, ((EditText) login.get().findViewById(R.id.edt_idcard)).getText().toString());
        assertEquals("钱保安", ((EditText) login.get().findViewById(R.id.edt_name)).getText().toString());

        // Only the phone is typed the second time, so the other fields and picks must come back
        // prefilled. The save then replaces the phone in the same row and stores org.code in
        // preferences.
        login.get().findViewById(R.id.tv_reg).performClick();
        RegActivity again = next(login.get(), RegActivity.class);
        text(again, R.id.edt_phone, "13900000004");
        again.findViewById(R.id.btn_reg).performClick();
        waitFor(again::isFinishing);
        assertEquals("13900000004|340104520000", stored.get("sjhm") + "|" + saved("org.code", ""));
    }

    @Test
    public void guardLoginOpensMainAndSavesAccount() {
        // For a guard, edt_idcard carries the identity number and edt_name carries the name.
        LoginActivity login = login(GUARD_IDCARD, GUARD_NAME);
        waitFor(login::isFinishing);
        next(login, MainActivity.class);
        assertEquals(1L, (long) saved("user.id", 0L));
        assertEquals(1L, (long) saved("corp.id", 0L));
        assertEquals("101", saved("corp.type", ""));
        assertEquals("皖34010200123", saved("user.bayzh", ""));
        assertEquals("13800000001", saved("user.phone", ""));
        assertEquals("1", saved("login.type", ""));
    }

    @Test
    public void guardWithoutStationPicksOneThenGetsIn() {
        // An empty station code on the second seeded row makes the login stop and ask for a
        // station instead of opening the main screen.
        backend.rows("appreg").get(1).put("orgcode", "");
        LoginActivity login = login("340104198512122315", "赵保安");
        waitForToast("请选择您的所属派出所");
        // Picks the first station matching the search, then confirms the dialog that offers to
        // save it; the backend row takes the new code.
        search(login, OrgActivity.class, R.id.edt_orgname, "望湖");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("所属派出所修改成功");
        assertEquals("340111530000", backend.rows("appreg").get(1).get("orgcode"));
        // Changing the station does not finish the login, so the login button is pressed again.
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        next(login, MainActivity.class);
    }

    @Test
    public void loginErrorsShowMessages() {
        // A known identity number with the wrong name is refused.
        login(GUARD_IDCARD, "王某");
        waitForToast("身份证号码或姓名错误");
        // A police username with a wrong password goes through the same two fields and gets its
        // own message.
        LoginActivity police = login("jc001", "654321");
        waitForToast("用户名或密码错误");
        // An empty identity number gets the prompt to enter one.
        login("", GUARD_NAME);
        waitForToast("请录入您的身份证号码");
        // LoginGAActivity is a separate police login with its own fields, and it rejects the same
        // bad password.
        LoginGAActivity ga = start(LoginGAActivity.class);
        text(ga, R.id.edt_ga_username, "jc001");
        text(ga, R.id.edt_ga_password, "000000");
        ga.findViewById(R.id.btn_login).performClick();
        waitForToast("用户名或密码错误");
        // None of the four failures writes login.type, and neither screen closes.
        assertEquals("", saved("login.type", ""));
        assertTrue(!police.isFinishing() && !ga.isFinishing());
    }

    @Test
    public void policeLoginOpensGaMain() {
        // The guard login screen also accepts a police username and password in the same fields,
        // and it saves login type 2.
        LoginActivity login = login("jc001", "123456");
        waitFor(login::isFinishing);
        next(login, MainGAActivity.class);
        assertEquals("2", saved("login.type", ""));
        assertEquals("jc001", saved("gauser.username", ""));
    }

    @Test
    public void logoutClearsLoginAndGoesToWelcome() {
        signInGuard();
        MainActivity main = center();
        main.findViewById(R.id.btn_exit).performClick();
        assertTrue(main.isFinishing());
        // Exit clears every preference key, not only the login keys.
        assertTrue(SPUtil.getAll(MyApplication.getInstance()).isEmpty());
        WelcomeActivity welcome = next(main, WelcomeActivity.class);
        // Idling the main looper for one second lets welcome's delayed routing run; with nothing
        // saved, it goes to login.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        next(welcome, LoginActivity.class);
    }

    @Test
    public void personalInfoShowsBackendDataAndSavesEdit() {
        signInGuard();
        MainActivity main = center();
        ImageView avatar = main.findViewById(R.id.imageGrtx);
        // The avatar loads asynchronously; the test waits until it holds a bitmap 16 pixels wide.
        waitFor(() -> ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 16);
        main.findViewById(R.id.tv_grxx).performClick();
        GrxxActivity grxx = next(main, GrxxActivity.class);
        // Loading is complete once the identity number appears; the other fields are compared only
        // after that.
        waitFor(() -> GUARD_IDCARD.equals(shown(grxx, R.id.tv_idcard)));
        assertEquals("安徽金盾保安服务有限公司|皖34010200123|13800000001|合肥市瑶海区明光路派出所|徽州大道加油站",
                String.join("|", shown(grxx, R.id.t_fwdwmc), shown(grxx, R.id.tv_certcode), shown(grxx, R.id.et_lxdh),
                        shown(grxx, R.id.tv_gxdwmc), shown(grxx, R.id.t_fwqy)));
        // Only the phone and the picked place are checked in the backend row. The two other edited
        // fields are checked when the page is reopened.
        text(grxx, R.id.et_lxdh, "13900000009");
        text(grxx, R.id.et_gjbay, "GB001");
        text(grxx, R.id.et_gjbas, "GS002");
        // A guard of unit type 101 gets the FwdxActivity list; item 1 carries id 12.
        pickPlace(grxx, FwdxActivity.class, 1);
        grxx.findViewById(R.id.btn_save).performClick();
        waitForToast("个人信息修改成功");
        Map<String, String> wang = backend.rows("appreg").get(0);
        assertEquals("13900000009|12|银泰中心", wang.get("sjhm") + "|" + wang.get("serareaid") + "|" + wang.get("serareaname"));

        main.findViewById(R.id.tv_grxx).performClick();
        GrxxActivity again = next(main, GrxxActivity.class);
        waitFor(() -> "13900000009".equals(shown(again, R.id.et_lxdh)));
        assertEquals("银泰中心|GB001|GS002", shown(again, R.id.t_fwqy) + "|" + shown(again, R.id.et_gjbay)
                + "|" + shown(again, R.id.et_gjbas));

        // For an identity number with no backend row, the page must still close the dialog it
        // shows.
        SPUtil.put(MyApplication.getInstance(), "user.idcard", NEW_IDCARD);
        start(GrxxActivity.class);
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void guardOfSelfEmployingUnitPicksServiceArea() {
        // The second seeded row is turned into a type-103 unit with id 2 before sign-in, and the
        // saved corp id and type match it.
        Map<String, String> zhao = backend.rows("appreg").get(1);
        zhao.put("corpid", "2");
        zhao.put("corptype", "103");
        signInGuard("340104198512122315", "赵保安", 2L, "103");
        GrxxActivity grxx = start(GrxxActivity.class);
        waitFor(() -> "赵保安".equals(shown(grxx, R.id.et_name)));
        // For this unit type, tapping the place opens FwqyActivity rather than FwdxActivity; item
        // 1 carries id 22.
        pickPlace(grxx, FwqyActivity.class, 1);
        assertEquals("住院部", shown(grxx, R.id.t_fwqy));
        grxx.findViewById(R.id.btn_save).performClick();
        waitForToast("个人信息修改成功");
        assertEquals("22|住院部", zhao.get("serareaid") + "|" + zhao.get("serareaname"));
    }

    @Test
    public void serviceUnitShowsGuardsUnit() {
        signInGuard();
        MainActivity main = center();
        main.findViewById(R.id.tv_fwdwxx).performClick();
        FwdwActivity fwdw = next(main, FwdwActivity.class);
        // The info text loads asynchronously; the test waits for its first line and then compares
        // all five lines, which are joined by line breaks.
        waitFor(() -> shown(fwdw, R.id.tv_info).startsWith("单位名称：安徽金盾保安服务有限公司"));
        assertEquals("单位名称：安徽金盾保安服务有限公司\n单位类型：保安服务公司\n法定代表人：张建国"
                + "\n单位地址：合肥市瑶海区长江东路88号\n联系电话：0551-62001234", shown(fwdw, R.id.tv_info));
    }

    @Test
    public void certificatePageNamesTheGuard() throws Exception {
        signInGuard();
        MainActivity main = center();
        main.findViewById(R.id.tv_dzbayz).performClick();
        DzzActivity dzz = next(main, DzzActivity.class);
        // The page loads a server URL into its WebView. Fetching that URL with Http.get checks
        // that the server page names the signed-in guard and shows the guard's certificate code.
        String url = shadowOf((WebView) dzz.findViewById(R.id.wv_content)).getLastLoadedUrl();
        assertTrue(url, url.endsWith("/AHPLSuper/app/showCert.action?secper.idcard=" + GUARD_IDCARD));
        String page = Http.get(url);
        assertTrue(page, page.contains("<td>王保安</td>") && page.contains("<td>皖34010200123</td>"));
    }

    /**
     * Starts welcome, runs its one-second delay on the main looper and waits for it to finish, so
     * that next can find the screen it opened.
     */
    private WelcomeActivity welcome() {
        WelcomeActivity welcome = start(WelcomeActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(welcome::isFinishing);
        return welcome;
    }

    /**
     * Fills both login fields and presses login without waiting, so each caller waits for whatever
     * outcome it expects.
     */
    private LoginActivity login(String account, String secret) {
        LoginActivity login = start(LoginActivity.class);
        text(login, R.id.edt_idcard, account);
        text(login, R.id.edt_name, secret);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /**
     * The centre tab holds the exit button, the personal-info link, the service-unit link and the
     * certificate link that the tests click.
     */
    private MainActivity center() {
        MainActivity main = start(MainActivity.class);
        main.findViewById(R.id.tab_center).performClick();
        return main;
    }

    /** Answers the picker {@code form} started: searches by name and taps the first result. */
    private void search(Activity form, Class<? extends Activity> type, int field, String name) {
        // Takes the next activity started for a result; the assertion fails if the form opened
        // some other screen.
        IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(type, asked.intent).setup().get();
        text(picker, field, name);
        picker.findViewById(R.id.tv_search).performClick();
        ListView list = picker.findViewById(R.id.lv_result);
        // At least two result rows must load before the first one is tapped.
        waitFor(() -> list.getAdapter().getCount() > 1);
        list.getAdapter().getView(0, null, list).performClick();
        // Hands the result code and intent that the tap set on the picker back to the form, as if
        // the picker had returned.
        shadowOf(form).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Taps GrxxActivity's service place and picks item {@code index} of the list it opens. */
    private void pickPlace(GrxxActivity grxx, Class<? extends FwdxActivity> type, int index) {
        // The place list reacts to an item click on the ListView, unlike the search pickers, where
        // the row view itself is clicked.
        grxx.findViewById(R.id.t_fwqy).performClick();
        IntentForResult asked = shadowOf(grxx).getNextStartedActivityForResult();
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        FwdxActivity picker = Robolectric.buildActivity(type, asked.intent).setup().get();
        ListView list = picker.findViewById(R.id.lv_result);
        // The place list is expected to hold exactly two entries.
        waitFor(() -> list.getAdapter().getCount() == 2);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        shadowOf(grxx).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private static void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    private static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The type of the default picks the typed getter; for example, 0L reads user.id as a Long.
     */
    private static <T> T saved(String key, T otherwise) {
        return SPUtil.get(MyApplication.getInstance(), key, otherwise);
    }
}
