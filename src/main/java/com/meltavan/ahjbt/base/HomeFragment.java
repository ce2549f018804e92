/*
 * Home screen with three menu grids, each filled from a fixed list of Action entries that hold a
 * label, an icon resource and a fully qualified activity class name. Two grids use MainAdapter and
 * size their height as three cells per row. The third uses MainAdapterH and sizes as two cells per
 * row. Each grid's height is fixed to the sum of its row heights right after its adapter is
 * attached. All three share one click handler, which starts the chosen activity by class name and
 * resets a positive badge count to zero.
 */
package com.meltavan.ahjbt.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.meltavan.ahjbt.Action;
import com.meltavan.ahjbt.MyApplication;
import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.adapter.MainAdapter;
import com.meltavan.ahjbt.adapter.MainAdapterH;
import com.meltavan.ahjbt.util.SPUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * [功能]首页Fragment
 * <br>
 *
 */
public class HomeFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Root view kept from onCreateView so initMenus can look the grids up.
     */
    private View view;
    private GridView mGridview_jhyj;
    private GridView mGridview_ewt;
    private GridView mGridview_ba;



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, container, false);
        initMenus();

        return view;
    }

    private void initMenus() {
        mGridview_jhyj = (GridView) view.findViewById(R.id.gv_jhyj);
        // The adapter must be attached before setGridViewLayout, which returns early when
        // getAdapter() is null.
        mGridview_jhyj.setAdapter(new MainAdapter(getContext(), prepareActions_jhyj()));
        mGridview_jhyj.setOnItemClickListener(this);
        setGridViewLayout(mGridview_jhyj);

        mGridview_ewt = (GridView) view.findViewById(R.id.gv_ewt);
        mGridview_ewt.setAdapter(new MainAdapter(getContext(), prepareActions_ewt()));
        mGridview_ewt.setOnItemClickListener(this);
        setGridViewLayout(mGridview_ewt);

        mGridview_ba = (GridView) view.findViewById(R.id.gv_ba);
        mGridview_ba.setAdapter(new MainAdapterH(getContext(), prepareActions_ba()));
        mGridview_ba.setOnItemClickListener(this);
        setBaGridViewLayout(mGridview_ba);
    }

    /**
     * Measures only the first cell of each two-cell row, assuming cells in a row share one height.
     * For example, six cells of 100 pixels give rows at i = 0, 2 and 4, so 3 × 102 + 2 = 308.
     */
    private void setBaGridViewLayout(GridView garidView) {

        ListAdapter listAdapter = garidView.getAdapter();
        if(listAdapter == null) {
            return;
        }
        int totalHeight = 0;

        // 每行2个，按行累加高度
        for (int i = 0; i < listAdapter.getCount(); i += 2) {

            // A fresh cell is built for each row with no recycled view, purely for measuring.
            View listItem = listAdapter.getView(i, null, garidView);
            //不设置的话，高度为0
            listItem.measure(0, 0);
            // measure(0, 0) passes an UNSPECIFIED spec of size zero, so the cell reports its
            // natural height. Each row then adds 2 pixels.
            totalHeight += listItem.getMeasuredHeight()+2;
        }

        //加列之间的间隔*个数，不加间隔会错位
        totalHeight=totalHeight+2;

        // The cast assumes the grid's parent supplies margin-capable layout params; otherwise it
        // throws ClassCastException.
        ViewGroup.LayoutParams params = garidView.getLayoutParams();
        params.height = totalHeight;
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
        mlp.setMargins(1,1,1,1);
        garidView.setLayoutParams(params);


    }

    /**
     * Works like setBaGridViewLayout but with three cells per row. Six cells of 100 pixels give
     * rows at i = 0 and 3, so 2 × 102 + 2 = 206, and a seventh cell adds a third row.
     */
    private void setGridViewLayout(GridView garidView) {

        ListAdapter listAdapter = garidView.getAdapter();
        if(listAdapter == null) {
            return;
        }
        int totalHeight = 0;

        // 每行3个，按行累加高度
        for (int i = 0; i < listAdapter.getCount(); i += 3) {

            View listItem = listAdapter.getView(i, null, garidView);
            //不设置的话，高度为0
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight()+2;
        }

        //加列之间的间隔*个数，不加间隔会错位
        totalHeight=totalHeight+2;

        ViewGroup.LayoutParams params = garidView.getLayoutParams();
        params.height = totalHeight;
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) params;
        mlp.setMargins(1,1,1,1);
        garidView.setLayoutParams(params);


    }

    /**
     * Every entry sets a non-zero icon resource, so MainAdapter binds resources directly and
     * starts no downloads.
     */
    private List<Action> prepareActions_jhyj() {
        List<Action> actions = new ArrayList<Action>();
        Action action = new Action();
        action.setName("警情报告");
        action.setIconRes(R.drawable.jhyj_jdjb);
        action.setActivity("com.meltavan.ahjbt.activity.JdjbActivity");
        actions.add(action);

        action = new Action();
        action.setName("抓获现行");
        action.setIconRes(R.drawable.jhyj_fkjb);
        action.setActivity("com.meltavan.ahjbt.activity.FkjbActivity");
        actions.add(action);

        action = new Action();
        action.setName("其他举报");
        action.setIconRes(R.drawable.jhyj_qtjb);
        action.setActivity("com.meltavan.ahjbt.activity.QtjbActivity");
        actions.add(action);

        action = new Action();
        action.setName("我要追逃");
        action.setIconRes(R.drawable.jhyj_wyzt);
        action.setActivity("com.meltavan.ahjbt.activity.ZtrylbActivity");
        actions.add(action);

        action = new Action();
        action.setName("我要破案");
        action.setIconRes(R.drawable.jhyj_wypa);
        action.setActivity("com.meltavan.ahjbt.activity.AjlbActivity");
        actions.add(action);

        action = new Action();
        action.setName("灾情报告");
        action.setIconRes(R.drawable.shqkbg);
        action.setActivity("com.meltavan.ahjbt.activity.ZqbgActivity");
        actions.add(action);

        return actions;
    }

    private List<Action> prepareActions_ewt() {
        List<Action> actions = new ArrayList<Action>();
        Action doAction = new Action();
        doAction.setName("皖警便民服务e网通");
        doAction.setIconRes(R.drawable.ewt);
        doAction.setActivity("com.meltavan.ahjbt.activity.BsdtActivity");
        actions.add(doAction);

        return actions;
    }

    /**
     * Used with MainAdapterH, whose cells show only the icon and the name.
     */
    private List<Action> prepareActions_ba() {
        List<Action> actions = new ArrayList<Action>();
        Action action = new Action();
        action.setName("我要考试");
        action.setIconRes(R.drawable.kq);
        action.setActivity("com.meltavan.ahjbt.activity.ExamActivity");
        actions.add(action);

        action = new Action();
        action.setName("职业等级报考");
        action.setIconRes(R.drawable.leve);
        action.setActivity("com.meltavan.ahjbt.activity.ZydjbkActivity");

        actions.add(action);

        action = new Action();
        action.setName("保安业务知识");
        action.setIconRes(R.drawable.study);
        action.setActivity("com.meltavan.ahjbt.activity.BaywzsActivity");
        actions.add(action);

        action = new Action();
        action.setName("排行榜");
        action.setIconRes(R.drawable.myzx);
        action.setActivity("com.meltavan.ahjbt.activity.MyzxActivity");
        actions.add(action);

        action = new Action();
        action.setName("通知通报");
        action.setIconRes(R.drawable.tztb);
        action.setActivity("com.meltavan.ahjbt.activity.NoticeActivity");
        actions.add(action);

        action = new Action();
        action.setName("我的任务");
        action.setIconRes(R.drawable.rwxf);
        action.setActivity("com.meltavan.ahjbt.activity.MyTaskActivity");
        actions.add(action);

        return actions;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The cast to MainAdapter covers all three grids, since MainAdapterH extends it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View convertView, int position, long id) {
        MainAdapter adapter = (MainAdapter) parent.getAdapter();
        Action action = adapter.getItem(position);
        // An entry without an activity name shows a toast and starts nothing.
        if(action.getActivity() == null) {
            String notice = "【" + action.getName() + "】模块正在开发，敬请期待！";
            Toast.makeText(getContext(), notice, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent();
        // The class is resolved by name only when the intent is started, so a misspelled name in
        // the prepare methods fails on click.
        intent.setClassName(getContext(), action.getActivity());
        // For an entry with this exact name, the intent also carries a URL built from the stored
        // ID card, a title and an intercept flag.
        if (action.getName().equals("江淮义警")) {
            String url = "http://portal.example/wx/tp/auth.json?userId=_ahbajgxxxt_" + SPUtil.get(MyApplication.getInstance(), "user.idcard", "") + "&code=11";
            intent.putExtra("url", url);
            intent.putExtra("title", "江淮义警");
            intent.putExtra("intercept", true);
        }
        super.startActivity(intent);

        // Runs only for a positive count. position minus the first visible position maps the
        // adapter position to the on-screen child; for a scrolled-out cell getChildAt returns null
        // and only the model is updated.
        if(action.getNumber() > 0) {
            adapter.saveAndRefreshIf(parent.getChildAt(position - parent.getFirstVisiblePosition()),
                    position, 0);
            showNew(position, 0);
        }
    }



    /**
     * Sets the count at the given position on the jhyj grid, using the same visible-child mapping
     * as onItemClick.
     */
    private void showNew(int position, int count) {
        MainAdapter adapter = (MainAdapter) mGridview_jhyj.getAdapter();
        adapter.saveAndRefreshIf(mGridview_jhyj
                        .getChildAt(position - mGridview_jhyj.getFirstVisiblePosition()),
                position, count);

    }
}
