/*
 * Turns a "thing" (name, text, optional image, virtue, location, time) into a bitmap, then either
 * hands it to a subclass or posts it as a photo through the Facebook share dialog. shareThing is
 * the entry point: it resets state, builds the text fields, renders the image and routes it. If no
 * Facebook token exists, the bitmap is parked with a PendingAction, login is requested, and
 * onLoginSuccess replays it. Share results end in finishShare, which may start a background karma
 * report. Login and share results both reach the activity through onActivityResult and the one
 * CallbackManager that onCreate creates.
 */
package com.vellavio.sixplusthebook;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.siyamed.shapeimageview.ShapeImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.helper.AppSingleton;
import app.helper.AppConstants;
import app.helper.AppUtils;
import app.helper.DateUtils;
import app.helper.FacebookLoginHelper;
import app.prefs.AppPrefs;
import app.prefs.VirtueData;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import com.facebook.share.Sharer;

import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import com.facebook.share.widget.ShareDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses call shareThing and may override onBitmapReady; the activity also serves as the login
 * listener for its own FacebookLoginHelper.
 */
public class ThingShareActivity extends AppCompatActivity implements FacebookLoginHelper.LoginCallback {
    /**
     * shareThing deletes this file at the start of every share; the composed image itself goes to
     * the cache file "temp.jpg".
     */
    private static final String TEMP_IMAGE_PATH = AppConstants.storageDirectory + "temp.jpg";
    private CallbackManager callbackManager;
    private ShareDialog shareDialog;
    /**
     * Non-null only while a karma report is running, which keeps a second report from starting; it
     * is cleared in onPostExecute, onCancelled and onDestroy.
     */
    private KarmaAddTask karmaTask = null;
    /**
     * Karma id of the current share; empty means there is nothing to report.
     */
    private String karmaParam = "";
    /**
     * Drawn only by renderThingCard; composeShareImage declares a local of the same name that
     * hides this field.
     */
    private Bitmap iconBitmap = null;
    private FacebookLoginHelper facebookHelper = null;
    /**
     * Action to replay once login succeeds; it is saved and restored by name across recreation.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * Registered on shareDialog in onCreate; every outcome dismisses the waiting dialog before
     * finishShare runs.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
        private void dismissProgress() {
            if(progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        private void showMessage(String title, String message) {
            new AlertDialog.Builder(ThingShareActivity.this)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.text_ok, null)
                    .show();
        }

        @Override
        public void onCancel() {
            dismissProgress();
            finishShare(false);
        }

        @Override
        public void onError(FacebookException error) {
            dismissProgress();
            String title = getString(R.string.error_try_again_later);
            String alertMessage = error.getMessage();
            Log.d("ShareFacebook", String.format("Error: %s", error.toString()));
            showMessage(title, alertMessage);
            finishShare(false);
        }

        @Override
        public void onSuccess(Sharer.Result result) {
            dismissProgress();
            String title = getString(R.string.text_success);
            String message;
            boolean shareSuccess = false;
            // A success with no post id counts as not shared, so no message appears and no karma
            // report starts.
            if (result.getPostId() != null) {
                message = getString(R.string.facebook_share_success);
                showMessage(title, message);
                shareSuccess = true;
            }
            finishShare(shareSuccess);
        }
    };
    /**
     * Set only when composeShareImage writes the cache file; a non-empty value tells the
     * permission handler to read that file back.
     */
    private String imagePath = "";
    private Bitmap pendingBitmap = null;
    private AlertDialog progressDialog = null;
    /**
     * Slot 0 holds the share name, slot 1 the content, slot 2 the virtue, time and location line.
     */
    private String[] shareFields = new String[3];
    private String SHARE_NAME_KEY = "mShareName";
    private String SHARE_CONTENT_KEY = "mShareContent";
    private String SHARE_INFO_KEY = "mShareInfo";

    /**
     * Checks only that a current token exists, not which permissions it holds.
     */
    private boolean isFacebookLoggedIn() {
        return (AccessToken.getCurrentAccessToken() != null);
    }

    /**
     * Creates the dialog without showing it; shareBitmap shows it and shareCallback dismisses it,
     * so this must run before any share.
     */
    private void showWaitingDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        dialogBuilder.setMessage(R.string.text_waiting);
        dialogBuilder.setCancelable(false);
        progressDialog = dialogBuilder.create();
    }

    /**
     * Only a confirmed share with a karma id starts a report, and only if none is running. Any
     * other outcome clears karmaParam so a later success can't report an old id.
     */
    private void finishShare(boolean shareSuccess) {
        if(shareSuccess && !karmaParam.isEmpty()) {
            if(karmaTask == null) {
                karmaTask = new KarmaAddTask();
                karmaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else {
            karmaParam = "";
        }
        clearShareState();
    }

    private void showPermissionDeniedDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.text_cancel)
                .setMessage(R.string.facebook_permission_not_granted)
                .setPositiveButton(R.string.text_ok, null)
                .show();
    }

    /**
     * The login outcome comes back through onActivityResult to the listener registered on
     * facebookHelper.
     */
    private void requestPublishPermissions() {
        LoginManager socialAuth = LoginManager.getInstance();
        socialAuth.logInWithPublishPermissions(ThingShareActivity.this, new ArrayList<String>());
    }

    /**
     * Leaves karmaParam and pendingAction untouched; those follow the login and report flow.
     */
    private void clearShareState() {
        imagePath = "";
        pendingBitmap = null;
        shareFields = new String[3];
    }

    /**
     * Without an image the lite layout is used and no virtue icon is set; with one, the image view
     * gets a fixed 1200 pixel height.
     */
    private Bitmap renderThingCard(String thingName, String mind, Bitmap thingImage, int virtue, String location, String timeStr) {
        String time = DateUtils.formatDateTime(timeStr);
        View thingView = null;
        LayoutInflater factory = getLayoutInflater();
        if(thingImage == null) {
            thingView = factory.inflate(R.layout.fragment_thing_lite, null);
        } else {
            thingView = factory.inflate(R.layout.fragment_thing, null);
            ImageView image = thingView.findViewById(R.id.ivThingImage);
            image.getLayoutParams().height = 1200;
            image.setImageBitmap(thingImage);
            ImageView virtueIcon = thingView.findViewById(R.id.iv_seed_virtue);
            virtueIcon.setImageResource(VirtueData.getInstance().getWhiteIcon(virtue));
        }
        ((TextView) thingView.findViewById(R.id.tv_thing_name)).setText(thingName);
        ((TextView) thingView.findViewById(R.id.tv_thing_city)).setText(location);
        ((TextView) thingView.findViewById(R.id.tv_thing_time)).setText(time);
        ((TextView) thingView.findViewById(R.id.content)).setText(mind);
        if(iconBitmap != null) {
            ((ShapeImageView) thingView.findViewById(R.id.iv_thing_icon)).setImageBitmap(iconBitmap);
        }
        // The view is never attached to a window, so it is measured and laid out by hand: at most
        // 1200 wide, with height set by its content. Without this the capture would have zero
        // size.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        thingView.measure(widthSpec, heightSpec);
        thingView.layout(0, 0, thingView.getMeasuredWidth(), thingView.getMeasuredHeight());

        return AppUtils.captureViewWithoutButtons(thingView);
    }

    /**
     * pendingAction is cleared before dispatch so each replay runs once; shareBitmap may set it
     * again if there is still no token.
     */
    private void runPendingAction() {
        PendingAction originalAction = pendingAction;
        pendingAction = PendingAction.NONE;
        switch (originalAction) {
            case POST_PHOTO:
                if (pendingBitmap != null) {
                    shareBitmap(pendingBitmap);
                    pendingBitmap = null;
                }
                break;
            case POST_STATUS_UPDATE:
                // shareBitmap(null) returns at once when a token exists, so this replay posts
                // nothing.
                shareBitmap(null);

                break;
        }
    }

    public boolean hasIconBitmap() {
        return iconBitmap != null;
    }

    public void setIconBitmap(Bitmap icon) {
        iconBitmap = icon;
    }

    /**
     * With a token and a bitmap, the share dialog opens if it can show photo content; otherwise
     * the call returns quietly. Without a token, the matching pending action is recorded and login
     * is requested.
     */
    protected void shareBitmap(Bitmap shareBitmap) {
        boolean canShow = true;
        // Stored before the login check so runPendingAction can replay the same bitmap after
        // login.
        pendingBitmap = shareBitmap;
        if(shareBitmap == null) {
            if(isFacebookLoggedIn()) {
                return;
            } else {
                pendingAction = PendingAction.POST_STATUS_UPDATE;
            }
        } else {
            if(isFacebookLoggedIn()) {
                canShow = ShareDialog.canShow(SharePhotoContent.class);
                if(canShow) {
                    progressDialog.show();
                    SharePhoto photo = new SharePhoto.Builder()
                            .setBitmap(shareBitmap)
                            .build();
                    SharePhotoContent content = new SharePhotoContent.Builder()
                            .addPhoto(photo)
                            .build();
                    shareDialog.show(content, ShareDialog.Mode.AUTOMATIC);
                }
                return;
            } else {
                pendingAction = PendingAction.POST_PHOTO;
            }
        }
        requestPublishPermissions();
    }

    /**
     * The bitmap may be null: type 0 with no raw image, or the permission path when the cache file
     * can't be read.
     */
    protected void onBitmapReady(Bitmap bitmap) {
        //For subclass to override
    }

    @Override
    public void onLoginSuccess(LoginResult result) {
        runPendingAction();
    }

    /**
     * Example: shareType 1 with rawImage null renders the lite card and shares it; shareType 0
     * with an image composes the overlay and passes it to onBitmapReady. Only 0 and 1 are routed
     * onward.
     */
    protected void shareThing(String karmaId, int shareType, String thingName, String mind, Bitmap rawImage, int virtue, String location, String time) {
        AppUtils.deleteFile(TEMP_IMAGE_PATH);
        clearShareState();
        karmaParam = karmaId;
        // Replaced before building fields and rendering, so both show the placeholder text;
        // location must be non-null.
        if(location.isEmpty()) {
            location = getString(R.string.text_no_location);
        }
        shareFields = buildShareFields(thingName, mind, time, location, virtue);
        AppUtils.deleteCacheFile("temp.jpg");
        Bitmap finalImage = null;
        if(shareType == 1) {
            finalImage = renderThingCard(thingName, mind, rawImage, virtue, location, time);
        } else if(rawImage != null) {
            finalImage = composeShareImage(rawImage, location, time, virtue);
        }
        // Type 0 hands the image to the subclass, type 1 shares it on Facebook
        if(shareType != 0) {
            if(shareType == 1) {
                shareBitmap(finalImage);
            }
        } else {
            onBitmapReady(finalImage);
        }
    }

    @Override
    public void onLoginCancel() {
        // The dialog appears only when a share was waiting on this login.
        if(pendingAction != PendingAction.NONE) {
            showPermissionDeniedDialog();
            pendingAction = PendingAction.NONE;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Rebuilds the helper and callback manager if they are absent, so the result is still
        // delivered.
        if(callbackManager == null) {
            facebookHelper = new FacebookLoginHelper();
            facebookHelper.setLoginListener(this);
            callbackManager = facebookHelper.login(this.getApplicationContext());
        }
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the cache image path saved by onSaveInstanceState.
        if(savedInstanceState != null) {
            imagePath = savedInstanceState.getString("image_path", "");
        }
        showWaitingDialog();
        facebookHelper = new FacebookLoginHelper();
        facebookHelper.setLoginListener(this);
        callbackManager = facebookHelper.login(this.getApplicationContext());
        shareDialog = new ShareDialog(this);
        // Sharing the login callbackManager lets onActivityResult feed share results and login
        // results alike.
        shareDialog.registerCallback(callbackManager, shareCallback);
        if(savedInstanceState != null) {
            String name = savedInstanceState.getString("com.vellavio.sixplusthebook:PendingAction");
            // onSaveInstanceState always writes this key, so valueOf gets a constant name.
            pendingAction = PendingAction.valueOf(name);
            shareFields[0] = savedInstanceState.getString(SHARE_NAME_KEY);
            shareFields[1] = savedInstanceState.getString(SHARE_CONTENT_KEY);
        }
    }

    @Override
    protected void onDestroy() {
        // cancel(false) lets a running request finish, but onCancelled then runs in place of
        // onPostExecute, so no toast appears after the activity is gone.
        if(karmaTask != null) {
            karmaTask.cancel(false);
            karmaTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 1201 is handled, and only the first permission in the result is
        // checked.
        if(requestCode == 1201 && permissions.length > 0 && grantResults.length > 0) {
            if(permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Bitmap rawImage = null;
                // Reads the "temp.jpg" cache file that composeShareImage wrote; the stored path
                // string only decides whether to try. A missing file logs a trace and passes null
                // on.
                if(!imagePath.isEmpty()) {
                    try {
                        File cacheFile = AppUtils.getCacheFile("temp.jpg");
                        InputStream in = new FileInputStream(cacheFile);
                        rawImage = BitmapFactory.decodeStream(in);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                onBitmapReady(rawImage);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Always written so the restore in onCreate finds a name.
        outState.putString("com.vellavio.sixplusthebook:PendingAction", pendingAction.name());
        outState.putString(SHARE_NAME_KEY, shareFields[0]);
        outState.putString(SHARE_CONTENT_KEY, shareFields[1]);
        outState.putString(SHARE_INFO_KEY, shareFields[2]);
        // The path is kept only while a bitmap is still waiting to be shared.
        if(imagePath != null && !imagePath.isEmpty()) {
            if(pendingBitmap != null) {
                outState.putString("image_path", imagePath);
            }
        }
    }

    @Override
    public void onLoginError(FacebookException exception) {
        // Only a cancellation is treated like onLoginCancel; other login errors are ignored.
        if(exception != null && exception instanceof FacebookOperationCanceledException) {
            if(pendingAction != PendingAction.NONE) {
                showPermissionDeniedDialog();
                pendingAction = PendingAction.NONE;
            }
        }
    }

    /**
     * Example at density 2: the image is scaled to a 720×720 square. The icon goes at (520,
     * 489.6), and text starts at x = 60 around a baseline of 636: location just above it, time at
     * 640.
     */
    protected Bitmap composeShareImage(Bitmap rawImage, String location, String time, int virtue) {
        if(rawImage == null) {
            return null;
        }
        DisplayMetrics metrics = getBaseContext().getResources().getDisplayMetrics();
        int imageWidth = Math.round(360 * metrics.density);
        Bitmap shareImage = Bitmap.createScaledBitmap(rawImage, imageWidth, imageWidth, true);
        float width = shareImage.getWidth();
        String formatTime = DateUtils.formatDateTime(time);
        Bitmap originBitmap = shareImage;
        // Create a new image bitmap and attach a brand new canvas to it
        Bitmap tempBitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // Draw the image bitmap into the cavas
        Canvas tempCanvas = new Canvas(tempBitmap);
        tempCanvas.drawBitmap(originBitmap, 0, 0, null);
        // Prepare a bitmap of virtue icon
        Bitmap iconBitmap = BitmapFactory.decodeResource(getResources(),
                VirtueData.getInstance().getWhiteIcon(virtue));
        tempCanvas.drawBitmap(iconBitmap, 13 * width / 18, 51 * width / 75, null);
        // Prepare a paint object with style for text in image
        Paint paint = new Paint();
        paint.setTextSize(14 * metrics.scaledDensity);
        paint.setColor(ContextCompat.getColor(getBaseContext(), R.color.white));
        paint.setStyle(Paint.Style.FILL);
        // The width of "yY" serves as an estimate of text height, used to place the location line
        // above the time line.
        float textHeight = paint.measureText("yY");
        tempCanvas.drawText(location, width / 12, 53 * width/60 - textHeight, paint);
        tempCanvas.drawText(formatTime, width / 12, 53 * width/60 + 2 * metrics.density, paint);

        // JPEG at quality 85; imagePath is set only when the file opens, and the bitmap is
        // returned even if writing fails.
        try {
            File cacheFile = AppUtils.getCacheFile("temp.jpg");
            OutputStream out = new FileOutputStream(cacheFile);
            tempBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
            imagePath = cacheFile.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return tempBitmap;
    }

    /**
     * An unknown virtue id gives an empty title, so the info line then starts with a space.
     */
    protected String[] buildShareFields(String thingName, String mind, String time, String location, int virtueId) {
        String[] shareFields = new String[3];
        String shareName = String.format(getString(R.string.share_name), thingName);
        String shareContent = mind;
        String shareInfo;
        time.replace("/", "-");
        VirtueData.Slot virtueSlot = VirtueData.getInstance().getSlot(virtueId);
        String virtueName = virtueSlot == null ? "" : virtueSlot.getTitle();
        shareInfo = virtueName + " " + DateUtils.formatDateTime(time) + " " + location;
        shareFields[0] = shareName;
        shareFields[1] = shareContent;
        shareFields[2] = shareInfo;
        return shareFields;
    }

    /**
     * Reports a successful share to the server. The result is null on success, an error text on
     * failure, and "" on cancelled paths.
     */
    private class KarmaAddTask extends AsyncTask<String, Void, String> {
        AppSingleton httpClient = new AppSingleton();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            JSONObject jsonData = new JSONObject();
            try {
                jsonData.put("token", AppPrefs.getInstance().getToken());
                jsonData.put("type", 1);
                jsonData.put("param", karmaParam);
                // Sends the stored token, type 1 and karmaParam as read when the task runs.
                jsonData = httpClient.requestJson("https://karma-server.example:8080/karma/add", "POST", jsonData);
                String errorMessage = null;
                // A null response means the request itself failed, so the generic retry message is
                // used.
                if(jsonData == null) {
                    if(isCancelled()) {
                        return "";
                    }
                    errorMessage = getString(R.string.error_try_again_later);
                } else if(jsonData.has("errcode") && jsonData.getInt("errcode") != 0) {
                    if(isCancelled()) {
                        return "";
                    }
                    errorMessage = AppUtils.getErrorMessage(ThingShareActivity.this, jsonData);
                }
                // Null here means success, and onPostExecute shows no toast for it.
                return errorMessage;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Reached only after a JSON exception; a generic error text is returned unless
            // cancelled.
            if(isCancelled()) {
                return "";
            }
            return getString(R.string.text_error);
        }

        @Override
        protected void onCancelled(String errorCode) {
            super.onCancelled(errorCode);
            // Clearing the task lets a later share start a new report.
            karmaTask = null;
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // karmaParam is cleared whatever the outcome, so each karma id is reported at most
            // once.
            karmaTask = null;
            karmaParam = "";
            if(errorMessage != null) {
                if(isCancelled()) {
                    return;
                }
                Toast.makeText(ThingShareActivity.this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Stored by name in saved state and read back with valueOf, so renaming a constant makes
     * restoring an older saved state throw.
     */
    private enum PendingAction {
        NONE,
        POST_PHOTO,
        POST_STATUS_UPDATE
    }
}
