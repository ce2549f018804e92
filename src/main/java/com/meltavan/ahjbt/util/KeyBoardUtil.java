/*
 * Shows or hides the soft keyboard for an EditText through the InputMethodManager taken from the
 * given context.
 */
package com.meltavan.ahjbt.util;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * 键盘工具类
 *
 */
public final class KeyBoardUtil {

    /**
     * 打开键盘
     *
     * @param edit 绑定的EditText
     */
    public static void openKeybord(EditText edit, Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Asks to show the keyboard for edit, then also calls toggleSoftInput with SHOW_FORCED.
        imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);// 显示软件盘
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,
                InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * 关闭键盘
     *
     * @param edit 绑定的EditText
     */
    public static void closeKeybord(EditText edit, Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses edit's window token with no flags, so it acts only on the window that edit is
        // attached to.
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    /**
     * 禁止实例化类
     */
    private KeyBoardUtil() {
    }

}
