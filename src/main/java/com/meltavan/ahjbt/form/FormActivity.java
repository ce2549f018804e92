/*
 * Base screen for forms built from views that implement IField. It walks the whole window's view
 * tree to validate, fill and collect those fields, and merges each field's key-value map into one
 * result. Photo picking goes out to PhotoActivity with the target view id and comes back through
 * onActivityResult to the matching ImageField or ImageView. Location is fetched once through the
 * AMap client after a runtime permission check, and the district name lands in the district field.
 * A save menu appears only when getSaveUrlKey returns a non-empty key, and its item calls submit
 * with that key.
 */
package com.meltavan.ahjbt.form;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.meltavan.ahjbt.MyApplication;
import com.meltavan.ahjbt.R;
import com.meltavan.ahjbt.base.BaseActivity;
import com.meltavan.ahjbt.cmp.dialog.photo.PhotoActivity;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FormActivity extends BaseActivity {
    /**
     * Extra key that carries the target view id to PhotoActivity. processPhotoResult reads the
     * same key from the returned extras.
     */
    protected static final String NAME_EXTRA_PHOTO = "photoCode";
    protected static final int REQUEST_CODE_PHOTO = 10;


    /**
     * Filled asynchronously by the location callback. It stays null until a fix with error code 0
     * arrives.
     */
    protected String district;


    /**
     * With the default null key no menu is inflated and the parent's result is returned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if(getSaveUrlKey() != null && !"".equals(getSaveUrlKey())) {
            getMenuInflater().inflate(R.menu.save_single, menu);
            return true;
        }


        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Every item is reported as handled by returning true, including items other than save.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.action_save: {
                submit(getSaveUrlKey());
            }
            break;
        }

        return true;
    }


    /**
     * Only the photo request code is handled here. Other results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_PHOTO:
                processPhotoResult(resultCode, data);
                break;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 999 matches the request made in checkAndGetLocation. fineIndex becomes the index of the
        // fine-location entry, and the coarse entry sits at fineIndex ^ 1. A cancelled request
        // (empty arrays) is left alone.
        if (999 == requestCode && permissions.length > 0) {
            int fineIndex = 0;
            if (permissions[fineIndex].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                fineIndex = 1;
            }
            int coarseResultTag = grantResults[fineIndex ^ 1];
            int fineResultTag = grantResults[fineIndex];
            getLocation(fineResultTag == PackageManager.PERMISSION_GRANTED, coarseResultTag == PackageManager.PERMISSION_GRANTED);

        }
    }


    /**
     * photoCode is the id of the view that will receive the picked image.
     */
    protected void selectPhoto(int photoCode) {
        Intent intent = new Intent(this, PhotoActivity.class);
        intent.putExtra(NAME_EXTRA_PHOTO, photoCode);
        super.startActivityForResult(intent, REQUEST_CODE_PHOTO);
    }


    /**
     * An ImageField takes the file as its own image file, while a plain ImageView only gets a
     * decoded bitmap when the file exists. Ids that are not found, and views of other types, are
     * ignored.
     */
    protected void onPhotoSelected(int photoCode, File imgFile) {
        View v = findViewById(photoCode);
        if(v == null)
        {
            return ;
        }
        if(v instanceof ImageField)
        {
            ((ImageField) v).setImage(imgFile);
        }else if(v instanceof ImageView)
        {
            if(imgFile != null && imgFile.exists())
            {
                ((ImageView) v).setImageBitmap(BitmapFactory.decodeFile(imgFile.getPath()));
            }
        }

    }


    /**
     * Only validation happens here. When any field fails, the error toast is shown and the method
     * returns.
     */
    protected void submit(String urlKey) {
        //验证
        if (!isValid()) {
            Toast.makeText(this, R.string.message_valid_error, Toast.LENGTH_LONG).show();
            return;
        }
    }

    /**
     * The reply is parsed as JSON with success and msg keys, and msg is toasted through the
     * application instance in either case. A parse failure or a missing key is caught and shows
     * nothing.
     */
    protected void onResponse(String resp) {
        try {
            JSONObject json = new JSONObject(resp);
            if (json.getBoolean("success")) {
                Toast.makeText(MyApplication.getInstance(), json.getString("msg"), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(MyApplication.getInstance(), json.getString("msg"), Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e) {

        }
    }

    /**
     * 验证表单
     */
    protected boolean isValid() {
        List<IField> fields = getAllFields(getWindow().getDecorView());
        if (fields.isEmpty()) {
            return true;
        }
        //先验证，这样用户能够一次性得到输入要求的提示
        boolean tag = true;
        // field.isValid() is called before tag is tested, so every field is still validated and
        // marked after an earlier one fails. With fields that pass, fail and pass, all three run
        // and the result is false.
        for (IField field : fields) {
            boolean cur = field.isValid();
            if (cur && tag) {
                continue;
            }
            tag = false;
        }
        return tag;
    }

    /**
     * Every field receives the same map and picks out its own keys.
     */
    protected void setFieldValues(Map<String, Object> fmap) {
        if (fmap == null || fmap.isEmpty()) {
            return;
        }

        List<IField> fields = getAllFields(getWindow().getDecorView());
        if (fields.isEmpty()) {
            return;
        }

        for (IField field : fields) {
            field.setFieldValue(fmap);
        }

    }


    /**
     * 获取填写结果
     */
    protected Map<String, Object> getFieldValues() {

        // Returns null when the window has no fields, and an empty map when fields exist but none
        // reports a value.
        List<IField> fields = getAllFields(getWindow().getDecorView());
        if (fields.isEmpty()) {
            return null;
        }

        Map<String, Object> rst = new HashMap<>();
        for (IField field : fields) {
            Map<String, Object> kvs = field.getFieldValue();
            if (kvs == null || kvs.isEmpty()) {
                continue;
            }

            for (String key : kvs.keySet()) {
                Object newObj = kvs.get(key);
                // A key seen for the first time is stored as it is. On a repeat, File values are
                // merged into a list: two ImageFields named img give a list of both files, and a
                // third file is appended to it. A List arriving after a File gets the old File
                // added to its end. For any other pairing the first stored value is kept.
                if (!rst.containsKey(key)) {
                    rst.put(key, newObj);
                } else {
                    Object oldVal = rst.get(key);
                    if (newObj instanceof File) {
                        if (oldVal instanceof File) {
                            List<File> fs = new ArrayList<File>();
                            fs.add((File) oldVal);
                            fs.add((File) newObj);
                            rst.put(key, fs);
                        } else if (oldVal instanceof List) {
                            ((List) oldVal).add(newObj);
                        }
                    } else if (newObj instanceof List) {
                        //同上
                        if (oldVal instanceof File) {

                            List fs = (List) newObj;
                            fs.add(oldVal);
                            rst.put(key, fs);
                        } else if (oldVal instanceof List) {
                            ((List) oldVal).addAll((List) newObj);
                        }

                    }
                }
            }
        }

        return rst;
    }


    /**
     * 递归获取所有实现IField的控件
     */
    protected List<IField> getAllFields(View view) {
        // The search is depth first, with a parent listed before its descendants. The view passed
        // in is not checked itself, only its children, and an IField that is also a ViewGroup is
        // searched as well.
        List<IField> flds = new ArrayList<>();

        if (!(view instanceof ViewGroup)) {
            return flds;
        }

        ViewGroup g = (ViewGroup) view;
        int size = g.getChildCount();
        for (int i = 0; i < size; i++) {
            View cur = g.getChildAt(i);
            if (cur instanceof IField) {
                flds.add((IField) cur);
            }
            flds.addAll(getAllFields(cur));
        }

        return flds;
    }


    private void processPhotoResult(int resultCode, Intent data) {
        // A cancelled result, or one without extras, leaves the views unchanged.
        if (Activity.RESULT_OK != resultCode || data == null) {
            return;
        }
        Bundle b = data.getExtras();
        if (b == null) {
            return;
        }

        File imgFile = (File) b.getSerializable(PhotoActivity.KEY_FILE);
        onPhotoSelected(b.getInt(NAME_EXTRA_PHOTO), imgFile);

    }


    /**
     * Below Android M, location permissions are granted at install, so both flags stay true. On M
     * and later the system prompt appears only when neither permission is held. The answer comes
     * back through onRequestPermissionsResult with code 999, which calls getLocation itself.
     */
    protected void checkAndGetLocation() {
        boolean finePermissionGranted = true;
        boolean coarsePermissionGranted = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //需要动态获取权限

            finePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            coarsePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            if (!finePermissionGranted && !coarsePermissionGranted) {
                //2个都没权限
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 999);
                return;
            }
        }

        getLocation(finePermissionGranted, coarsePermissionGranted);

    }

    private void getLocation(boolean fineLocationPermission, boolean coarseLocationPermission) {
        AMapLocationClientOption option = new AMapLocationClientOption();
        // The mode follows the permissions held. Both give high accuracy, fine alone uses device
        // sensors, coarse alone uses battery saving, and none shows a toast and stops.
        if (fineLocationPermission && coarseLocationPermission) {
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        } else if (fineLocationPermission) {
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Device_Sensors);
        } else if (coarseLocationPermission) {
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
        } else {
            Toast.makeText(this, "为了能够及时有效处理您的举报，系统需要获取定位权限", Toast.LENGTH_LONG).show();
            return ;
        }
        //只定位一次，不需要持续定位
        option.setOnceLocation(true);
        // Address data is requested so that getDistrict has a value in the result.
        option.setNeedAddress(true);

        // The client uses the application context and is destroyed inside its own callback after
        // the first result, whether that result succeeded or failed.
        final AMapLocationClient client = new AMapLocationClient(getApplicationContext());
        client.setLocationOption(option);
        //初始化定位回调
        client.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                if(aMapLocation != null && aMapLocation.getErrorCode() == 0)
                {
                    district = aMapLocation.getDistrict();//区
                }
                client.onDestroy();
            }
        });

        client.startLocation();
    }

    /**
     * Hook for the save key. The null returned here leaves the save menu out.
     */
    protected String getSaveUrlKey()
    {
        return null;
    }
}
