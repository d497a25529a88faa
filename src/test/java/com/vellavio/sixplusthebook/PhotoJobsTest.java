/*
 * Drives the main screen under Robolectric through two photo flows: a good seed whose photo comes
 * from the album, and the profile photo, which goes through the crop screen before it is saved.
 * The helpers stand in for the system: permission answers are dispatched back through the
 * activity's shadow, the album's answer is delivered to the last intent started for a result, and
 * documents-provider URIs are made recognisable by registering a matching provider with the shadow
 * package manager. The order of steps matters: the location request raised at launch is answered
 * first, the album is opened, then the picture is handed back. Each test then reads the server to
 * check that the bytes stored match what was picked, or what was cropped.
 */
package com.vellavio.sixplusthebook;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;
import com.lyft.android.scissors.CropView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.helper.AppUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Photos: a good seed's photo from the album (issue 12 job 2) and the profile's photo, cropped (issue 14 job 5). */
public class PhotoJobsTest extends AppTestBase {

    /**
     * Looks only in the activity's own fragment manager, so child fragments such as the profile's
     * form are reached through their host; null when no fragment has that tag.
     */
    private static Fragment frag(FragmentActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The click is followed by settle so that the next step sees the screen the click led to.
     */
    private static void click(View v) {
        v.performClick();
        settle();
    }

    /**
     * The user allows what the permission dialog that is up asks (e.g. the wall's location), and the system reports it
     * back to the activity (until then the activity takes no other request, and the fragments' results queue behind it).
     */
    private static void allowPermissions(Activity main) {
        // Only the most recent request is answered, so each call must come right after the dialog
        // it means.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        // Granted on the application as well, so that later permission checks agree with the
        // result sent below.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // One result per requested name, in the same order, because the two arrays are read side
        // by side.
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        // These are the extras under which the framework hands back a permission result.
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The framework routes a result whose target begins with "@android:requestPermissions:" to
        // onRequestPermissionsResult instead of onActivityResult.
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
        settle();
    }

    /** The album app: the user picks the given picture, handed back as the album does. */
    private static void pickFromAlbum(Activity main, Uri picture) {
        // Takes the oldest started-for-result intent not yet read, so every open of the album
        // needs exactly one call here.
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        // Delivered with the request code the app used for that intent, as the album's answer
        // would be.
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picture));
        settle();
    }

    /** A document of the system's documents provider with the given authority, as the system's picker hands it over. */
    private static Uri document(String authority, String id) {
        // The id's prefix names a made-up package, for example "raw:/x/tree.png" gives
        // "com.android.providers.raw" and "document:7" gives "com.android.providers.document".
        ProviderInfo provider = new ProviderInfo();
        provider.authority = authority;
        provider.packageName = "com.android.providers." + id.split(":")[0];
        provider.name = provider.packageName + ".DocumentsProvider";
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addOrUpdateProvider(provider);
        // The filter on DocumentsContract.PROVIDER_INTERFACE is what lets DocumentsContract
        // recognise the authority as a documents provider; without it the URI is treated as a
        // plain content URI.
        shadowOf(pm).addIntentFilterForProvider(new ComponentName(provider.packageName, provider.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        return DocumentsContract.buildDocumentUri(authority, id);
    }

    /** A picture of the given size in the phone's gallery (a file the album app hands over). */
    private static File picture(String name, int width, int height) throws Exception {
        // The app's external files directory is a place the app itself can open through a file
        // URI.
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(f)) {
            // PNG is lossless, so the exact file bytes can later be compared with what the server
            // serves.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    private static byte[] served(String url) throws Exception {
        // The stored URL is first made absolute by the app's own helper, then read whole.
        try (InputStream in = new URL(AppUtils.toAbsoluteFileUrl(url)).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void goodSeedWithAPhotoFromTheAlbum() throws Exception {
        // The nanosecond suffix keeps the account new on every run.
        String token = signIn("pia" + System.nanoTime() + "@example.com");
        FragmentActivity main = (FragmentActivity) launch();
        allowPermissions(main); // the wall's location question: yes
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        settle();
        click(frag(main, "seed_new").getView().findViewById(R.id.btn_seed_menu_good));
        View form = frag(main, "seed_new_good").getView();
        ((EditText) form.findViewById(R.id.et_seed_content)).setText("Planted a tree");
        click(form.findViewById(R.id.btn_seed_virtue));
        click(frag(main, "seed_virtue_menu").getView().findViewById(R.id.btn_virtue_honest));
        // The photo button opens the "seed_new_photo" chooser, whose album entry starts the
        // GET_CONTENT request.
        click(form.findViewById(R.id.btn_seed_photo));
        click(frag(main, "seed_new_photo").getView().findViewById(R.id.seed_from_album));
        allowPermissions(main); // may the app read the pictures: yes
        File tree = picture("tree.png", 4, 3);
        // picked from the picker's Downloads (a "raw:" id, no row number), or a document that is no image, video or
        // audio: the app has no path for it and says so; the user tries again
        for (Uri picked : new Uri[]{document("com.android.providers.downloads.documents", "raw:" + tree.getPath()),
                document("com.android.providers.media.documents", "document:7")}) {
            // Each rejected pick ends in an error dialog titled text_error; its OK closes it, then
            // the chooser and album are opened again, because pickFromAlbum used up the previous
            // request.
            pickFromAlbum(main, picked);
            AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(main.getString(R.string.text_error), ((TextView) error.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
            click(error.getButton(AlertDialog.BUTTON_POSITIVE));
            click(form.findViewById(R.id.btn_seed_photo));
            click(frag(main, "seed_new_photo").getView().findViewById(R.id.seed_from_album));
        }
        // A plain file URI is accepted, and the chooser closes with the photo shown in the form.
        pickFromAlbum(main, Uri.fromFile(tree));
        assertNull(frag(main, "seed_new_photo")); // the picker is gone, the photo is in the form
        assertEquals(View.VISIBLE, form.findViewById(R.id.iv_seed_photo).getVisibility());
        shadowOf(main).clickMenuItem(R.id.action_check);
        waitFor("done overlay", () -> main.findViewById(R.id.tv_finish_message) != null);

        Map<?, ?> seed = (Map<?, ?>) ((List<?>) call("/seed", token).get("seeds")).get(0);
        assertEquals("Planted a tree", seed.get("content"));
        // Byte for byte: the server keeps the uploaded file unchanged.
        assertArrayEquals(Files.readAllBytes(tree.toPath()), served((String) seed.get("photo_url")));
        // The single-seed request returns the same URL as the seed list.
        assertEquals(seed.get("photo_url"), call("/goodseed/one", token, "id", seed.get("id")).get("photo_url"));
    }

    /**
     * From the launcher to my profile's form, whose photo the user picks from the album: returns the main screen (kept
     * under its controller: it went behind the album app) as it comes back, before it resumes.
     */
    private static ActivityController<MainActivity> profilePhotoPicked(File picture) {
        // The controller is kept, so the screen can be paused, stopped and restarted as when
        // another app covers it.
        ActivityController<MainActivity> screen = launchMain();
        FragmentActivity main = screen.get();
        settle();
        allowPermissions(main); // the wall's location question: yes
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(4).select();
        settle();
        shadowOf(main).clickMenuItem(R.id.action_edit);
        settle();
        click(((PersonHostFragment) frag(main, "person")).getChildFragmentManager().findFragmentByTag("person_config").getView().findViewById(R.id.siv_person_avatar));
        // Granted in advance, so no permission dialog comes up and none has to be answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE); // granted before
        click(frag(main, "seed_new_photo").getView().findViewById(R.id.seed_from_album));
        // Pausing and stopping first means the picked picture arrives while the screen is
        // restarted but not yet resumed.
        screen.pause().stop(); // the album app comes up
        screen.restart();
        pickFromAlbum(main, Uri.fromFile(picture));
        return screen;
    }

    @Test
    public void profilePhotoFromTheAlbumIsCroppedAndUploaded() throws Exception {
        String me = "nils" + System.nanoTime() + "@example.com";
        String token = signIn(me);
        ActivityController<MainActivity> screen = profilePhotoPicked(picture("face.png", 5, 2));
        FragmentActivity main = screen.get();
        screen.resume();
        settle();
        // the crop screen shows the picture; its check saves the crop and returns to the form
        PersonHostFragment host = (PersonHostFragment) frag(main, "person");
        Fragment form = host.getChildFragmentManager().findFragmentByTag("person_config");
        Fragment crop = host.getChildFragmentManager().findFragmentByTag("crop");
        // The picture loads in the background; the crop view's bitmap is set only when loading
        // ends.
        waitFor("the picture to crop", () -> ((CropView) crop.getView().findViewById(R.id.crop_view)).getImageBitmap() != null);
        shadowOf(main).clickMenuItem(R.id.action_check);
        settle();
        assertFalse(crop.isAdded());
        assertTrue(form.isVisible());
        shadowOf(main).clickMenuItem(R.id.action_save);
        waitFor("my page", () -> !form.isAdded());

        String icon = (String) call("/account/info", token, "account", me).get("icon_url");
        // A 5×2 picture in an upright crop frame keeps its full height of 2 and loses some of its
        // width, so the stored image is 2 high and narrower than 5.
        Bitmap stored = BitmapFactory.decodeByteArray(served(icon), 0, served(icon).length);
        assertEquals(2, stored.getHeight()); // the part of the picture the (upright) crop screen showed: its sides cut
        assertTrue(stored.getWidth() < 5);
        ImageView avatar = host.getChildFragmentManager().findFragmentByTag("person_info").getView().findViewById(R.id.iv_person_info_avatar);
        // The avatar on my page is reloaded from the uploaded icon, so its size must match the
        // stored image.
        waitFor("my page's avatar", () -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == stored.getWidth()
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getHeight() == 2);
    }

    @Test
    public void theCropScreenTurnedWhileThePictureLoadsShowsItOnceLoaded() throws Exception {
        signIn("nils" + System.nanoTime() + "@example.com");
        ActivityController<MainActivity> screen = profilePhotoPicked(picture("face.png", 5, 2));
        List<Runnable> held = new ArrayList<>();
        // Tasks are collected instead of run, so the loading dialog stays up while the screen is
        // recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the picture takes its time to load
        screen.resume();
        settle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof ProgressDialog && loading.isShowing());
        // Recreation destroys the old screen, and its loading dialog must be dismissed with it.
        screen.recreate(); // the screen turns meanwhile
        assertFalse(loading.isShowing());
        // The executor is restored and the held tasks run on the real pool, so the load finishes
        // only after the turn.
        ShadowPausedAsyncTask.overrideExecutor(null);
        held.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        // The crop fragment is looked up again in the recreated screen, because it is the one that
        // must show the picture.
        Fragment crop = ((PersonHostFragment) frag(screen.get(), "person")).getChildFragmentManager().findFragmentByTag("crop");
        waitFor("the picture to crop", () -> ((CropView) crop.getView().findViewById(R.id.crop_view)).getImageBitmap() != null);
    }
}
