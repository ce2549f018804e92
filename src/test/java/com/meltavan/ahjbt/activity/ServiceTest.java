/*
 * Robolectric tests that drive the guard's service screens: exam registration, notices and tasks.
 * Each test signs a guard in, starts or follows activities, and waits with waitFor until
 * asynchronous loads reach the views. It then checks both the screen text and the rows the shared
 * fake backend has stored. Screens launched for a result are built by hand from the recorded
 * intent, and their result is fed back to the caller. The private helpers at the end find a grid
 * menu by name, build list rows from adapters, read TextView text and fill in the feedback dialog.
 */
package com.meltavan.ahjbt.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.meltavan.ahjbt.Action;
import com.meltavan.ahjbt.AppTest;
import com.meltavan.ahjbt.MyApplication;
import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.adapter.MainAdapter;
import com.meltavan.ahjbt.util.SPUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ServiceTest extends AppTest {

    @Test
    public void examRegistrationIsStoredAndShown() {
        signInGuard();
        MainActivity main = start(MainActivity.class);
        tapMenu(main, "职业等级报考");
        ZydjbkActivity none = next(main, ZydjbkActivity.class);
        // Before anything is registered, the info screen must show the not-yet-registered message,
        // which proves it reads an empty backend.
        waitFor(() -> "您还没有报名".equals(text(none, R.id.tv_info)));

        tapMenu(main, "我要考试");
        ExamActivity exam = next(main, ExamActivity.class);
        // Tapping the station field starts OrgActivity for a result. Robolectric only records that
        // intent, so the picker is built from it by hand and its result is handed back below.
        exam.findViewById(R.id.edt_orgname).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(exam).getNextStartedActivityForResult();
        OrgActivity org = Robolectric.buildActivity(OrgActivity.class, pick.intent).setup().get();
        ((EditText) org.findViewById(R.id.edt_orgname)).setText("瑶海");
        org.findViewById(R.id.tv_search).performClick();
        ListView orgs = (ListView) org.findViewById(R.id.lv_result);
        // A partial name has to narrow the search to exactly one station; otherwise item 0 below
        // could pick the wrong one.
        waitFor(() -> count(orgs) == 1);
        item(orgs, 0).performClick();
        // Picking a row must finish the picker with a result; that result is then delivered back
        // to the exam screen.
        assertTrue(org.isFinishing());
        shadowOf(exam).receiveResult(pick.intent, shadowOf(org).getResultCode(), shadowOf(org).getResultIntent());
        assertEquals("合肥市瑶海区明光路派出所", text(exam, R.id.edt_orgname));
        assertFalse(exam.isFinishing());

        exam.findViewById(R.id.btn_bmks).performClick();
        waitFor(exam::isFinishing);
        // The stored row carries the picked station's code and the birth date, so a wrong pick
        // shows up here, not only on screen.
        Map<String, String> stored = backend.rows("secper").get(0);
        assertEquals("340102510000", stored.get("accorgcode"));
        assertEquals("1990-01-01", stored.get("birth"));
        ZydjbkActivity info = next(exam, ZydjbkActivity.class);
        waitFor(() -> text(info, R.id.tv_info).contains("报考单位：合肥市瑶海区明光路派出所"));
        assertTrue(text(info, R.id.tv_info).startsWith("姓名：王保安\n身份证号：" + GUARD_IDCARD + "\n性别：男\n出生日期：1990-01-01"));

        // A second attempt after registering must finish at once and open the info screen without
        // writing again, so the backend still holds one row.
        tapMenu(main, "我要考试");
        ExamActivity again = next(main, ExamActivity.class);
        waitFor(again::isFinishing);
        next(again, ZydjbkActivity.class);
        assertEquals(1, backend.rows("secper").size());
    }

    @Test
    public void examKeepsTheRegisteredStationWhenNoneIsPicked() {
        signInGuard();
        // Seeding the stored station name and code shows that submitting without picking a station
        // falls back to these values.
        SPUtil.putAll(MyApplication.getInstance(), Map.of("org.name", "合肥市蜀山区三里庵派出所", "org.code", "340104520000"));
        ExamActivity exam = start(ExamActivity.class);
        exam.findViewById(R.id.btn_bmks).performClick();
        waitFor(exam::isFinishing);
        assertEquals("340104520000", backend.rows("secper").get(0).get("accorgcode"));
    }

    @Test
    public void noticeListOpensItsContent() {
        signInGuard();
        MainActivity main = start(MainActivity.class);
        tapMenu(main, "通知通报");
        NoticeActivity notices = next(main, NoticeActivity.class);
        ListView list = (ListView) notices.findViewById(R.id.lv_result_notice);
        // The list has two rows when both seeded notices have loaded.
        waitFor(() -> count(list) == 2);
        View first = item(list, 0);
        assertEquals("关于开展春季安全大检查的通知", text(first, R.id.tv_task_bt));
        assertEquals("2024-03-05", text(first, R.id.tv_task_sj));

        item(list, 1).performClick();
        NoticeInfoActivity info = next(notices, NoticeInfoActivity.class);
        waitFor(() -> "保安员资格考试报名通知".equals(text(info, R.id.tvbt1)));
        assertEquals("2024-03-10", text(info, R.id.tvxfsj));
        assertEquals("本年度第一次保安员资格考试报名已开始。", text(info, R.id.tvxnr1));

        // The row is removed only from the backend, so the list still shows it. Opening it then
        // loads nothing, and waitForCalls lets that empty answer land before the title is checked.
        backend.rows("notice").remove(0);
        item(list, 0).performClick();
        NoticeInfoActivity removed = next(notices, NoticeInfoActivity.class);
        waitForCalls();
        assertEquals("", text(removed, R.id.tvbt1));
    }

    @Test
    public void taskIsTakenAnsweredAndItsRewardClaimed() {
        signInGuard();
        MainActivity main = start(MainActivity.class);
        tapMenu(main, "我的任务");
        // The list is kept as an ActivityController so that shows() can pause and resume it to
        // make it reload.
        ActivityController<MyTaskActivity> list = Robolectric.buildActivity(MyTaskActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        ListView tasks = (ListView) list.get().findViewById(R.id.lv_result_task);
        waitFor(() -> count(tasks) == 2);
        assertEquals("协助排查可疑车辆", text(item(tasks, 0), R.id.tv_task_bt));

        // Taking the task sets its rwzt to 3, and answering it below moves it to 4.
        step(list, 0, "未领取", "奖励未领取", R.id.btn_lqrw, "任务领取成功");
        assertEquals("3", backend.rows("rwqy").get(0).get("rwzt"));

        TaskInfoActivity answer = open(list, 0, "未反馈", "奖励未领取");
        // While a taken task has no feedback yet, the reward button stays hidden.
        assertEquals(View.GONE, answer.findViewById(R.id.btn_lqjl).getVisibility());
        answer.findViewById(R.id.btn_fkrw).performClick();
        feedback("车辆已离开辖区");
        waitFor(answer::isFinishing);
        Map<String, String> row = backend.rows("rwqy").get(0);
        assertEquals("4", row.get("rwzt"));
        assertEquals("车辆已离开辖区", row.get("feedback.nr"));
        assertEquals(GUARD_IDCARD, row.get("feedback.idcard"));

        // A reward can be claimed only once feedback is in, and claiming sets jlzt to 3.
        step(list, 0, "已反馈", "奖励未领取", R.id.btn_lqjl, "奖励领取成功");
        assertEquals("3", backend.rows("rwqy").get(0).get("jlzt"));
        shows(list, 0, "已反馈", "奖励已领取");

        // The claimed reward must appear in the personal reward list that the centre tab opens.
        main.findViewById(R.id.tab_center).performClick();
        main.findViewById(R.id.tv_gxjl).performClick();
        GrjlActivity rewards = next(main, GrjlActivity.class);
        ListView claimed = (ListView) rewards.findViewById(R.id.lv_result_grjl);
        waitFor(() -> count(claimed) == 1);
        assertEquals("协助排查可疑车辆", text(item(claimed, 0), R.id.tv_grjl_jlyy));
        assertEquals("通报表扬一次", text(item(claimed, 0), R.id.tv_grjl_jlnr));
    }

    @Test
    public void taskScreensRefuseEmptyFeedbackAndStaleSteps() {
        signInGuard();
        // The seeded tasks are copied aside so the list can first load empty and then be refilled
        // with the same rows.
        List<Map<String, String>> seeded = new ArrayList<>(backend.rows("task"));
        backend.rows("task").clear();
        ActivityController<MyTaskActivity> list = Robolectric.buildActivity(MyTaskActivity.class).setup();
        TextView none = (TextView) list.get().findViewById(R.id.tv_task_none);
        waitFor(() -> "暂无任务".equals(none.getText().toString()));
        backend.rows("task").addAll(seeded);
        // Pause and resume reload the list, which now shows the restored tasks and must hide the
        // empty-list text.
        list.pause().resume();
        ListView tasks = (ListView) list.get().findViewById(R.id.lv_result_task);
        waitFor(() -> count(tasks) == 2);
        assertEquals(View.GONE, none.getVisibility());
        // This detail screen is opened before the task is taken on another screen, so it is stale
        // when its take button is pressed below.
        item(tasks, 1).performClick();
        TaskInfoActivity stale = next(list.get(), TaskInfoActivity.class);
        step(list, 1, "未领取", "无奖励", R.id.btn_lqrw, "任务领取成功");

        stale.findViewById(R.id.btn_lqrw).performClick();
        waitForToast("该任务不能领取");
        assertFalse(stale.isFinishing());

        TaskInfoActivity answer = open(list, 1, "未反馈", "无奖励");
        answer.findViewById(R.id.btn_fkrw).performClick();
        // Empty feedback is refused with a toast. The screen stays open, and the backend keeps
        // rwzt 3 with no feedback stored.
        feedback("");
        waitForToast("请输入反馈内容");
        assertFalse(answer.isFinishing());
        assertEquals("3", backend.rows("rwqy").get(1).get("rwzt"));
        assertNull(backend.rows("rwqy").get(1).get("feedback.nr"));

        // Removing the first rwqy row makes the still-listed task 0 load nothing, so its detail
        // title stays blank.
        backend.rows("rwqy").remove(0);
        item(tasks, 0).performClick();
        TaskInfoActivity withdrawn = next(list.get(), TaskInfoActivity.class);
        waitForCalls();
        assertEquals("", text(withdrawn, R.id.tvbt1));
    }

    /** Opens task i from the list once it shows these states and taps one step's button. */
    private void step(ActivityController<MyTaskActivity> list, int i, String rwzt, String jlzt, int button, String toast) {
        TaskInfoActivity task = open(list, i, rwzt, jlzt);
        task.findViewById(button).performClick();
        waitForToast(toast);
        assertTrue(task.isFinishing());
    }

    /**
     * Waits for the list to show the given states, opens row i and returns the detail screen once
     * its title has loaded, so its buttons reflect the loaded task.
     */
    private TaskInfoActivity open(ActivityController<MyTaskActivity> list, int i, String rwzt, String jlzt) {
        ListView tasks = (ListView) list.get().findViewById(R.id.lv_result_task);
        shows(list, i, rwzt, jlzt);
        item(tasks, i).performClick();
        TaskInfoActivity task = next(list.get(), TaskInfoActivity.class);
        waitFor(() -> !text(task, R.id.tvbt1).isEmpty());
        return task;
    }

    /** Back on the task list, waits until task i shows these states. */
    private static void shows(ActivityController<MyTaskActivity> list, int i, String rwzt, String jlzt) {
        // The pause/resume cycle makes the list reload; without it, states changed on the detail
        // screens would never reach the rows checked below.
        list.pause().resume();
        ListView tasks = (ListView) list.get().findViewById(R.id.lv_result_task);
        waitFor(() -> rwzt.equals(text(item(tasks, i), R.id.tv_task_rwzt)) && jlzt.equals(text(item(tasks, i), R.id.tv_task_jlzt)));
    }

    private static void feedback(String text) {
        // The feedback prompt is taken to be the most recent dialog. Its first EditText gets the
        // text and the positive button submits it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(text);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Finds the grid entry whose action name matches and clicks it with a freshly built item view.
     * It throws AssertionError when no entry has that name.
     */
    private static void tapMenu(MainActivity main, String name) {
        GridView grid = (GridView) main.findViewById(R.id.gv_ba);
        MainAdapter adapter = (MainAdapter) grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Action action = adapter.getItem(i);
            if (name.equals(action.getName())) {
                grid.performItemClick(adapter.getView(i, null, grid), i, i);
                return;
            }
        }
        throw new AssertionError("no menu " + name);
    }

    /**
     * Builds row i straight from the adapter, so it does not depend on the ListView having laid
     * out its children.
     */
    private static View item(ListView list, int i) {
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * The adapter's count includes footer views; for example, 2 task rows plus 1 footer gives 3,
     * and subtracting the footer leaves 2.
     */
    private static int count(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Searches depth-first: it checks v itself, then each child in order. It returns the first
     * view of the type, or null when there is none.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
