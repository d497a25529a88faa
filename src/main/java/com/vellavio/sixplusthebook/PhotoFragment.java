/*
 * Lets the user take a new picture with the system camera app or pick an existing image through a
 * content chooser, then hands the resulting file path back to a host. The host supplies two
 * callbacks: CaptureListener hears when an external pick starts or is abandoned, and
 * PhotoResultListener receives the path. Each button checks runtime permissions first; if any are
 * missing it requests them and carries on from onRequestPermissionsResult. The fragment removes
 * itself from its manager before starting the external activity. onActivityResult maps request
 * code 1 (camera) or 2 (album) to a path, then pops the back stack or shows an error dialog.
 * Listener references survive recreation as fragment tags saved in the state bundle and looked up
 * again in onCreateView.
 */
package com.vellavio.sixplusthebook;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.helper.AppConstants;
import app.helper.AppUtils;

import java.io.File;

// album/cambera
public class PhotoFragment extends Fragment {
    /**
     * Called with true just before the camera or chooser activity starts, and with false only when
     * that activity returns without RESULT_OK; a successful or failed result never reports false.
     */
    public interface CaptureListener {
        void onLoadingChanged(boolean loading);
    }

    /**
     * Receives a non-empty path: the fixed camera output path after a capture, or the path
     * resolved from the chosen content Uri after an album pick.
     */
    public interface PhotoResultListener {
        void onPhotoPicked(String result);
    }

    /**
     * Both are plain references set through the setters or restored from saved tags, and onDestroy
     * clears them. Without photoListener, neither launchCamera nor pickFromAlbum starts an
     * activity.
     */
    private CaptureListener photoListener = null;
    private PhotoResultListener resultListener = null;

    /**
     * Single-button dialog; pressing OK pops the parent manager's back stack, so after an error
     * navigation waits for the user.
     */
    private void showErrorDialog() {
        new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.text_error)
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goBack();
                    }
                })
                .show();
    }

    // permission granted, call system camera app
    private void launchCamera() {
        // Runs before the output file under AppConstants.storageDirectory is referenced below.
        AppUtils.ensureCacheDirectory();

        // The removal is committed as an ordinary asynchronous transaction, so the intent building
        // and startActivityForResult below still run on this instance.
        reloadSelf();
        if(photoListener != null) {
            photoListener.onLoadingChanged(true);
            Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes to a fixed temp.jpg, so each capture overwrites the previous one.
            // FileProvider turns the file into a content Uri under the app's provider authority
            // for the camera app to write through.
            File file = new File(AppConstants.storageDirectory, "temp.jpg");
            i.putExtra(MediaStore.EXTRA_OUTPUT,
                    FileProvider.getUriForFile(requireActivity(),
                            "com.vellavio.sixplusthebook.provider", file));

            // Request code 1 tells onActivityResult that the result came from the camera.
            startActivityForResult(i, 1);
        }
    }

    private void pickFromAlbum() {
        if(photoListener != null) {
            photoListener.onLoadingChanged(true);
            reloadSelf();

            Intent i = new Intent();
            i.setType("image/*");
            i.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(i, 2);
        }
    }

    /**
     * Pops the parent manager's back stack; used after a handled result, from the error dialog and
     * from a tap on the background.
     */
    private void goBack() {
        getParentFragmentManager().popBackStack();
    }

    /**
     * Removes this fragment with a close transition instead of popping the back stack.
     */
    private void reloadSelf() {
        FragmentManager manager = getParentFragmentManager();
        manager.beginTransaction()
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
                .remove(this)
                .commit();
    }

    /**
     * Takes no arguments; listeners have to be attached with the setters after creation.
     */
    public static PhotoFragment newInstance() {
        return new PhotoFragment();
    }

    public void setPhotoListener(CaptureListener listener) {
        photoListener = listener;
    }

    public void setResultListener(PhotoResultListener listener) {
        resultListener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Starts empty, so an unknown request code or an album result without a Uri falls into the
        // error branch below.
        String photoPath = "";
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1:
                    // The path is storageDirectory concatenated directly with temp.jpg, with no
                    // separator inserted.
                    photoPath = AppConstants.storageDirectory + "temp.jpg";
                    break;
                case 2:
                    Uri uri = data.getData();
                    if(uri != null)
                        photoPath = AppUtils.getRealPathFromUri(uri, true);
                    break;
            }

            // Success needs a result listener and a non-empty path. Otherwise the dialog is shown,
            // and the early return skips goBack, leaving navigation to the dialog's OK button.
            if(resultListener != null && photoPath != null && !photoPath.isEmpty())
                resultListener.onPhotoPicked(photoPath);
            else {
                showErrorDialog();
                return;
            }
        } else if(photoListener != null) {
            photoListener.onLoadingChanged(false);
        }

        goBack();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_seed_new_photo, container, false);

        // After recreation the listener fields are empty, so they are recovered by looking up
        // fragments by the tags stored in onSaveInstanceState. A found fragment is used only if it
        // implements the matching interface.
        if(savedInstanceState != null) {
            String photoTag = savedInstanceState.getString("listener_tag");
            Fragment holder = AppUtils.findFragment(getParentFragmentManager(), getActivity(), photoTag);
            if(holder != null && holder instanceof CaptureListener)
                photoListener = (CaptureListener) holder;

            String resultTag = savedInstanceState.getString("result_tag");
            holder = AppUtils.findFragment(getParentFragmentManager(), getActivity(), resultTag);
            if(holder != null && holder instanceof PhotoResultListener)
                resultListener = (PhotoResultListener) holder;
        }

        // launch camera
        view.findViewById(R.id.seed_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check for permissions first
                if(ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    launchCamera();
                } else {
                    // Below API 23 permissions are granted at install time, so no request is made
                    // and a failed check makes the click do nothing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[]  permissions = new String[] { Manifest.permission.CAMERA , Manifest.permission.WRITE_EXTERNAL_STORAGE };
                        requestPermissions(permissions, 1001);
                    }
                }
            }
        });

        view.findViewById(R.id.seed_from_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Album access needs only READ_EXTERNAL_STORAGE, which is requested under code
                // 1002 when it is missing.
                if(ContextCompat.checkSelfPermission(requireActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED) {
                    pickFromAlbum();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[]  permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
                        requestPermissions(permissions, 1002);
                    }
                }
            }
        });

        // A tap on the root view outside the two buttons pops the back stack, dismissing the
        // chooser.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        // Clearing the listeners keeps the destroyed fragment from holding on to its hosts; the
        // saved tags allow recovery after recreation.
        resultListener = null;
        photoListener = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The check relies on the order in which the permissions were requested: index 0 is CAMERA
        // and index 1 is WRITE_EXTERNAL_STORAGE. If either is denied, nothing further happens.
        if(requestCode == 1001) {
            // 其它權限可以在這邊比較
            if(permissions[0].equals(Manifest.permission.CAMERA) &&
                    permissions[1].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                    grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            }
        } else if(requestCode == 1002) {
            if(permissions[0].equals(Manifest.permission.READ_EXTERNAL_STORAGE) &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickFromAlbum();
            }
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Tags are written only when a CaptureListener exists. Each listener is cast to Fragment
        // to read its tag, so the cast requires both listeners to be Fragment instances.
        if(photoListener != null) {
            outState.putString("listener_tag", ((Fragment)photoListener).getTag());
            outState.putString("result_tag", ((Fragment)resultListener).getTag());
        }
    }
}
