/*
 * Plain data holder for one menu entry: display name, icon as a resource id or URL, the activity
 * to open given by name, a count of new messages, and extra parameters for that activity. It has
 * no logic beyond getters and setters.
 */
package com.meltavan.ahjbt;

import java.util.HashMap;

/**
 * 菜单项：名称、图标、要启动的Activity、新消息数及传递给Activity的参数
 */
public class Action {
    private String name;
    private int iconRes;
    private String iconUrl;
    private String activity;
    private int number;
    private int nullPic;
    /**
     * Extra values handed to the activity this entry opens; the setter keeps the given map by
     * reference and does not copy it.
     */
    private HashMap<String, Object> map;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIconRes() {
        return iconRes;
    }

    public void setIconRes(int iconRes) {
        this.iconRes = iconRes;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getNullPic() {
        return nullPic;
    }

    public HashMap<String, Object> getMap() {
        return map;
    }

    public void setMap(HashMap<String, Object> map) {
        this.map = map;
    }
}
