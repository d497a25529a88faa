package com.vellavio.sixplusthebook;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Calendar;

import app.helper.AppConstants;
import app.helper.AppSingleton;
import app.helper.AppUtils;
import app.helper.DateUtils;
import app.prefs.AppPrefs;
import app.prefs.VirtueData;
import model.NoticeCache;

/**
 * The seed form, opened from the new-seed menu (tag "seed_new_good") for a good or a bad seed,
 * and from the book (tag "fragment_seed_edit") to edit a seed of the day. A new good seed goes to
 * /goodseed/create and ends in the done overlay; a new bad seed goes on to its todo
 * (SeedTodoFragment), which creates both; an edited seed goes to /goodseed|badseed/create with its id.
 */
public class SeedNewGoodFragment extends Fragment implements FragmentSeedMenuVirtue.VirtueTabListener,
        PhotoFragment.PhotoResultListener, PhotoFragment.CaptureListener {

    /**
     * Marks that no virtue is chosen yet; it differs from -1, which onCustomVirtueChosen uses for
     * a typed caption, and submitSeed refuses to send it.
     */
    private static final int NO_VIRTUE = -2;

    private boolean good = true;
    /**
     * Non-null means editing: it changes the title, sends the seed's id, leaves out date, time,
     * slot and commitment, and makes a successful save pop back instead of showing the done
     * message.
     */
    private NoticeCache.Seed seed = null;
    private int virtueIndex = NO_VIRTUE;
    private String virtueCaption = "";
    /**
     * Index 0-3 of the chosen mood button; it matches the positions in moodButtons.
     */
    private int mood = 0;
    /**
     * Local file path of a newly picked photo, empty when none; showPhoto prefers it over the
     * edited seed's photoUrl.
     */
    private String photoPath = "";
    private boolean submitted = false;
    /**
     * Non-null while a save is running; submitSeed returns at once while it is set, so a second
     * tap sends nothing.
     */
    private SaveSeedTask saveTask = null;

    private Toolbar toolbar = null;
    private EditText contentEdit = null;
    private Button virtueButton = null;
    private ImageButton[] moodButtons = new ImageButton[4];
    private CheckBox publicCheckBox = null;
    private EditText locationEdit = null;
    private View commitmentLayout = null;
    private EditText commitmentDaysEdit = null;
    private EditText commitmentHoursEdit = null;
    private ImageView photoView = null;
    private ProgressBar photoProgress = null;

    /**
     * Kept in the same order as moodButtons and AppConstants.emojiIcons, so position i of each is
     * mood i.
     */
    private static final int[] moodButtonIds = new int[] {
            R.id.ibtn_seed_mood_0, R.id.ibtn_seed_mood_1, R.id.ibtn_seed_mood_2, R.id.ibtn_seed_mood_3
    };

    /**
     * The kind goes into the arguments so that a recreated fragment gets it back in onCreate.
     */
    public static SeedNewGoodFragment newInstance(boolean good) {
        SeedNewGoodFragment fragment = new SeedNewGoodFragment();
        Bundle args = new Bundle();
        args.putBoolean("good", good);
        fragment.setArguments(args);
        return fragment;
    }

    public SeedNewGoodFragment() {
    }

    /**
     * Writes the arguments as well, so that a recreated fragment keeps the new kind; showKind
     * returns early if the view is not built yet.
     */
    public void setGoodFlag(boolean good) {
        this.good = good;
        if (getArguments() != null)
            getArguments().putBoolean("good", good);
        showKind();
    }

    // The seed of the book to edit; its values fill the form.
    public void setSeed(NoticeCache.Seed seed) {
        // The seed must be non-null because its fields are read straight away; the local photo is
        // cleared so that the seed's own photoUrl is shown.
        this.seed = seed;
        virtueIndex = seed.virtueIndex;
        virtueCaption = seed.virtueCaption;
        mood = seed.mood;
        photoPath = "";
        // Fills the views only if they exist; otherwise onCreateView calls showValues once it has
        // built them.
        showValues();
    }

    // Empties the form for a new seed.
    public void resetSeedForm() {
        // submitted is cleared too, so the next onHiddenChanged does not empty the form again.
        seed = null;
        virtueIndex = NO_VIRTUE;
        virtueCaption = "";
        mood = 0;
        photoPath = "";
        submitted = false;
        showValues();
    }

    // The bad seed went on to its todo and is being saved: the form starts empty when shown again.
    public void markSubmitted() {
        submitted = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments override the default of true; a missing key also yields true.
        if (getArguments() != null)
            good = getArguments().getBoolean("good", true);
        // Only the field values are restored here; content and location live in the views and are
        // restored in onCreateView.
        if (savedInstanceState != null) {
            virtueIndex = savedInstanceState.getInt("virtue_index", NO_VIRTUE);
            virtueCaption = savedInstanceState.getString("virtue_caption", "");
            mood = savedInstanceState.getInt("mood", 0);
            photoPath = savedInstanceState.getString("photo_path", "");
            submitted = savedInstanceState.getBoolean("submitted", false);
            // re-attach the open pickers to this form
            FragmentManager fm = getParentFragmentManager();
            // A recreated picker no longer points at this new instance, so the listeners are set
            // again, found by the same tags showVirtueMenu and showPhotoPicker use.
            Fragment virtueMenu = fm.findFragmentByTag("seed_virtue_menu");
            if (virtueMenu instanceof FragmentSeedMenuVirtue)
                ((FragmentSeedMenuVirtue) virtueMenu).setListener(this);
            Fragment photo = fm.findFragmentByTag("seed_new_photo");
            if (photo instanceof PhotoFragment) {
                ((PhotoFragment) photo).setPhotoListener(this);
                ((PhotoFragment) photo).setResultListener(this);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_seed_new_good, container, false);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        contentEdit = (EditText) view.findViewById(R.id.et_seed_content);
        virtueButton = (Button) view.findViewById(R.id.btn_seed_virtue);
        publicCheckBox = (CheckBox) view.findViewById(R.id.cbox_seed_public);
        locationEdit = (EditText) view.findViewById(R.id.et_seed_location);
        commitmentLayout = view.findViewById(R.id.ll_seed_commitment);
        commitmentDaysEdit = (EditText) view.findViewById(R.id.et_seed_commitment_days);
        commitmentHoursEdit = (EditText) view.findViewById(R.id.et_seed_commitment_hours);
        photoView = (ImageView) view.findViewById(R.id.iv_seed_photo);
        photoProgress = (ProgressBar) view.findViewById(R.id.pb_seed_photo);

        // Each button shows its emoji, and a tap stores that button's position, captured in a
        // final local, as the mood before showMood re-highlights the buttons.
        for (int i = 0; i < moodButtons.length; i++) {
            moodButtons[i] = (ImageButton) view.findViewById(moodButtonIds[i]);
            moodButtons[i].setImageResource(AppConstants.emojiIcons[i]);
            final int index = i;
            moodButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mood = index;
                    showMood();
                }
            });
        }
        virtueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showVirtueMenu();
            }
        });
        view.findViewById(R.id.btn_seed_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPhotoPicker();
            }
        });
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // tapping the photo takes it away
                photoPath = "";
                // This clears photoUrl on the Seed object that setSeed was given, so the change
                // shows wherever that object is held, even if the edit is never saved.
                if (seed != null)
                    seed.photoUrl = "";
                showPhoto();
            }
        });

        // showValues empties content and location, so the saved text has to be applied after it or
        // it would be wiped.
        showKind();
        showValues();
        if (savedInstanceState != null) {
            contentEdit.setText(savedInstanceState.getString("content", ""));
            locationEdit.setText(savedInstanceState.getString("location", ""));
        }
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            if (submitted)
                resetSeedForm();
            showKind();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Drops items already in the menu so only the check action remains.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.check, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The keyboard is hidden before either action, if the fragment is attached and its view
        // exists.
        if (isAdded() && contentEdit != null)
            AppUtils.hideKeyboardIfFocused(getActivity(), contentEdit);
        switch (item.getItemId()) {
            case R.id.action_check:
                submitSeed();
                return true;
            case android.R.id.home:
                getParentFragmentManager().popBackStack();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The text fields are saved only if the view was built; onCreateView reads them back.
        super.onSaveInstanceState(outState);
        outState.putInt("virtue_index", virtueIndex);
        outState.putString("virtue_caption", virtueCaption);
        outState.putInt("mood", mood);
        outState.putString("photo_path", photoPath);
        outState.putBoolean("submitted", submitted);
        if (contentEdit != null) {
            outState.putString("content", contentEdit.getText().toString());
            outState.putString("location", locationEdit.getText().toString());
        }
    }

    @Override
    public void onDestroy() {
        // Cancelling makes the task run onCancelled instead of onPostExecute, which dismisses its
        // dialog.
        if (saveTask != null) {
            saveTask.cancel(true);
            saveTask = null;
        }
        super.onDestroy();
    }

    @Override
    public void onVirtueChosen(int index) {
        // When the "virtue_extra" flag is "1", the caption comes from the extra list, or is empty
        // for an index out of range. Otherwise it comes from the slot title, falling back to the
        // built-in string for that index when there is no slot.
        virtueIndex = index;
        if (AppPrefs.getInstance().getFlag("virtue_extra").equals("1")) {
            String[] extra = VirtueData.getInstance().getExtraVirtues();
            virtueCaption = index >= 0 && index < extra.length ? extra[index] : "";
        } else {
            VirtueData.Slot slot = VirtueData.getInstance().getSlot(index);
            virtueCaption = slot == null ? getString(AppConstants.virtueStrings[index]) : slot.getTitle();
        }
        closeVirtueMenu();
    }

    @Override
    public void onCustomVirtueChosen(int index, String caption) {
        // -1 marks a typed virtue; the index argument is not used, only the caption.
        virtueIndex = -1;
        virtueCaption = caption;
        closeVirtueMenu();
    }

    @Override
    public void onPhotoPicked(String result) {
        photoPath = result;
        showPhoto();
    }

    @Override
    public void onLoadingChanged(boolean loading) {
        if (photoProgress != null)
            photoProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    private void showKind() {
        // Does nothing before the view exists or when detached; an edit title takes precedence
        // over the good or bad title.
        if (toolbar == null || !isAdded())
            return;
        int title = seed != null ? R.string.seed_edit_title
                : (good ? R.string.seed_new_good_title : R.string.seed_new_bad_title);
        AppUtils.setupToolbar(getActivity(), toolbar, R.drawable.action_back, title);
        // bad seeds stay private and have a commitment
        publicCheckBox.setVisibility(good ? View.VISIBLE : View.GONE);
        // The commitment row is shown only for a new bad seed, because submitSeed sends
        // commitment_time only in that case.
        commitmentLayout.setVisibility(!good && seed == null ? View.VISIBLE : View.GONE);
    }

    private void showValues() {
        // Location and the public box are filled from saved preferences even when editing, not
        // from the seed; the commitment fields are emptied every time.
        if (contentEdit == null)
            return;
        AppPrefs prefs = AppPrefs.getInstance();
        contentEdit.setText(seed != null ? seed.content : "");
        locationEdit.setText(prefs.getFlag("city"));
        publicCheckBox.setChecked(prefs.isDefaultPublic());
        commitmentDaysEdit.setText("");
        commitmentHoursEdit.setText("");
        showVirtue();
        showMood();
        showPhoto();
        showKind();
    }

    private void showVirtue() {
        if (virtueButton == null)
            return;
        // With no virtue the prompt shows without an icon; any other index, including -1 for a
        // typed virtue, shows the caption with the icon VirtueData gives for it.
        if (virtueIndex == NO_VIRTUE) {
            virtueButton.setText(R.string.seed_choose_virtue);
            virtueButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            virtueButton.setText(virtueCaption);
            virtueButton.setCompoundDrawablesWithIntrinsicBounds(VirtueData.getInstance().getIconRes(virtueIndex), 0, 0, 0);
        }
    }

    private void showMood() {
        for (int i = 0; i < moodButtons.length; i++) {
            if (moodButtons[i] != null)
                moodButtons[i].setActivated(i == mood);
        }
    }

    private void showPhoto() {
        if (photoView == null)
            return;
        // The local photo comes first, then the edited seed's URL; otherwise the old image is
        // cleared and the view is hidden.
        if (!photoPath.isEmpty()) {
            photoView.setVisibility(View.VISIBLE);
            Glide.with(photoView.getContext()).load(new File(photoPath)).centerCrop().into(photoView);
        } else if (seed != null && !seed.photoUrl.isEmpty()) {
            photoView.setVisibility(View.VISIBLE);
            Glide.with(photoView.getContext()).load(AppUtils.toAbsoluteFileUrl(seed.photoUrl)).centerCrop().into(photoView);
        } else {
            photoView.setImageDrawable(null);
            photoView.setVisibility(View.GONE);
        }
    }

    private void showVirtueMenu() {
        // The menu is added over the overlay with a back-stack entry, so Back closes it, and it is
        // preselected with the current choice.
        FragmentManager fm = getParentFragmentManager();
        FragmentSeedMenuVirtue fragment = FragmentSeedMenuVirtue.newInstance();
        fragment.setListener(this);
        fragment.setSelection(virtueIndex, virtueCaption);
        fm.beginTransaction()
                .add(R.id.llMainOverlay, fragment, "seed_virtue_menu")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    private void closeVirtueMenu() {
        // The button is refreshed first, and the back stack is popped only while the menu is still
        // there, so another entry is not popped.
        showVirtue();
        if (isAdded() && getParentFragmentManager().findFragmentByTag("seed_virtue_menu") != null)
            getParentFragmentManager().popBackStack();
    }

    private void showPhotoPicker() {
        // Replace removes any fragment already in the overlay before the picker is shown.
        PhotoFragment fragment = PhotoFragment.newInstance();
        fragment.setPhotoListener(this);
        fragment.setResultListener(this);
        getParentFragmentManager().beginTransaction()
                .replace(R.id.llMainOverlay, fragment, "seed_new_photo")
                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                .addToBackStack(null)
                .commit();
    }

    private void showError(String message) {
        new AlertDialog.Builder(requireActivity())
                .setMessage(message)
                .setPositiveButton(R.string.text_ok, null)
                .show();
    }

    private void submitSeed() {
        if (saveTask != null)
            return;
        // Content is trimmed before the check, so text of only spaces counts as empty.
        String content = contentEdit.getText().toString().trim();
        if (content.isEmpty()) {
            showError(getString(R.string.error_text_required));
            return;
        }
        if (virtueIndex == NO_VIRTUE) {
            showError(getString(R.string.seed_virtue_required));
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // Hour and minute are read once so that the time string and the slot agree; for
            // example, 9:05 gives "9:05" and findSlot(9, 5).
            Calendar now = Calendar.getInstance();
            int hour = now.get(Calendar.HOUR_OF_DAY);
            int minute = now.get(Calendar.MINUTE);
            json.put("token", AppPrefs.getInstance().getToken());
            if (seed != null)
                json.put("id", seed.id);
            json.put("content", content);
            json.put("virtue_index", virtueIndex);
            json.put("virtue_caption", virtueCaption);
            json.put("mood", mood);
            // 0 (public) only for a good seed with the box ticked; a bad seed is always sent as 1.
            json.put("privacy", good && publicCheckBox.isChecked() ? 0 : 1);
            json.put("location", locationEdit.getText().toString().trim());
            // Only a new seed sends date, time and slot; an edit keeps the ones it has.
            if (seed == null) {
                json.put("date", DateUtils.today());
                json.put("time", String.format("%d:%02d", hour, minute));
                json.put("sixtime_index", AppPrefs.getInstance().findSlot(hour, minute));
            }
            if (!good && seed == null) {
                // Sent as "days-hours"; for example, days "2" with empty hours gives "2-0".
                json.put("commitment_time", parseNumber(commitmentDaysEdit) + "-" + parseNumber(commitmentHoursEdit));
            }
        } catch (JSONException e) {
            // If building the JSON fails, nothing is sent and no message is shown.
            e.printStackTrace();
            return;
        }

        if (!good && seed == null) {
            // the bad seed is saved together with its todo
            FragmentManager fm = getParentFragmentManager();
            fm.beginTransaction()
                    .hide(this)
                    .add(R.id.realtabcontent, SeedTodoFragment.createFromJson(json, photoPath), "seed_new_todo")
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();
            return;
        }
        saveTask = new SaveSeedTask(json, photoPath);
        saveTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Trims the text and returns 0 for empty or non-numeric text; for example, " 12 " gives 12.
     */
    private int parseNumber(EditText edit) {
        try {
            return Integer.parseInt(edit.getText().toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Posts the seed; the result string is null on success, a message to toast on failure, or
     * empty for a failure with no toast.
     */
    private class SaveSeedTask extends AsyncTask<String, Integer, String> {
        private final JSONObject params;
        private final String photo;
        private final boolean editing;
        private ProgressDialog progressDialog;

        SaveSeedTask(JSONObject params, String photo) {
            this.params = params;
            this.photo = photo;
            // Whether this is an edit is fixed when the task is built, so a later resetSeedForm
            // does not change what onPostExecute does.
            this.editing = seed != null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog cannot be cancelled, so the form cannot be used until the task ends.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.text_planting));
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                JSONObject files = new JSONObject();
                // The photo is sent only when a local file was picked; an edit that keeps its old
                // photo sends none.
                if (!photo.isEmpty())
                    files.put("photo", photo);
                // an edited seed is sent again with its id
                String url = good ? "https://api.example:8080/goodseed/create" : "https://api.example:8080/badseed/create";
                // good chooses the good-seed or bad-seed address.
                JSONObject response = AppSingleton.getInstance().uploadMultipart(url, params, files);
                // After a cancel the result is empty, so no message is shown.
                if (isCancelled())
                    return "";
                if (response == null)
                    return getString(R.string.error_try_again_later);
                // A response with no errcode, or with 0, counts as success; the error text needs
                // the activity, so an empty result is returned once the fragment is detached.
                if (response.has("errcode") && response.getInt("errcode") != 0) {
                    if (!isAdded())
                        return "";
                    return AppUtils.getErrorMessage(getActivity(), response);
                }
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return getString(R.string.error_try_again_later);
            }
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            // Clearing the task lets submitSeed run again.
            saveTask = null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The task is cleared before the attached check, so a later submit is possible even if
            // the fragment was detached.
            saveTask = null;
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if (!isAdded())
                return;
            if (result != null) {
                if (!result.isEmpty())
                    Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
                return;
            }
            AppPrefs prefs = AppPrefs.getInstance();
            // the wall and the book show the new seed when they are shown again
            prefs.markPending(0);
            prefs.markPending(1);
            FragmentManager fm = getParentFragmentManager();
            // An edit reloads the book's selected date if the book is found and then pops back to
            // it.
            if (editing) {
                Fragment book = fm.findFragmentByTag("book");
                if (book instanceof BookFragment)
                    ((BookFragment) book).reloadSelectedDate();
                fm.popBackStack();
                return;
            }
            // A new seed adds today to the book's dates, empties the form, and shows message 1
            // over the overlay with a back-stack entry.
            prefs.addTodayBookDate();
            resetSeedForm();
            MessageFragment fragment = MessageFragment.newInstance(1);
            fm.beginTransaction()
                    .add(R.id.llMainOverlay, fragment)
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .addToBackStack(null)
                    .commit();
        }
    }
}
