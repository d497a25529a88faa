/*
 * Shows an image file in a crop view, loads and shrinks it in the background, and writes the
 * user's crop to a cache JPEG whose path goes to an ImageSaveListener. The path arrives as the
 * "param1" argument and is read in onCreate. CropTask then decodes it off the main thread, and
 * onPostExecute puts the bitmap into cropView. Across recreation, onSaveInstanceState parks the
 * current bitmap in AppPrefs and onCreateView takes it back. The listener is found again by the
 * tag saved in the same bundle. The check menu item calls saveCroppedImage, which blocks until the
 * file is written.
 */
package com.vellavio.sixplusthebook;

import android.app.ProgressDialog;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.lyft.android.scissors.CropView;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import app.helper.AppConstants;
import app.helper.AppUtils;
import app.prefs.AppPrefs;

public class CropFragment extends Fragment {
    /**
     * Assigned in onCreateView, so saveCroppedImage and onSaveInstanceState must only run once the
     * view exists.
     */
    private CropView cropView = null;
    /**
     * Non-null while a load is in flight, so at most one CropTask runs. It is cleared by
     * onPostExecute, onCancelled or onDetach.
     */
    private CropTask cropTask = null;

    /**
     * Kept non-null: a missing saved value is replaced by an empty string in onCreate.
     */
    private String imagePath = "";

    /**
     * Must be a Fragment, because onSaveInstanceState casts it to Fragment to store its tag. It is
     * dropped in onDetach.
     */
    private ImageSaveListener listener;

    public CropFragment() {
        // Required public constructor
    }

    /**
     * Stores the path under "param1", the same key onCreate and onSaveInstanceState use.
     */
    public static CropFragment newInstance(String imagePath) {
        CropFragment fragment = new CropFragment();

        Bundle args = new Bundle();
        args.putString("param1", imagePath);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Only the image path goes into the arguments bundle; the book values are passed straight to
     * initArgs.
     */
    public static CropFragment newInstanceWithExtras(String imagePath, int bookType, String bookName, String bookChapter, String bookPages) {
        CropFragment fragment = new CropFragment();

        Bundle args = new Bundle();
        args.putString("param1", imagePath);
        fragment.setArguments(args);
        fragment.initArgs(bookType, bookName, bookChapter, bookPages);

        return fragment;
    }

    public void setListener(ImageSaveListener l) {
        listener = l;
    }

    private void initArgs(int bookType, String bookName, String bookChapter, String bookPages) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imagePath = getArguments().getString("param1");
        }

        // Saved state overrides the arguments. For example, a saved bundle without "param1" leaves
        // imagePath as "" even if the arguments held a path.
        if (savedInstanceState != null) {
            imagePath = savedInstanceState.getString("param1");
            if (imagePath == null) {
                imagePath = "";
            }

            // Restore listener
            if (listener == null) {
                // The tag exists only if a listener was set when state was saved. The fragment
                // found is used only if it implements ImageSaveListener.
                String listenerTag = savedInstanceState.getString("listener_tag");
                Fragment fragment = AppUtils.findFragment(getParentFragmentManager(), getActivity(), listenerTag);
                if (fragment != null && fragment instanceof CropFragment.ImageSaveListener) {
                    listener = (CropFragment.ImageSaveListener) fragment;
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items contributed by the host or other fragments, so only the check item from
        // R.menu.check remains.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.check, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_crop, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(getActivity(), toolbar, R.drawable.action_back, R.string.title_crop_photo);

        cropView = view.findViewById(R.id.crop_view);
        // Fresh start: decode the file. The null check stops a second task from starting over one
        // already running.
        if (savedInstanceState == null) {
            // Load image async
            if (cropTask == null) {
                cropTask = new CropTask();
                cropTask.execute();
            }
        } else {
            // Restored the cropped bitmap
            Bitmap bitmap = AppPrefs.getInstance().takeBitmap();
            // A parked bitmap avoids decoding the file again. With none, the load is started again
            // unless one is still running.
            if (bitmap != null){
                cropView.setImageBitmap(bitmap);
            } else if (cropTask == null) {
                // Not loaded before the screen was rebuilt: load again
                cropTask = new CropTask();
                cropTask.execute();
            }
        }

        RelativeLayout rlCropOverlay = view.findViewById(R.id.rl_crop_overlay);

        // Allow Fragment to use menu item
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDetach() {
        // The dialog is dismissed before cancelling so it does not outlive the screen.
        // cancel(true) interrupts the thread blocked in Glide's get().
        if (cropTask != null) {
            cropTask.progressDialog.dismiss();
            cropTask.cancel(true);
            cropTask = null;
        }

        super.onDetach();
        // Cleared after detaching so no save result reaches a host that is gone.
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Back press
            case android.R.id.home:
                // Leaves the crop screen without writing a file.
                getParentFragmentManager().popBackStack();
                break;

            case R.id.action_check:
                saveCroppedImage();
                break;
        }

        // Both branches still fall through to the superclass, whose return value is passed on.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The path is saved so the image can be decoded again if no bitmap was parked.
        outState.putString("param1", imagePath);
        if (listener != null) {
            outState.putString("listener_tag", ((Fragment) listener).getTag());
        }

        // Save cropped bitmap
        Bitmap bitmap = cropView.getImageBitmap();
        // Only a loaded bitmap is parked; otherwise onCreateView falls back to a fresh CropTask.
        if (bitmap != null) {
            AppPrefs.getInstance().setBitmap(bitmap);
        }
    }

    /**
     * Runs on the calling thread and waits in result.get() until the crop is written as a JPEG at
     * quality 85 to "temp_crop.jpg" in the cache. The same name is used on every save. With a
     * listener, the absolute path is passed to it; without one, the activity goes back. Failures
     * are only printed.
     */
    public void saveCroppedImage() {
        // Save to cache storage
        File file = AppUtils.getCacheFile("temp_crop.jpg");

        // Obtain cropped image
        Future<Void> result = cropView.extensions().crop().format(Bitmap.CompressFormat.JPEG).quality(85).into(file);


        try {
            result.get();
            if (listener != null) {
                listener.onImageSaved(file.getAbsolutePath());
            } else {
                getActivity().onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface ImageSaveListener {
        void onImageSaved(String filename);
    }

    /**
     * Result convention: null means the bitmap is ready, and any other string is shown as a toast.
     */
    private class CropTask extends AsyncTask<String, Void, String> {
        ProgressDialog progressDialog;
        Bitmap croppedBitmap = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Do nothing if this task was cancelled
            if (isCancelled()) {
                return;
            }

            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.text_loading));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            // Check whether fragment is attached to an Activity
            if (!isAdded()) {
                return "";
            }

            // Do nothing if this task was cancelled
            if (isCancelled()) {
                return "";
            }

            // Limit maximum resolution
            try {
                // Both Glide caches are bypassed, so each load reads the file fresh rather than
                // reusing an earlier decode.
                croppedBitmap = Glide.with(SixBookApplication.getInstance())
                        .load(imagePath)
                        .asBitmap()
                        .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .into(-1, -1)
                        .get();

                // Delete previous temporary file
                String tempFile = AppConstants.storageDirectory + "temp.jpg";
                // Removes "temp.jpg" from the storage directory before a new image is prepared.
                AppUtils.deleteFile(tempFile);

                // Scale to a smaller image if exceeded image resolution
                int width = croppedBitmap.getWidth();
                int height = croppedBitmap.getHeight();

                // Scales so the longer side becomes 2560 and keeps the aspect ratio, with integer
                // division. Example: 4000x3000 gives 4000*2560/4000 = 2560 by 3000*2560/4000 =
                // 1920.
                if (width > 2560 || height > 2560) {
                    int biggerSize = (width > height) ? width : height;
                    width = width * 2560 / biggerSize;
                    height = height * 2560 / biggerSize;

                    croppedBitmap = Bitmap.createScaledBitmap(croppedBitmap, width, height, false);
                }

                return null;
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the caught exception cleared, so the thread
                // still reports the cancel.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            // Both caught failures fall through to the generic error text.
            return getString(R.string.text_error);
        }

        @Override
        protected void onCancelled(String result) {
            // Freeing the field lets onCreateView start a new load later.
            super.onCancelled(result);

            // Clear task
            cropTask = null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // Clear task
            cropTask = null;

            // Do nothing if this task was cancelled
            if (isCancelled()) {
                return;
            }

            progressDialog.dismiss();

            // A bitmap is shown only when the result is null and the decode produced one; any
            // other result goes to a toast.
            if (result == null && croppedBitmap != null) {
                cropView.setImageBitmap(croppedBitmap);
            } else {
                Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
            }
        }
    }
}
