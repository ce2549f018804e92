/*
 * Personal center screen that shows the stored user and company names, a default avatar that a
 * download may replace, five entries that open detail screens, and an exit button. Each entry
 * click passes a type key to toActivity, which picks the target activity. The avatar is fetched
 * once the host activity exists: downPic starts a thread that calls getPic, which posts the stored
 * ID card and decodes the first picCode of the returned root array. Exit reads the stored
 * identity, sends a logout request on its own thread, clears stored preferences, opens the welcome
 * screen and finishes the host activity.
 */
package com.meltavan.ahjbt.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.activity.DzzActivity;
import com.meltavan.ahjbt.activity.FwdwActivity;
import com.meltavan.ahjbt.activity.GrjlActivity;
import com.meltavan.ahjbt.activity.GrxxActivity;
import com.meltavan.ahjbt.activity.MyjbfkActivity;
import com.meltavan.ahjbt.activity.WelcomeActivity;
import com.meltavan.ahjbt.http.Http;
import com.meltavan.ahjbt.http.OnResponse;
import com.meltavan.ahjbt.util.CommUtil;
import com.meltavan.ahjbt.util.SPUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于显示个人中心信息
 */
public class CenterFragment extends Fragment {

    private TextView tvGrxx;
    private TextView tvDwxx;
    private TextView tvGxjl;
    private TextView tvDzz;
    private TextView tvName;
    private TextView tv_myjb;
    /**
     * Kept as a field because the avatar callback replaces its image after onCreateView has
     * returned.
     */
    private ImageView ivAvatar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_center, container, false);
        tvGrxx = (TextView) v.findViewById(R.id.tv_grxx);
        tvDwxx = (TextView)v.findViewById(R.id.tv_fwdwxx);
        tvGxjl = (TextView)v.findViewById(R.id.tv_gxjl);
        tvDzz = (TextView)v.findViewById(R.id.tv_dzbayz);
        tvName = (TextView)v.findViewById(R.id.tv_center_xm);
        tv_myjb = (TextView)v.findViewById(R.id.tv_myjb);
        TextView tvDwmc = (TextView)v.findViewById(R.id.tv_center_dwmc);
        Button btnExit = (Button)v.findViewById(R.id.btn_exit);
        ivAvatar = (ImageView)v.findViewById(R.id.imageGrtx);

        // Each entry passes a fixed key that must match a branch in toActivity, or no target class
        // is set.
        tvGrxx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toActivity("grxx");
            }
        });

        tvDwxx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toActivity("dwxx");
            }
        });

        tvGxjl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toActivity("jlxx");
            }
        });

        tvDzz.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toActivity("dzz");
            }
        });

        tv_myjb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toActivity("myjb");
            }
        });

        // Missing preference values fall back to empty strings, so the labels show blank text.
        String userName = SPUtil.get(getContext(),"user.name","");
        String corpName = SPUtil.get(getContext(),"corp.name","");
        //设置显示
        tvName.setText(userName);
        tvDwmc.setText(corpName);

        btnExit.setVisibility(View.VISIBLE);
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toWelcome();
            }
        });

        // The bundled default avatar is shown at once and stays if the download fails or returns
        // no picture.
        Drawable avatarlocal = super.getContext().getResources().getDrawable(R.drawable.grxx);
        ivAvatar.setImageDrawable(avatarlocal);

        return v;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Started after the host activity exists, since getPic passes getActivity() to Http.post.
        downPic();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     *  退出系统
     */
    private void toWelcome(){
        // Values are read before SPUtil.clear runs further down, so the logout request still
        // carries the ID card and name.
        Map<String, Object> params = new HashMap<>();
        Context mContext = super.getContext();
        params.put("loginType","1");
        params.put("useraccount", SPUtil.get(mContext,"user.idcard",""));
        params.put("username", SPUtil.get(mContext,"user.name",""));

        //创建子线程访问网络，并结束
        new Thread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    //请求地址
                    String url = "http://203.0.113.10:6060/AHPLSuper/orgsec/logoutMobile.action";
                    Http.post(url, params);
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        //跳转到登录界面
        Intent intent = new Intent();
        intent.setClass(super.getContext(), WelcomeActivity.class);
        //清除SP所有数据
        SPUtil.clear(super.getContext());
        super.startActivity(intent);
        //销毁当前Activity
        super.getActivity().finish();
    }

    /**
     * 根据不同的值，来跳转不同的页面
     * @param type 页面类别
     */
    private void toActivity(String type){

        Intent intent = new Intent();
        //根据类别，分别跳转相应的功能模块
        System.out.println("type:"+type);

        // A type with no matching branch leaves the intent without a target class.
        if (type.equals("grxx")) {
            intent.setClass(getContext(), GrxxActivity.class);
        }else if(type.equals("dwxx")){
            intent.setClass(getContext(), FwdwActivity.class);
        }else if(type.equals("jlxx")){
            intent.setClass(getContext(), GrjlActivity.class);
        }else if(type.equals("dzz")){
            intent.setClass(getContext(), DzzActivity.class);
        }else if(type.equals("myjb")){
            intent.setClass(getContext(), MyjbfkActivity.class);
        }

        startActivity(intent);

    }

    /**
     *
     * 用于获取个人的头像
     * 头像地址：${SERVLETHOST}/app/getPic.action
     *
     */
    private void downPic(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                getPic();
            }
        }).start();
    }

    /**
     * 下载头像并显示
      */
    private void getPic(){
        String picName = SPUtil.get(super.getContext(),"user.idcard","")+".jpg";


        Map<String, Object> params = new HashMap<>();
        // Sends the stored ID card under the key idcard, or an empty string when none is stored.
        params.put("idcard", SPUtil.get(getContext(), "user.idcard",""));

        //请求地址
        String url = "http://203.0.113.10:6060/AHPLSuper/app/getPic.action";
        Http.post(url, params, new OnResponse() {
            @Override
            public void onResponse(String result) {
                //返回体不为空的时候
                if (result != null && !"".equals(result)){

                    try {

                        JSONObject json = new JSONObject(result);
                        if (json.has("root")) {

                            // Only the first element of root is used. An empty array or a missing
                            // picCode throws JSONException, which is caught below and leaves the
                            // default avatar.
                            JSONArray jsonArray = json.getJSONArray("root");
                            JSONObject subJson = jsonArray.getJSONObject(0);
                            //获取头像编码
                            String pic = subJson.getString("picCode");
                            //头像编码不为空
                            if (pic != null && !"".equals(pic)){
                                Bitmap bitmap = CommUtil.convert2Bitmap(pic);

                                //显示到ImageView
                                BitmapDrawable bm = new BitmapDrawable(bitmap);
                                ivAvatar.setImageDrawable(bm);
                            }else{
                                CenterFragment.super.getContext().getResources().getDrawable(R.drawable.grxx);
                            }


                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }



                }
            }

            @Override
            public void onFailure(IOException e) {

            }
        },super.getActivity());

    }



}
