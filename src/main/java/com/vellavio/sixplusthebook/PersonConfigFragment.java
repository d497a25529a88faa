/*
 * Lets the user edit profile settings (name, city, about text, five on/off flags and the avatar)
 * and send the changes to the server. Edits collect in the shared params map, keyed by preference
 * key, with flags stored as "1"/"0" strings: checkboxes write on click and text fields write when
 * they lose focus. Tapping the avatar opens PhotoFragment over the whole host, which reports a
 * picked path back. Once this fragment resumes, startCrop shows CropFragment, whose saved file
 * IconLoadTask displays and SaveConfigTask uploads. After a successful save the params are copied
 * into AppPrefs and the screen returns to the person info view.
 */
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

import app.helper.AppSingleton;
import app.helper.AppConstants;
import app.helper.AppUtils;
import app.prefs.AppPrefs;

public class PersonConfigFragment extends Fragment implements PhotoFragment.PhotoResultListener,
        PhotoFragment.CaptureListener, CropFragment.ImageSaveListener {

    /**
     * Parallel to checkBoxKeys: index i of this array is the view for key i of that one, so both
     * arrays must keep the same length and order.
     */
    private int[] checkBoxIds = new int[] {R.id.cbox_edit_follow, R.id.cbox_edit_like_notice,
                                        R.id.cbox_edit_allow_message, R.id.cbox_edit_auto_post_fb,
                                        R.id.cbox_edit_auto_post_twitter};

    /**
     * Each key is both the AppPrefs flag name and the params key sent to the server.
     */
    private String[] checkBoxKeys = new String[] {"track", "like", "message", "fb", "twitter"};

    private SaveConfigTask saveTask = null;

    private AvatarLoadTask avatarTask = null;

    private IconLoadTask iconTask = null;

    private Map<String, CheckBox> checkBoxes = new HashMap<>();

    /**
     * Pending changes, sent as "configs" and copied into AppPrefs on success; keys are the five
     * flag keys plus "name", "city" and "about". Saved into the instance state so unsaved edits
     * survive recreation.
     */
    private Map<String, String> params = new HashMap<>();

    /**
     * True when the fragment was rebuilt from saved state while a photo result was pending; it
     * decides whether the crop starts from onPrepareOptionsMenu or from onResume.
     */
    private boolean recreateFromPhoto = false;

    /**
     * Set when a photo path arrives or PhotoFragment reports loading, and cleared by startCrop so
     * the crop screen opens only once per pick.
     */
    private boolean cropPending = false;

    private String cropPath = "";

    private ShapeImageView avatarView = null;

    /**
     * The city or about field that has focus, or null once it has lost focus; SaveConfigTask
     * clears its focus so its value reaches params before the upload.
     */
    private View focusedView = null;

    private EditText nameEdit = null;
    private EditText cityEdit = null;
    private EditText aboutEdit = null;

    /**
     * Path of the cropped avatar file. Empty means no new avatar; otherwise the avatar is loaded
     * from it and the save uploads it as "icon".
     */
    private String iconPath = "";

    public static PersonConfigFragment newInstance() {
        return new PersonConfigFragment();
    }

    // 启动裁剪任务
    private void startCrop(String imagePath) {
        // Cleared before the empty check so a pending flag without a path does not make onResume
        // try again.
        cropPending = false;

        if (imagePath==null || imagePath.isEmpty()) return;

        FragmentManager fragmentManager = getParentFragmentManager();
        CropFragment cropFragment = CropFragment.newInstance(imagePath);
        cropFragment.setListener(this);
        // Hides this fragment instead of replacing it, so its views and params are kept; the back
        // stack entry is what onImageSaved and goBack pop to return here.
        fragmentManager.beginTransaction().
                hide(this).
                add(R.id.person_content_container, cropFragment, "crop").
                addToBackStack(null).
                commit();
    }


    private void startAvatarLoad() {
        if (avatarTask == null) {
            avatarTask = new AvatarLoadTask();
            avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    @Override
    public void onPhotoPicked(String resultPath) {
        // Only records the path; the crop screen opens later from onResume or
        // onPrepareOptionsMenu, once this fragment is shown again.
        cropPath = resultPath;
        cropPending = true;
    }

    // Up 或 Back 键的处理
    public void goBack() {
        FragmentManager fragmentManager = getParentFragmentManager();
        // A back stack entry here means the crop screen is open, so Back closes it; otherwise this
        // screen is replaced by the info view.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            PersonFragment fragment = PersonInfoFragment.newInstance();
            fragmentManager.beginTransaction().
                    setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).
                    replace(R.id.person_content_container, fragment, "person_info").
                    commit();

            // The listener is set after commit, which only schedules the transaction, so it is in
            // place before the new fragment runs.
            Fragment parent = getParentFragment();
            if (parent instanceof PersonHostFragment) {
                fragment.setListener((PersonHostFragment) parent);
            }
        }
    }

    private void hideKeyboard() {
        if (isAdded() && !isDetached()) {
            FragmentActivity activity = getActivity();
            AppUtils.hideKeyboardIfFocused(activity, nameEdit);
            AppUtils.hideKeyboardIfFocused(activity, cityEdit);
            AppUtils.hideKeyboardIfFocused(activity, aboutEdit);
        }
    }

    /**
     * On focus loss, compares the text with the stored flag. Example: stored city "Rome"; typing
     * "Paris" puts city=Paris, and typing "Rome" again removes any pending city entry. Setting v
     * to null makes focusedView null when the field loses focus.
     */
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
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items added by other fragments so only the save action appears.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.save, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_person_config, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(getActivity(), toolbar, R.drawable.action_back, 0);

        // On first creation, params is seeded with all five flags' current values, so every flag
        // is sent on each save even when unchanged.
        if (savedInstanceState == null) {
            AppPrefs prefs = AppPrefs.getInstance();
            for (int i = 0; i < checkBoxKeys.length; i++) {
                params.put(checkBoxKeys[i], prefs.getFlag(checkBoxKeys[i]));
            }
        } else {
            params = (HashMap<String, String>) savedInstanceState.getSerializable("params");
        }

        final AppPrefs prefs = AppPrefs.getInstance();

        TextView textView = view.findViewById(R.id.tv_person_account);
        textView.setText(prefs.getAccount());

        avatarView = view.findViewById(R.id.siv_person_avatar);
        nameEdit = view.findViewById(R.id.et_person_name);
        cityEdit = view.findViewById(R.id.et_person_city);
        aboutEdit = view.findViewById(R.id.et_person_about);

        NestedScrollView scrollView = view.findViewById(R.id.nsv_person_config);
        // Any scroll hides the keyboard.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                hideKeyboard();
            }
        });

        // Name is kept out of this map because its listener compares against the stored user name
        // rather than a flag.
        final Map<String, EditText> fieldMap = new HashMap<>();
        fieldMap.put("city", cityEdit);
        fieldMap.put("about", aboutEdit);

        // Restores the cropped file path so the avatar load below shows the new image, not the
        // server one.
        if (savedInstanceState != null) {
            String tmpPath = savedInstanceState.getString("icon_path");
            if (!tmpPath.isEmpty()) iconPath = tmpPath;
        }

        startAvatarLoad();

        for (int i = 0; i < checkBoxIds.length; i++) {
            CheckBox checkBox = view.findViewById(checkBoxIds[i]);
            checkBoxes.put(checkBoxKeys[i], checkBox);
            checkBox.setChecked(prefs.isFlagSet(checkBoxKeys[i]));
            // A value in params overrides the stored preference, so toggles restored from saved
            // state show as they were before recreation.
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

                // Opened through the grandparent's manager into llMainOverlay, so it covers the
                // whole host. The tag lets onCreateView find it again after recreation.
                getParentFragment().getParentFragmentManager().beginTransaction().
                        replace(R.id.llMainOverlay, fragment, "seed_new_photo").
                        setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).
                        addToBackStack(null).
                        commit();
            }
        });

        nameEdit.setText(prefs.getUserName());
        cityEdit.setText(prefs.getFlag("city"));
        aboutEdit.setText(prefs.getFlag("about"));

        nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Adds "name" only when the text differs from the stored user name.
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

        // recreate_from_photo holds the cropPending value at save time. When it is set, this new
        // instance is attached as the listener of the PhotoFragment found by its tag, so its
        // result comes back here.
        if (savedInstanceState != null) {
            recreateFromPhoto = savedInstanceState.getBoolean("recreate_from_photo");
            if (recreateFromPhoto) {
                cropPending = true;
                PhotoFragment photo = (PhotoFragment) getParentFragment().getParentFragmentManager().findFragmentByTag("seed_new_photo");
                if (photo != null) {
                    photo.setPhotoListener(this);
                    photo.setResultListener(this);
                }
            }
        }

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDetach() {
        // cancel(false) does not interrupt the upload, but onPostExecute will not run, so prefs
        // are not updated and goBack is not called.
        if (saveTask != null) {
            saveTask.cancel(false);
            saveTask = null;
        }

        if (avatarTask != null) {
            // cancel(true) interrupts the blocking Glide get in the load tasks.
            avatarTask.cancel(true);
            avatarTask = null;
        }

        if (iconTask != null) {
            iconTask.cancel(true);
            iconTask = null;
        }

        super.onDetach();
    }

    @Override
    public void onImageSaved(String savePath) {
        // Pops the crop fragment, which also shows this fragment again after startCrop hid it.
        getParentFragmentManager().popBackStack();
        iconPath = savePath;
        // If an IconLoadTask is already running, no second one starts; the running task reads
        // iconPath when its background work begins.
        if (iconTask == null) {
            iconTask = new IconLoadTask();
            iconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onLoadingChanged(boolean loading) { cropPending = loading; }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        hideKeyboard();

        switch (item.getItemId()) {
            case android.R.id.home:
                goBack();
                break;
            case R.id.action_save:
                // Clearing focus fires the field's focus listener, so the last edit is in params
                // before the task reads it.
                View focusedView = getActivity().getCurrentFocus();
                if (focusedView instanceof TextView) {
                    focusedView.clearFocus();
                }
                // A null saveTask means no save is running; the task resets it to null when it
                // finishes or is cancelled, so only one upload runs at a time.
                if (saveTask == null) {
                    saveTask = new SaveConfigTask();
                    saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // After recreation the crop starts from here instead of onResume.
        if (recreateFromPhoto && cropPending) {
            startCrop(cropPath);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!recreateFromPhoto && cropPending) {
            startCrop(cropPath);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // cropPending is stored under the recreate_from_photo key and read back into
        // recreateFromPhoto.
        outState.putBoolean("recreate_from_photo", cropPending);
        outState.putString("icon_path", iconPath);
        outState.putSerializable("params", (Serializable) params);
    }

    // 保存设置并提交到服务器
    public class SaveConfigTask extends AsyncTask<String, Void, String> {
        private AppSingleton uploader = new AppSingleton();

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

                JSONObject resultObj = uploader.uploadMultipart("https://api.example:8080/account/config",
                        textParams, myFile);
                // A null result means the request itself failed, so a generic retry message is
                // shown.
                if (resultObj == null) {
                    return PersonConfigFragment.this.getString(R.string.error_try_again_later);
                }

                // An errcode above zero marks a failure. A missing or zero errcode counts as
                // success, and any icon_url returned is stored for later avatar loads.
                if (resultObj.has("errcode") && resultObj.getInt("errcode") > 0) {
                    if (isCancelled()) return "";
                    if (!isAdded()) return "";
                    return AppUtils.getErrorMessage(getActivity(), resultObj);
                } else {
                    if (resultObj.has("icon_url")) {
                        AppPrefs.getInstance().setIconUrl(resultObj.getString("icon_url"));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Also reached after a JSONException, which onPostExecute then treats as success.
            return null;
        }

        @Override
        protected void onCancelled(String errMessage) {
            super.onCancelled(errMessage);
            saveTask = null;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the upload, so the field's focus listener can still
            // record its text.
            if (focusedView != null) {
                focusedView.clearFocus();
            }
        }

        @Override
        protected void onPostExecute(String errMessage) {
            saveTask = null;

            // The temporary photo and crop files are deleted whether or not the save succeeded.
            AppUtils.deleteFile(AppConstants.storageDirectory + "temp.jpg");
            AppUtils.deleteCacheFile("temp_crop.jpg");

            if (errMessage == null) {
                AppPrefs prefs = AppPrefs.getInstance();
                // "name" goes to the user name; every other key, including the five flags, is
                // stored as a flag.
                for (String key : params.keySet()) {
                    if (key.equals("name")) {
                        prefs.setUserName(params.get(key));
                    } else {
                        prefs.putFlag(key, params.get(key));
                    }
                }
            } else {
                Toast.makeText(getContext(), errMessage, Toast.LENGTH_LONG).show();
            }

            // Leaves the screen after both success and failure.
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
            if (!isAdded()) return null;

            if (isCancelled()) return null;

            try {
                AppPrefs prefs = AppPrefs.getInstance();
                String iconUrl = prefs.getIconUrl();

                if (isCancelled()) return null;

                // Example: with iconPath "/c/crop.jpg" the file loads even when an icon URL is
                // stored; with iconPath empty and URL "a.jpg", "a.jpg" is appended to the server
                // path.
                if ((iconUrl!=null && !iconUrl.isEmpty()) || !iconPath.isEmpty()) {
                    avatar = Glide.with(SixBookApplication.getInstance())
                            .load(iconPath.isEmpty() ? "http://api.example/sixbook/frontend/web/files/" + iconUrl : iconPath)
                            .asBitmap()
                            .into(-1, -1)
                            .get();
                } else {
                    avatar = Glide.with(SixBookApplication.getInstance())
                            .load(R.drawable.user_default)
                            .asBitmap()
                            .into(-1, -1)
                            .get();

                }
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that cancel(true) set before logging.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            avatarTask = null;
            // avatarTask is cleared before the cancel check, so a new load can start afterwards.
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
            if (!isAdded()) return null;

            if (isCancelled()) return null;

            try {
                icon = Glide.with(SixBookApplication.getInstance())
                        .load(iconPath)
                        .asBitmap()
                        .skipMemoryCache(true)
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                        .into(-1, -1)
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

            // icon stays null if the load failed, which clears the avatar image.
            avatarView.setImageBitmap(icon);
        }
    }
}
