/*
 * Static helpers shared across the app's screens: file and cache paths, server error handling with
 * forced logout, toolbar and keyboard setup, view-to-bitmap capture, content-Uri path lookup,
 * alarm-based notices and small parsers. Most methods reach the Application through
 * SixBookApplication.getInstance() rather than a passed Context. Notices are linked by
 * notification ids kept in AppPrefs. scheduleTodoNotice and scheduleSixTimeNotice set alarms under
 * those ids, and cancelNotice and cancelAllNotices rebuild matching PendingIntents from the same
 * ids. logout runs clearCaches, which cancels notices and empties the module stores, before wiping
 * preferences, while initServices prepares preferences, message ids, Glide and offline sync.
 */
package app.helper;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.prefs.AppPrefs;
import app.prefs.VirtueData;

import com.bumptech.glide.request.target.SquaringDrawable;

import com.bumptech.glide.Glide;
import com.vellavio.sixplusthebook.LoginActivity;
import com.vellavio.sixplusthebook.MainActivity;
import com.vellavio.sixplusthebook.PersonHostFragment;
import com.vellavio.sixplusthebook.R;
import com.vellavio.sixplusthebook.SixBookApplication;
import com.vellavio.sixplusthebook.utils.NoticeReceiver;

import com.bumptech.glide.integration.okhttp.OkHttpUrlLoader;

import model.CommitmentStore;
import model.DraftCache;
import model.FollowCache;
import model.LikeCache;
import model.MessageCache;
import model.MessageRepository;
import model.NoticeCache;
import model.PostStore;
import model.PostStore.ThingItem;
import model.ThingCache;

import com.bumptech.glide.load.model.GlideUrl;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppUtils {
    public static void onResumeHook(Activity activity){
    }


    /**
     * Resolves a name inside the Application's cache directory; the file itself is not created.
     */
    public static File getCacheFile(String fileName) {
        return new File(SixBookApplication.getInstance().getCacheDir(), fileName);
    }

    public static File getAppFile(String fileName) {
        return new File(getAppDir(), fileName);
    }

    /**
     * getDir creates the private directory if needed and stores it under the app's data folder
     * with an "app_" prefix, so paths from getAppFile always have an existing parent.
     */
    public static File getAppDir() {
        ContextWrapper contextWrapper = new ContextWrapper(SixBookApplication.getInstance());
        return contextWrapper.getDir("SixPlusTheBook", Context.MODE_PRIVATE);
    }


    /**
     * Keeps the text after the last '/'. With no slash, lastIndexOf gives -1 and the whole string
     * comes back, so "a/b/c.jpg" and "c.jpg" both give "c.jpg".
     */
    public static String getFileName(String filePath) {
        return filePath.substring(filePath.lastIndexOf('/') + 1);
    }


    /**
     * Creates the storage directory and any missing parents. The mkdirs result is not checked, so
     * a failure shows up only when a file is later written there.
     */
    public static void ensureCacheDirectory(){
        File folder = new File(AppConstants.storageDirectory);
        if(!folder.exists()){
            folder.mkdirs();
        }
    }

    /**
     * Only the file name is lowercased, so the extension entries must be lowercase to match:
     * "Photo.JPG" matches ".jpg" but not ".JPG". An empty array returns false.
     */
    public static boolean hasExtension(String fileName, String[] extensions){
        String lowerName = fileName.toLowerCase();
        for (int i = 0; i < extensions.length; i++){
            if(lowerName.endsWith(extensions[i])){
                return true;
            }
        }
        return false;
    }


    /**
     * The result is built with rising precedence. The response's msg comes first, then the generic
     * no-response string if errcode is listed in AppConstants.errorCodes, then a localized string
     * if msgkey maps to a resource id above 0. A missing errcode reads as 0. As a static
     * synchronized method, concurrent callers take turns on the AppUtils class lock.
     */
    public static synchronized String getErrorMessage(final Activity activity, JSONObject res) {
        String error = "";
        int errCode = res.optInt("errcode");
        error = res.optString("msg", "");

        for (int errorCode : AppConstants.errorCodes){
            if(errCode == errorCode){
                error = SixBookApplication.getInstance().getString(R.string.error_sever_no_response);
            }
        }

        if(res.has("msgkey")){
            String msgKey = res.optString("msgkey","");
            if(!msgKey.isEmpty()){
                int resId = VirtueData.getInstance().getMessageId(msgKey);
                if(resId > 0){
                    error = SixBookApplication.getInstance().getString(resId);
                }
            }
        }

        // Error code 10 forces a logout. With no live activity the method returns "" and skips the
        // logout, so the caller has nothing to show.
        if(errCode == 10){
            if (activity == null) return "";
            if (activity.isDestroyed()) return "";
            if (activity.isFinishing()) return "";
            logout(activity);
        }
        return error;
    }

    /**
     * Order matters here. clearCaches calls cancelAllNotices, which reads the notification ids
     * from AppPrefs, so it has to run before the preferences are wiped or the alarms could no
     * longer be found.
     */
    public static void logout(Activity activity) {
        clearCaches();
        // Clear all app preferences and local data.
        AppPrefs.getInstance().clearAll();

        // The login screen is opened only from a live activity. Otherwise local data is still
        // cleared, but no navigation happens.
        if (activity != null && !activity.isDestroyed() && !activity.isFinishing()) {
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    /**
     * Only bit 1 of shareFiled (value 2) is tested: 3 gives (3 >> 1) & 1 = 1 and toggles the
     * button, while 1 gives 0 and leaves it alone. The footer is taken as the grandparent of
     * llAddressGroup. Each qualifying call flips the current visibility rather than setting a
     * fixed one.
     */
    public static void updateShareButtonVisibility(View llAddressGroup, int shareFiled){
        View footer = (View) llAddressGroup.getParent().getParent();
        View ibtnWallShareFb = footer.findViewById(R.id.ibtnWallShareFb);
        if(((shareFiled >> 1) & 0x01) == 1){
            fadeToggle(ibtnWallShareFb);
        }
    }

    /**
     * Both directions use the view's single ViewPropertyAnimator, and its listener stays attached
     * between animations.
     */
    private static void fadeToggle(final View view) {
        if (view.getVisibility() == View.VISIBLE) {
            // Fade out
            view.animate()
                    .alpha(0f)             // Go to transparent
                    .setDuration(300)      // Animation duration in milliseconds
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // GONE is set only once the fade has finished, so the view keeps its
                            // space while it fades.
                            view.setVisibility(View.GONE);
                        }
                    });
        } else {
            // Fade in
            view.setAlpha(0f);
            // Alpha was zeroed before the view became visible, so it does not show at full opacity
            // for a frame.
            view.setVisibility(View.VISIBLE);
            // Clearing the listener drops the fade-out handler left by an earlier call. Without
            // that, the end of this fade-in would set the view back to GONE.
            view.animate()
                    .alpha(1f)             // Go to fully opaque
                    .setDuration(300)      // Animation duration
                    .setListener(null);
        }
    }
    /**
     * The flag is static, so one pending dialog is tracked across all activities.
     */
    private static boolean networkDialogShown = false;
    /**
     * Returns true only when no dialog is pending and OfflineSyncManager reports a network. Every
     * other path returns false.
     */
    public static boolean showNoInternetIfOffline(Activity activity, boolean finishOnOk){
        // The flag is set while the dialog shows and cleared from its OK button or when it is
        // cancelled. While it is set, every call returns false without checking the network.
        if(networkDialogShown){
            return false;
        } else {
            if(!OfflineSyncManager.isNetworkAvailable()){
                // With no live activity, no dialog is shown and the flag stays clear, so the next
                // call checks the network again.
                if(activity == null) return false;
                if (activity.isDestroyed()) return false;
                if (activity.isFinishing()) return false;
                networkDialogShown = true;

                AlertDialog dlg = new AlertDialog.Builder(activity)
                        .setMessage(R.string.error_no_internet_connection)
                        .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(finishOnOk){
                                    activity.finish();
                                }
                                networkDialogShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                networkDialogShown = false;
                            }
                        }).create();

                dlg.show();
                return false;
            } else{
                return true;
            }
        }
    }

    /**
     * Alarms are cancelled first. The temporary capture and crop images are then deleted from the
     * storage directory and the cache directory, and the in-memory module stores are emptied last.
     */
    public static void clearCaches(){
        AppUtils.cancelAllNotices();

        AppUtils.deleteFile(AppConstants.storageDirectory + "temp.jpg");
        AppUtils.deleteCacheFile("temp.jpg");
        AppUtils.deleteCacheFile("temp_crop.jpg");

        AppUtils.clearModuleCaches();
    }

    public static void clearModuleCaches(){
        DraftCache.clear();
        NoticeCache.clear();
        CommitmentStore.clear();
        ThingCache.clear("");
        MessageCache.clear();
        MessageRepository.clear();
        PostStore.reset();
        PostStore.clear();
        FollowCache.clear();
        LikeCache.clear();
    }

    /**
     * The start-up steps run in a fixed order. SharedPrefs is initialized before AppPrefs loads.
     * The message ids used by getErrorMessage's msgkey lookup are built next, then Glide is
     * registered to fetch GlideUrl streams through the OkHttpClient held by AppSingleton, and
     * OfflineSyncManager starts last.
     */
    public static void initServices() {
        Context ctx = SixBookApplication.getInstance();
        SharedPrefs.init(ctx);
        AppPrefs.getInstance().load();
        VirtueData.getInstance().initMessageIds();

        Glide.get(ctx).register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory(AppSingleton.getInstance().getOkHttpClient()));

        OfflineSyncManager.getInstance().init();
    }


    /**
     * Only regular files are removed. A missing name or a directory is left alone, and the result
     * of delete is ignored.
     */
    public static void deleteCacheFile(String fileName) {
        File file = getCacheFile(fileName);
        if(file.exists() && file.isFile()){
            file.getAbsoluteFile().delete();
        }
    }

    /**
     * Takes a full path rather than a cache-directory name, as clearCaches needs for the
     * storage-directory copy of temp.jpg.
     */
    public static void deleteFile(String fileName) {
        File file = new File(fileName);
        if(file.exists() && file.isFile()){
            file.getAbsoluteFile().delete();
        }
    }

    /**
     * The like and share controls are hidden while the bitmap is drawn. INVISIBLE keeps their
     * space, so the layout and the bitmap size match what is on screen.
     */
    public static Bitmap captureViewWithoutButtons(View view){
        int[] hideIds = new int[]{
                R.id.ibtn_like,
                R.id.llShareGroup,
                R.id.ll_shared_sub_group,
                R.id.ll_thing_like_count
        };
        for (int viewId : hideIds){
            View hideView = view.findViewById(viewId);
            if(hideView != null){
                if(hideView.getVisibility() == View.VISIBLE){
                    hideView.setVisibility(View.INVISIBLE);
                }
            }
        }
        Bitmap bitmap = AppUtils.createBitmapFromView(view);
        // The restore pass sets every listed view that is found INVISIBLE back to VISIBLE.
        for (int viewId : hideIds){
            View hideView = view.findViewById(viewId);
            if(hideView != null){
                if(hideView.getVisibility() == View.INVISIBLE){
                    hideView.setVisibility(View.VISIBLE);
                }
            }
        }
        return bitmap;
    }

    /**
     * Falls back to the measured size when the view has not been laid out yet, and
     * Bitmap.createBitmap throws if the size is still 0. ARGB_8888 takes 4 bytes per pixel, so a
     * 1080 x 1920 view needs about 8.3 MB.
     */
    public static Bitmap createBitmapFromView(View view) {
        int width = view.getWidth();
        int height = view.getHeight();

        if (width <= 0 || height <= 0) {
            width = view.getMeasuredWidth();
            height = view.getMeasuredHeight();
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Maps a picked Uri to a file-system path, or to null when no path can be found. Document Uris
     * are handled by provider authority. Other content Uris go straight to a _data query, and file
     * Uris return their own path.
     */
    public static String getRealPathFromUri(Uri imageUri, boolean reqAny) {
        if(imageUri == null) return null;
        String filePath = null;
        Context context = SixBookApplication.getInstance();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, imageUri)) {
            String authority = imageUri.getAuthority();
            String docId = DocumentsContract.getDocumentId(imageUri);

            // External storage ids look like "volume:relative/path". "primary:DCIM/a.jpg" becomes
            // the external storage directory plus "/DCIM/a.jpg", and any other volume id becomes
            // "/storage/" + volume + "/" + path.
            if ("com.android.externalstorage.documents".equals(authority)) {
                String[] parts = docId.split(":");
                if ("primary".equals(parts[0])) {
                    String sdcardPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                    filePath = sdcardPath + "/" + parts[1];
                } else {
                    filePath = "/storage/" + parts[0] + "/" + parts[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // Only a numeric downloads document id is a row of the public downloads; newer ids
                // such as "raw:/storage/..." or "msf:42" give no path.
                if (!docId.matches("\\d+")) return null;
                // The numeric id is appended as a row id to the public downloads Uri, and the
                // row's _data column gives the path.
                Uri downloadsUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                filePath = getDataColumnPath(context, downloadsUri);
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // Media ids look like "image:42". The prefix picks the collection, and the number
                // becomes the row id in it. Long.parseLong throws NumberFormatException if the
                // part after ':' is not a number.
                String[] parts = docId.split(":");
                String type = parts[0];

                Uri baseUri = null;
                if ("image".equals(type)) {
                    baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    baseUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                if (baseUri == null) return null; // another type of document has no media collection
                Uri contentUri = ContentUris.withAppendedId(baseUri, Long.parseLong(parts[1]));
                filePath = getDataColumnPath(context, contentUri);
            }
        } else {
            // Handle Content (other apps) and File schemes
            String scheme = imageUri.getScheme();

            // Other schemes, and document Uris from authorities not listed above, return null.
            if ("content".equals(scheme)) {
                filePath = getDataColumnPath(context, imageUri);
            } else if ("file".equals(scheme)) {
                filePath = imageUri.getPath();
            }
        }
        return filePath;
    }

    /**
     * Reads the MediaStore _data column from the first row. An empty result, a provider error or a
     * missing column is printed and gives null. The cursor is closed in finally on every path,
     * including the early return.
     */
    public static String getDataColumnPath(Context context, Uri uri) {
        String column = MediaStore.Images.Media.DATA;
        String[] projection = {column};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Copies in 1 KB chunks until read returns -1 or 0. No exception reaches the caller, because
     * open, read and write errors are only printed, so dst can end up partial or missing without
     * any signal. The finally block closes whatever was opened, which also covers the case where
     * src opened but dst did not.
     */
    public static void copyFile(File src, File dst) {
        InputStream is = null;
        FileOutputStream fos = null;

        try {
            is = new FileInputStream(src);
            fos = new FileOutputStream(dst);

            byte[] buffer = new byte[1024];
            int size = 0;
            try {
                while (true) {
                    if (!((size = is.read(buffer)) > 0)) break;
                    fos.write(buffer, 0, size);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            is.close();
            fos.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (is != null)
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            if (fos != null)
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * On KitKat and above the toolbar gets room under the translucent status bar. Its height
     * becomes the action bar height plus the status bar height, and its top padding equals the
     * status bar height: for example, 168 px plus 72 px gives 240 px with 72 px of padding. Below
     * KitKat nothing changes.
     */
    public static void adjustToolbarPadding(Activity activity, Toolbar toolbar) {
        int statusBarHeight = getStatusBarHeight();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Make the status bar translucent
            setTranslucentStatus(activity);

            // In MainActivity, the person tab on Lollipop and above keeps its toolbar size
            // unchanged. Every other tab, and every other activity, gets the extra height and
            // padding.
            if(activity instanceof MainActivity){
                if (((MainActivity)activity).getCurrentFragmentTag().equals("person") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The person page lays out under the status bar itself.
                }
                else{
                    toolbar.getLayoutParams().height = getActionBarHeight(activity) + statusBarHeight;
                    toolbar.setPadding(0, statusBarHeight, 0, 0);
                }
            }
            else{
                toolbar.getLayoutParams().height = getActionBarHeight(activity) + statusBarHeight;
                toolbar.setPadding(0, statusBarHeight, 0, 0);
            }

        }
    }

    /**
     * Looks up the platform's status_bar_height dimension through the Application's resources, and
     * returns 0 when that resource is missing.
     */
    public static int getStatusBarHeight() {
        Resources rs = SixBookApplication.getInstance().getResources();
        int result = 0;
        int resourceId = rs.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = rs.getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Resolves actionBarSize from the activity's theme and converts it to pixels for the current
     * display. A theme without the attribute gives 0.
     */
    public static int getActionBarHeight(Activity activity) {
        TypedValue tv = new TypedValue();
        if (activity.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            return TypedValue.complexToDimensionPixelSize(tv.data, activity.getResources().getDisplayMetrics());
        } else {
            return 0;
        }
    }

    public static void setTranslucentStatus(Activity activity) {
        activity.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }

    /**
     * Does nothing for an activity that is not an AppCompatActivity. Padding is applied before
     * setSupportActionBar, and getSupportActionBar is read afterwards so that it wraps this
     * toolbar. A resNavIconId above 0 becomes the up indicator, and 0 or less hides the up button.
     */
    public static void setupToolbar(Activity activity, Toolbar toolbar, int resNavIconId, int resTitleId){
        if(activity instanceof AppCompatActivity){
            AppUtils.adjustToolbarPadding(activity, toolbar);
            AppCompatActivity appCompatActivity = (AppCompatActivity)activity;
            appCompatActivity.setSupportActionBar(toolbar);
            ActionBar actionBar = appCompatActivity.getSupportActionBar();
            if (resNavIconId > 0) {
                showHomeUp(actionBar, resNavIconId);
            }else{
                hideHomeUp(actionBar);
            }
            // A resTitleId of 0 takes the empty-string branch.
            if(resTitleId == 0){
                actionBar.setTitle("");
            }else{
                actionBar.setTitle(resTitleId);
            }
        }
    }

    public static void showHomeUp(ActionBar mActionBar, int resId){
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setHomeAsUpIndicator(resId);
    }
    public static void hideHomeUp(ActionBar mActionBar){
        mActionBar.setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Replaces any existing input filters on the field with this single length filter.
     */
    public static void setMaxLength(EditText editText, int maxLength){
        editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Uses the window token of whichever view has focus. If nothing has focus, the keyboard is
     * left as it is.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Acts only while the given field has focus, so a scroll with focus elsewhere leaves the
     * keyboard alone.
     */
    public static void hideKeyboardIfFocused(Activity activity, EditText view) {
        if(view.isFocused()){
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Only a NestedScrollView gets the listener. It replaces any scroll listener already set and
     * runs on every scroll step.
     */
    public static void bindScrollKeyboardHide(final Activity activity, View view, final EditText editText){
        if(view instanceof NestedScrollView){
            ((NestedScrollView) view).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    AppUtils.hideKeyboardIfFocused(activity, editText);
                }
            });
        }
    }

    /**
     * This is an inner non-static class, so creating one needs an AppUtils instance. It adds
     * spacing pixels below every item, the last one included, and no space above or at the sides.
     */
    public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        public SpaceItemDecoration(int spacing) {
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            outRect.bottom = spacing;
        }
    }

    /**
     * For totalItems 0, a qualifiedItems value from 0 up to, but not including, length minus 5
     * picks kamaImages[qualifiedItems + 1]. With 9 entries, 0 to 3 map to indices 1 to 4, and any
     * other value falls back to index 0. Totals 1, 2 and 3 pick fixed drawables, and every other
     * total, including 4 and 5, returns kamaImages[0].
     */
    public static int getKamaIcon(int totalItems, int qualifiedItems){
        int kamaId = 0;
        switch (totalItems){
            case 0:
                if(qualifiedItems >= 0 && qualifiedItems < AppConstants.kamaImages.length - 1 - 4){
                    kamaId = AppConstants.kamaImages[qualifiedItems + 1];
                }else{
                    kamaId = AppConstants.kamaImages[0];
                }
                break;
            case 1:
                kamaId = R.drawable.kama9;
                break;
            case 2:
                kamaId = R.drawable.kama10;
                break;
            case 3:
                kamaId = R.drawable.kama11;
                break;
            case 5:
                kamaId = AppConstants.kamaImages[0];
                break;
            default:
                kamaId = AppConstants.kamaImages[0];
                break;
        }
        return kamaId;
    }

    /**
     * Returns "" when the light has no descriptions. It returns null when the light has
     * descriptions but none is keyed by selectedIndex, because TreeMap.get gives null for a
     * missing key.
     */
    public static String getNoteText(int selectedLight, int selectedIndex){
        TreeMap<Integer, String> messages = VirtueData.getInstance().getDescriptions(selectedLight);
        if(messages == null) return "";
        return messages.get(selectedIndex);
    }

    // Returns {light, description key, rank} of the best matching level.
    public static int[] pickBestSlots(int depth, int head, int chest, int body) {
        // Walks each light's description keys in ascending order. ranks[i] becomes the 0-based
        // position of the highest key not above that light's level, or -1 if even the first key is
        // higher. For example, keys {0,10,20} with level 15 give rank 1 and key 10.
        int[] lights = {1,2,3,0};
        // Arrays are matched by index: light 1 goes with head, 2 with chest, 3 with body and 0
        // with depth. Only the first three compete, and depth serves as the fallback.
        int[] ranks = {-1,-1,-1,-1};
        int[] keys = {0,0,0,0};
        int[] levels = {head,chest,body,depth};
        int bestLight = 0;
        int bestIndex = -1;
        int bestLevel = 0;
        int descriptionKey = 0;
        for( int i = 0; i < 4; ++i )
        {
            TreeMap<Integer, String> messages = VirtueData.getInstance().getDescriptions(lights[i]);
            // A light with no descriptions keeps rank -1 and key 0.
            if(messages == null || messages.isEmpty()) continue;
            // rank counts the keys at or below the level. The --rank on the first larger key turns
            // that count into the 0-based index of the last key not above the level. If every key
            // is at or below the level, the loop finishes with the last key's index already
            // stored.
            int rank = 0;
            for( Integer id : messages.keySet() )
            {
                if ( levels[i] < id )
                {
                    --rank;
                    ranks[i] = rank;
                    // When the first key is already above the level, the stored key is whatever
                    // descriptionKey last held from an earlier light, or 0 on the first pass.
                    keys[i] = descriptionKey;
                    break;
                }
                ranks[i] = rank;
                keys[i] = id;
                descriptionKey = id;
                ++rank;
            }
        }
        // When two of head, chest and body share both level and rank, the later slot is set to -1
        // so only the earlier one can win. Body gives way to chest, or else to head, and chest
        // gives way to head.
        if ( chest == body && ranks[1] == ranks[2] ) ranks[2] = -1;
        else if ( head == body && ranks[0] == ranks[2] ) ranks[2] = -1;
        if ( head == chest && ranks[0] == ranks[1]) ranks[1] = -1;
        // The highest rank wins, and equal ranks go to the higher level. Both tests are strict, so
        // an exact tie keeps the earlier slot. With keys {0,10,20} for each light, head 15 (rank
        // 1), chest 25 (rank 2) and body 5 (rank 0) make chest win, giving {2, 20, 2}.
        for( int i = 0; i < 3; ++i )
        {
            if ( ranks[i] > bestIndex || ranks[i] == bestIndex && levels[i] > bestLevel )
            {
                bestLight = lights[i];
                bestLevel = levels[i];
                bestIndex = ranks[i];
                descriptionKey = keys[i];
            }
        }
        // bestIndex stays -1 when none of head, chest or body reached its first key. A -1 slot can
        // still be taken on the level tie-break, but that does not raise bestIndex. The depth
        // slot's light, rank and key are then returned as they are.
        if ( bestIndex == -1 )
        {
            bestLight = lights[3];
            bestIndex = ranks[3];
            descriptionKey = keys[3];
        }
        return new int[]{bestLight, descriptionKey, bestIndex};
    }

    public static void scheduleTodoNotice(boolean hasTime, long triggerAtMillis, String date, String time, String item_key, int noticeId){
        Intent intent = new Intent(SixBookApplication.getInstance(), NoticeReceiver.class);
        intent.putExtra("key_notice_id", noticeId);
        intent.putExtra("key_title", date);
        intent.putExtra("key_content", time);
        intent.putExtra("todo_id", item_key);

        intent.putExtra("key_time", hasTime ? triggerAtMillis : 0L);
        intent.putExtra("type", 40);
        scheduleAlarm(noticeId, intent,  triggerAtMillis);
    }

    /**
     * noticeId is also the PendingIntent request code. Scheduling again with the same id replaces
     * the earlier alarm, and FLAG_UPDATE_CURRENT swaps in the new extras. FLAG_IMMUTABLE is added
     * from Android M on. From KitKat on, setExact is used because plain set may be deferred by the
     * system for batching.
     */
    private static void scheduleAlarm(int noticeId, Intent intent, long triggerAtMillis){
        Context context = SixBookApplication.getInstance();

        int alarmFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, noticeId, intent, alarmFlag);


        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        } else {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
        }
    }

    /**
     * noticeTime must be "H:mm" with exactly one colon, or nothing is scheduled. Non-numeric parts
     * throw NumberFormatException. Year 0 makes computeTriggerMillis pick the next occurrence, so
     * "7:30" at 08:00 fires at 07:30 the next day.
     */
    public static void scheduleSixTimeNotice(int sixItemIndex, String noticeTime){
        String[] sTime = noticeTime.trim().split(":");
        if (sTime.length != 2) return;
        int hour = Integer.parseInt(sTime[0]);
        int minute = Integer.parseInt(sTime[1]);
        long time = computeTriggerMillis(0, 0, 0, hour, minute);

        AppPrefs appPrefs =  AppPrefs.getInstance();
        // The id is stored under AppConstants.sixtimeNames[sixItemIndex], which is the form of key
        // that cancelNotice recognises by length and prefix. An index outside that array throws.
        int noticeId = appPrefs.getNotificationId(AppConstants.sixtimeNames[sixItemIndex], true);

        Context context = SixBookApplication.getInstance();
        Intent intent = new Intent(context, NoticeReceiver.class);
        intent.putExtra("key_notice_id", noticeId);
        intent.putExtra("key_title", context.getString(R.string.notice_title_six_time));
        intent.putExtra("key_content", "");
        intent.putExtra("key_time", time);
        intent.putExtra("type", 60);

        scheduleAlarm(noticeId, intent,  time);

    }

    public static void cancelAllNotices(){
        for (String key : new HashMap<>(AppPrefs.getInstance().getNotificationIds()).keySet()){
            if(key != null){
                cancelNotice(key.replace(toTodoKey(""), ""));
            }
        }
    }

    public static void cancelNotice(String key){
        String sixTimeNoticeName = AppConstants.sixtimeNames[0];
        int noticeId;
        if(key.length() == sixTimeNoticeName.length() && key.startsWith(sixTimeNoticeName.split("_")[0])){
            noticeId = AppPrefs.getInstance().getNotificationId(key, false);
        }else{
            noticeId = AppPrefs.getInstance().getNotificationId(toTodoKey(key), false);
        }

        if(noticeId > 0){
            Context context = SixBookApplication.getInstance();

            int alarmFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
            // AlarmManager matches PendingIntents by request code and Intent.filterEquals, which
            // ignores extras. A bare NoticeReceiver intent with the same id therefore finds the
            // alarm set by scheduleAlarm.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, noticeId, new Intent(context, NoticeReceiver.class), alarmFlag);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    /**
     * toTodoKey("") gives the bare prefix that cancelAllNotices removes.
     */
    public static String toTodoKey(String key){
        return "todo_" + key;
    }

    /**
     * The maximum is set before the minimum. The optional formatter pads one-digit values, so 5
     * shows as "05" and 12 as "12".
     */
    public static void setupNumberPicker(NumberPicker picker, int minValue, int maxValue, boolean formatDoubleDigits){
        picker.setMaxValue(maxValue);
        picker.setMinValue(minValue);
        if(formatDoubleDigits){
            picker.setFormatter(new NumberPicker.Formatter() {
                @Override
                public String format(int value) {
                    return value > 9 ? String.valueOf(value) : "0" + value;
                }
            });
        }
    }

    /**
     * Returns the description with the highest key for light 5, or "" when there are none.
     */
    public static String getLatestNoticeText(){
        TreeMap<Integer, String> messages = VirtueData.getInstance().getDescriptions(5);
        if(messages != null && messages.size() > 0){
            return messages.lastEntry().getValue();
        }
        return "";
    }

    /**
     * When year is above 0, that exact date is used with months counted from 0 as Calendar does,
     * and no past-time check is made. Otherwise today's hour:minute is used, pushed forward one
     * INTERVAL_DAY of 24 hours if already past: at 14:00, 09:30 gives 09:30 the next day. Seconds
     * are set to 0, but milliseconds keep their current value.
     */
    public static long computeTriggerMillis(int year, int month, int day, int hour, int minute){
        Calendar calendar = (Calendar) Calendar.getInstance().clone();
        long triggerAtMillis;
        if(year > 0){
            calendar.set(year, month, day, hour, minute, 0);
            triggerAtMillis = calendar.getTimeInMillis();
        }else{
            long now = calendar.getTimeInMillis();
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), hour, minute, 0);
            triggerAtMillis = calendar.getTimeInMillis();
            if(now > triggerAtMillis){
                triggerAtMillis += AlarmManager.INTERVAL_DAY; // Add a day
            }
        }
        return triggerAtMillis;
    }

    /**
     * Returns null for a null drawable or for any type not listed. For Glide's SquaringDrawable,
     * the current inner drawable is cast to GlideBitmapDrawable, and that cast throws
     * ClassCastException if it holds anything else.
     */
    public static Bitmap getBitmapFromImageView(ImageView iv) {
        Bitmap bitmap = null;
        Drawable drawable = iv.getDrawable();
        if (drawable instanceof BitmapDrawable) {
            bitmap = ((BitmapDrawable) drawable).getBitmap();
        } else if (drawable instanceof SquaringDrawable) {
            drawable = ((SquaringDrawable)drawable).getCurrent();
            bitmap = ((GlideBitmapDrawable)drawable).getBitmap();
        } else if (drawable instanceof GlideBitmapDrawable) {
            bitmap = ((GlideBitmapDrawable) drawable).getBitmap();
        }
        return bitmap;
    }

    /**
     * 3725 seconds gives {1, 2, 5}: 3725 / 3600 = 1 hour, 3725 / 60 - 60 = 2 minutes and 3725 % 60
     * = 5 seconds. Hours are not capped at 24.
     */
    public static int[] splitDuration(int totalSeconds){
        int[] result = new int[]{0,0,0};
        result[0] = totalSeconds / 3600;
        result[1] = totalSeconds / 60 - result[0] * 60;
        result[2] = totalSeconds % 60;
        return result;
    }

    /**
     * Paths under the app directory, and values that already start with the uploads base URL, are
     * returned unchanged. Anything else is treated as a relative upload name and gets the base
     * prepended, so "a.jpg" becomes the base followed by "a.jpg".
     */
    public static String toAbsoluteFileUrl(String url){
        if (!url.startsWith(AppUtils.getAppDir().getAbsolutePath()) && !url.startsWith("http://storage.example/uploads/")) {
            return "http://storage.example/uploads/" + url;
        }
        return url;
    }

    /**
     * Parses Map.toString() text: "{a=2, b=0, c}" gives {a=2}. The outer characters are cut off,
     * entries are split on commas and trimmed, entries without exactly one '=' are skipped, and
     * counts of 0 or below are dropped. Strings of 4 characters or fewer give an empty map, and a
     * non-numeric count throws NumberFormatException.
     */
    public static Map<String, Integer> parseCountMap(String sMap){
        Map<String, Integer> countMap = new HashMap<>();
        if(!sMap.isEmpty() && sMap.length() > 4){
            String[] items = sMap.substring(1, sMap.length() - 1).split(",");
            for (int i = 0; i < items.length; ++i){
                String item = items[i].trim();
                String[] kv = item.split("=");
                if(kv.length == 2){
                    int count = Integer.parseInt(kv[1]);
                    if(count > 0) countMap.put(kv[0], count);
                }
            }
        }
        return countMap;
    }

    /**
     * Each entry becomes an object {"key": k, "value": v}, in the map's iteration order. A
     * JSONException is printed, and the entries added before it are returned.
     */
    public static JSONArray toJsonArray(Map<String, String> params){
        JSONArray paramArray = new JSONArray();
        try {
            for (String key : params.keySet()){
                JSONObject kv = new JSONObject();
                kv.put("key", key);
                kv.put("value", params.get(key));
                paramArray.put(kv);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return paramArray;
    }

    /**
     * Returns null for a null or empty tag. While MainActivity shows the person tab, the search
     * moves to the child manager of the fragment tagged "person" if that fragment is a
     * PersonHostFragment. Otherwise the given manager is searched.
     */
    public static Fragment findFragment(FragmentManager fragmentManager, Activity activity, String tag){
        FragmentManager fmOfHost = fragmentManager;
        // On the person tab, the tag is searched in the getChildFragmentManager() manager of the PersonHostFragment
        // instead of the given manager.
        if(activity instanceof MainActivity && ((MainActivity)activity).getCurrentFragmentTag().equals("person")){
            Fragment host = fragmentManager.findFragmentByTag("person");
            if(host != null && host instanceof PersonHostFragment){
                fmOfHost = host.getChildFragmentManager();
            }
        }
        if(tag != null && !tag.isEmpty()){
            return fmOfHost.findFragmentByTag(tag);
        }
        return null;
    }

    /**
     * Missing string fields become "" through optString. like and virtue_index default to 0, and
     * is_like defaults to false.
     */
    public static ThingItem parseThing(JSONObject thing){
        return new ThingItem(
                thing.optString("id"),
                thing.optString("account"),
                thing.optString("name"),
                thing.optString("content"),
                thing.optString("icon_url"),
                thing.optString("photo_url"),
                thing.optString("location"),
                thing.optInt("like", 0),
                thing.optBoolean("is_like", false),
                thing.optString("time", ""),
                thing.optInt("virtue_index", 0),
                thing.optString("virtue_caption")
        );
    }

}
