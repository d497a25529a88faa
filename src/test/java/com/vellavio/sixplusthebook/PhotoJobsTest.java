package com.vellavio.sixplusthebook;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.helper.AppUtils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Photos: a good seed's photo from the album (issue 12 job 2) and the profile's photo, cropped (issue 14 job 5). */
public class PhotoJobsTest extends AppTestBase {

    private static Map<?, ?> call(String path, String token, Object... kv) {
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        for (int i = 0; i < kv.length; i += 2) body.put((String) kv[i], kv[i + 1]);
        return (Map<?, ?>) server.handle(path, body, new HashMap<>());
    }

    private static Fragment frag(FragmentActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static void click(View v) {
        v.performClick();
        settle();
    }

    /** The user answers the permission dialog that is up (e.g. the wall's location), as the system reports it back. */
    private static void answerPermissions(Activity main, boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, answer);
        settle();
    }

    /** The album app: the user picks the given picture, handed back as the album does. */
    private static void pickFromAlbum(Activity main, File picture) {
        Intent asked = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
        shadowOf(main).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        settle();
    }

    private static File picture(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        // a 1x1 PNG
        Files.write(f.toPath(), android.util.Base64.decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0));
        return f;
    }

    private static byte[] served(String url) throws Exception {
        try (InputStream in = new URL(AppUtils.toAbsoluteFileUrl(url)).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void goodSeedWithAPhotoFromTheAlbum() throws Exception {
        String token = signIn("pia" + System.nanoTime() + "@example.com");
        FragmentActivity main = (FragmentActivity) launch();
        answerPermissions(main, false); // the wall's location question: not now
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        settle();
        click(frag(main, "seed_new").getView().findViewById(R.id.btn_seed_menu_good));
        View form = frag(main, "seed_new_good").getView();
        ((EditText) form.findViewById(R.id.et_seed_content)).setText("Planted a tree");
        click(form.findViewById(R.id.btn_seed_virtue));
        click(frag(main, "seed_virtue_menu").getView().findViewById(R.id.btn_virtue_honest));
        click(form.findViewById(R.id.btn_seed_photo));
        click(frag(main, "seed_new_photo").getView().findViewById(R.id.seed_from_album));
        answerPermissions(main, true); // may the app read the pictures: yes
        File tree = picture("tree.png");
        pickFromAlbum(main, tree);
        assertNull(frag(main, "seed_new_photo")); // the picker is gone, the photo is in the form
        assertEquals(View.VISIBLE, form.findViewById(R.id.iv_seed_photo).getVisibility());
        shadowOf(main).clickMenuItem(R.id.action_check);
        waitFor("done overlay", () -> main.findViewById(R.id.tv_finish_message) != null);

        Map<?, ?> seed = (Map<?, ?>) ((List<?>) call("/seed", token).get("seeds")).get(0);
        assertEquals("Planted a tree", seed.get("content"));
        assertArrayEquals(Files.readAllBytes(tree.toPath()), served((String) seed.get("photo_url")));
        assertEquals(seed.get("photo_url"), call("/goodseed/one", token, "id", seed.get("id")).get("photo_url"));
    }
}
