package com.meltavan.ahjbt.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.base.BaseActivity;
import com.meltavan.ahjbt.base.CenterFragment;
import com.meltavan.ahjbt.base.HomeFragment;
import com.meltavan.ahjbt.base.TalkFragment;

/**
 * 保安用户主页面：首页、对讲、个人中心三个标签
 */
public class MainActivity extends BaseActivity {
    private Fragment[] tabs;
    private int current = -1;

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
    }

    /**
     * 切换标签，已添加的Fragment只隐藏不销毁
     */
    private void showTab(int index) {
        if (index == current) {
            return;
        }
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (current >= 0) {
            ft.hide(tabs[current]);
        }
        if (tabs[index].isAdded()) {
            ft.show(tabs[index]);
        } else {
            ft.add(R.id.fl_main, tabs[index]);
        }
        ft.commitNow();
        current = index;
    }
}
