package com.vellavio.sixplusthebook;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.ShapeImageView;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import helper.ApiClient;
import helper.AppPaths;
import helper.AppUtils;
import app.prefs.AppPrefs;

public class PersonConfigFragment extends Fragment implements PhotoFragment.PhotoResultListener,
        PhotoFragment.CaptureListener, CropFragment.ImageSaveListener {

    private int[] checkBoxIds = new int[] {R.id.cbox_edit_follow, R.id.cbox_edit_like_notice,
                                        R.id.cbox_edit_allow_message, R.id.cbox_edit_auto_post_fb,
                                        R.id.cbox_edit_auto_post_twitter};

    private String[] checkBoxKeys = new String[] {"track", "like", "message", "fb", "twitter"};

    private SaveConfigTask saveTask = null;

    private AvatarLoadTask avatarTask = null;

    private IconLoadTask iconTask = null;

    private Map<String, CheckBox> checkBoxes = new HashMap<>();

    private Map<String, String> params = new HashMap<>();

    private boolean recreateFromPhoto = false;

    private boolean cropPending = false;

    private String cropPath = "";

    private ShapeImageView avatarView = null;

    private View focusedView = null;

    private EditText nameEdit = null;
    private EditText cityEdit = null;
    private EditText aboutEdit = null;

    private String iconPath = "";

    public static PersonConfigFragment newInstance() {
        return new PersonConfigFragment();
    }

    // 启动裁剪任务
    private void startCrop(String imagePath) {
        cropPending = false;

        if (imagePath==null || imagePath.isEmpty()) return;

        FragmentManager fragmentManager = Z();
        CropFragment cropFragment = CropFragment.newInstance(imagePath);
        cropFragment.setListener(this);
        fragmentManager.n().
                n(this).
                c(R.id.person_content_container, cropFragment, "crop").
                g(null).
                h();
    }


    private void startAvatarLoad() {
        if (avatarTask == null) {
            avatarTask = new AvatarLoadTask();
            avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    @Override
    public void onPhotoPicked(String resultPath) {
        cropPath = resultPath;
        cropPending = true;
    }

    // Up 或 Back 键的处理
    public void goBack() {
        FragmentManager fragmentManager = Z();
        if (fragmentManager.n0() > 0) {
            fragmentManager.W0();
        } else {
            PersonFragment fragment = PersonInfoFragment.newInstance();
            fragmentManager.n().
                    s(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).
                    q(R.id.person_content_container, fragment, "person_info").
                    h();

            Fragment parent = e0();
            if (parent instanceof PersonHostFragment) {
                fragment.setListener((PersonHostFragment) parent);
            }
        }
    }

    private void hideKeyboard() {
        if (B0() && !C0()) {
            FragmentActivity activity = J();
            AppUtils.hideKeyboard(activity, nameEdit);
            AppUtils.hideKeyboard(activity, cityEdit);
            AppUtils.hideKeyboard(activity, aboutEdit);
        }
    }

    private void onFieldFocusChanged(View v, boolean hasFocus, String key) {
        if (!hasFocus) {
            String newValue = ((EditText) v).getText().toString();
            String oldValue = AppPrefs.getInstance().getFlag(key);
            if (!newValue.equals(oldValue)) {
                params.put(key, newValue);
            } else {
                if (params.containsKey(key)) {
                    params.remove(key);
                }
            }

            v = null;
        }

        focusedView = v;
    }

    @Override
    public void R0(Context context) {
        super.R0(context);
    }

    @Override
    public void U0(Bundle savedInstanceState) {
        super.U0(savedInstanceState);

    }

    @Override
    public void X0(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.X0(menu, inflater);
        inflater.inflate(R.menu.save, menu);
    }

    @Override
    public View Y0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_person_config, container, false);

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(J(), toolbar, R.drawable.action_back, 0);

        if (savedInstanceState == null) {
            AppPrefs prefs = AppPrefs.getInstance();
            for (int i = 0; i < checkBoxKeys.length; i++) {
                params.put(checkBoxKeys[i], prefs.getFlag(checkBoxKeys[i]));
            }
        } else {
            params = (HashMap<String, String>) savedInstanceState.getSerializable("params");
        }

        final AppPrefs prefs = AppPrefs.getInstance();

        TextView textView = (TextView) view.findViewById(R.id.tv_person_account);
        textView.setText(prefs.getAccount());

        avatarView = (ShapeImageView) view.findViewById(R.id.siv_person_avatar);
        nameEdit = (EditText) view.findViewById(R.id.et_person_name);
        cityEdit = (EditText) view.findViewById(R.id.et_person_city);
        aboutEdit = (EditText) view.findViewById(R.id.et_person_about);

        NestedScrollView scrollView = (NestedScrollView) view.findViewById(R.id.nsv_person_config);
        scrollView.setOnScrollChangeListener(new NestedScrollView.b_2() {
            @Override
            public void a(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                hideKeyboard();
            }
        });

        final Map<String, EditText> fieldMap = new HashMap<>();
        fieldMap.put("city", cityEdit);
        fieldMap.put("about", aboutEdit);

        if (savedInstanceState != null) {
            String tmpPath = savedInstanceState.getString("icon_path");
            if (!tmpPath.isEmpty()) iconPath = tmpPath;
        }

        startAvatarLoad();

        for (int i = 0; i < checkBoxIds.length; i++) {
            CheckBox checkBox = (CheckBox) view.findViewById(checkBoxIds[i]);
            checkBoxes.put(checkBoxKeys[i], checkBox);
            checkBox.setChecked(prefs.isFlagSet(checkBoxKeys[i]));
            if (params != null && !params.isEmpty() && params.containsKey(checkBoxKeys[i])) {
                checkBox.setChecked(params.get(checkBoxKeys[i]).equals("1"));
            }
            final int index = i;
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String newValue = ((CheckBox) v).isChecked() ? "1" : "0";
                    params.put(checkBoxKeys[index], newValue);
                }
            });
        }

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PhotoFragment fragment = PhotoFragment.newInstance();
                fragment.setPhotoListener(PersonConfigFragment.this);
                fragment.setResultListener(PersonConfigFragment.this);

                e0().Z().n().
                        q(R.id.llMainOverlay, fragment, "seed_new_photo").
                        s(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                        g(null).
                        h();
            }
        });

        nameEdit.setText(prefs.getUserName());
        cityEdit.setText(prefs.getFlag("city"));
        aboutEdit.setText(prefs.getFlag("about"));

        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String newValue = ((EditText) v).getText().toString();
                    String oldValue = prefs.getUserName();
                    if (!newValue.equals(oldValue)) {
                        params.put("name", newValue);
                    }
                }
            }
        });

        for (final String key : fieldMap.keySet()) {
            fieldMap.get(key).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    onFieldFocusChanged(v, hasFocus, key);
                }
            });
        }

        if (savedInstanceState != null) {
            recreateFromPhoto = savedInstanceState.getBoolean("recreate_from_photo");
            if (recreateFromPhoto) {
                cropPending = true;
                PhotoFragment photo = (PhotoFragment) e0().Z().j0("seed_new_photo");
                if (photo != null) {
                    photo.setPhotoListener(this);
                    photo.setResultListener(this);
                }
            }
        }

        i2(true);

        return view;
    }

    @Override
    public void c1() {
        if (saveTask != null) {
            saveTask.cancel(false);
            saveTask = null;
        }

        if (avatarTask != null) {
            avatarTask.cancel(true);
            avatarTask = null;
        }

        if (iconTask != null) {
            iconTask.cancel(true);
            iconTask = null;
        }

        super.c1();
    }

    @Override
    public void onImageSaved(String savePath) {
        Z().W0();
        iconPath = savePath;
        if (iconTask == null) {
            iconTask = new IconLoadTask();
            iconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onLoadingChanged(boolean loading) { cropPending = loading; }


    @Override
    public boolean i1(MenuItem item) {
        hideKeyboard();

        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                break;
            case R.id.action_save:
                View focusedView = J().getCurrentFocus();
                if (focusedView instanceof TextView) {
                    focusedView.clearFocus();
                }
                if (saveTask == null) {
                    saveTask = new SaveConfigTask();
                    saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            default:
                break;
        }
        return super.i1(item);
    }

    @Override
    public void m1(Menu menu) {
        super.m1(menu);

        if (recreateFromPhoto && cropPending) {
            startCrop(cropPath);
        }
    }

    @Override
    public void p1() {
        super.p1();

        if (!recreateFromPhoto && cropPending) {
            startCrop(cropPath);
        }
    }

    @Override
    public void q1(Bundle outState) {
        super.q1(outState);
        outState.putBoolean("recreate_from_photo", cropPending);
        outState.putString("icon_path", iconPath);
        outState.putSerializable("params", (Serializable) params);
    }

    // 保存设置并提交到服务器
    public class SaveConfigTask extends AsyncTask<String, Void, String> {
        private ApiClient uploader = new ApiClient();

        @Override
        protected String doInBackground(String... paths) {
            try {
                JSONObject textParams = new JSONObject();
                AppPrefs prefs = AppPrefs.getInstance();
                textParams.put("token", prefs.getToken());
                textParams.put("configs", AppUtils.toJsonArray(params));

                JSONObject myFile = new JSONObject();
                if (!iconPath.isEmpty()) {
                    myFile.put("icon", iconPath);
                }

                JSONObject resultObj = uploader.uploadMultipart("http://api.example:8080/account/config",
                        textParams, myFile);
                if (resultObj == null) {
                    return PersonConfigFragment.this.s0(R.string.error_try_again_later);
                }

                if (resultObj.has("errcode") && resultObj.getInt("errcode") > 0) {
                    if (isCancelled()) return "";
                    if (!B0()) return "";
                    return AppUtils.getErrorMessage(J(), resultObj);
                } else {
                    if (resultObj.has("icon_url")) {
                        AppPrefs.getInstance().setIconUrl(resultObj.getString("icon_url"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onCancelled(String errMessage) {
            super.onCancelled(errMessage);
            saveTask = null;
        }

        @Override
        protected void onPreExecute() {
            if (focusedView != null) {
                focusedView.clearFocus();
            }
        }

        @Override
        protected void onPostExecute(String errMessage) {
            saveTask = null;

            AppUtils.deleteFile(AppPaths.STORAGE_DIR + "temp.jpg");
            AppUtils.deleteCacheFile("temp_crop.jpg");

            if (errMessage == null) {
                AppPrefs prefs = AppPrefs.getInstance();
                for (String key : params.keySet()) {
                    if (key.equals("name")) {
                        prefs.setUserName(params.get(key));
                    } else {
                        prefs.putFlag(key, params.get(key));
                    }
                }
            } else {
                Toast.makeText(R(), errMessage, Toast.LENGTH_LONG).show();
            }

            goBack();
        }
    }

    /*
        Load Avatar
     */
    private class AvatarLoadTask extends AsyncTask<Void, Void, Void> {

        Bitmap avatar = null;

        @Override
        protected void onCancelled(Void v) {
            super.onCancelled(v);
            avatarTask = null;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!B0()) return null;

            if (isCancelled()) return null;

            try {
                AppPrefs prefs = AppPrefs.getInstance();
                String iconUrl = prefs.getIconUrl();

                if (isCancelled()) return null;

                if ((iconUrl!=null && !iconUrl.isEmpty()) || !iconPath.isEmpty()) {
                    avatar = Glide.u(SixBookApplication.getInstance())
                            .w(iconPath.isEmpty() ? "http://api.example/sixbook/frontend/web/files/" + iconUrl : iconPath)
                            .K()
                            .k(-1, -1)
                            .get();
                } else {
                    avatar = Glide.u(SixBookApplication.getInstance())
                            .u(R.drawable.user_default)
                            .K()
                            .k(-1, -1)
                            .get();

                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            avatarTask = null;
            if (isCancelled()) return;

            if (avatar != null) {
                avatarView.setImageBitmap(avatar);
            }
        }
    }


    /*
        Load icon image from local path
     */
    private class IconLoadTask extends AsyncTask<Void, Void, Void> {

        Bitmap icon = null;

        @Override
        protected Void doInBackground(Void... params) {
            if (!B0()) return null;

            if (isCancelled()) return null;

            try {
                icon = Glide.u(SixBookApplication.getInstance())
                        .w(iconPath)
                        .K()
                        .s(true)
                        .h(i1.b_2.NONE)
                        .k(-1, -1)
                        .get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled(Void v) {
            super.onCancelled(v);
            iconTask = null;
        }

        @Override
        protected void onPostExecute(Void v) {
            iconTask = null;
            if (isCancelled()) return;

            avatarView.setImageBitmap(icon);
        }
    }
}
