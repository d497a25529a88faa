/*
 * Shows one day of a personal record book: seed entries in a swipeable list, a row of six
 * time-block filters, a list of counting-down commitments, a goal line and a tree picture. Every
 * load goes through a single LoadBookTask: it posts the date to the server in the background, then
 * back on the main thread fills the shared static stores (NoticeCache, DraftCache,
 * CommitmentStore), the dates list and the date label, and starts the countdown loop. Date
 * navigation, the date picker callback and the time-block taps all move dateIndex or the selected
 * block and then call loadBook or refresh the adapters. The countdown is a Handler loop that ticks
 * every commitment once a second; onPause stops it and onResume advances the commitments by the
 * seconds that passed.
 */
package com.vellavio.sixplusthebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import adapter.CommitmentAdapter;
import adapter.SeedBlockAdapter;
import app.helper.AppSingleton;
import app.helper.AppConstants;
import app.helper.AppUtils;
import app.helper.OfflineSyncManager;
import model.CommitmentStore;
import model.CommitmentStore.Commitment;
import model.DraftCache;
import model.NoticeCache;
import app.prefs.AppPrefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookFragment extends Fragment implements DatePickerDialog2.DatePickerListener {
    public interface BookCallback {
    }

    /**
     * Adapter over NoticeCache.seeds; it is created in onCreateView and must exist before any load
     * reaches its progress step, which calls refresh on it.
     */
    private SeedBlockAdapter seedAdapter;
    private CommitmentAdapter commitmentAdapter;
    /**
     * A Thread is started only once (see startTicking); after that this object is only used as a
     * Runnable posted to handler, and its run() sends the message that drives the next tick.
     */
    private TickThread tickThread = new TickThread();
    /**
     * Non-null while a load is running; loadBook ignores calls until onPostExecute, onCancelled or
     * onDetach set it back to null, so at most one load runs at a time.
     */
    private LoadBookTask loadTask = null;
    /**
     * Only 1 is assigned in this class, so onCreateView always picks a LinearLayoutManager.
     */
    private int columnCount = 1;
    /**
     * Date strings in the order the server's "dates" array gives them; dateIndex points into this
     * list and the previous/next buttons move it by one.
     */
    private List<String> dates = new ArrayList<String>();
    private int dateIndex = 0;
    /**
     * Read by the handler after each tick: while true the loop reposts itself every second, once
     * false the loop ends after the current tick.
     */
    private boolean ticking = true;
    private int activeTextColor = 0, inactiveTextColor = 0;
    /**
     * Used as a drawable resource id when positive; when zero, treeImageName is used instead to
     * load the tree picture by name (see showGoal).
     */
    private int treeStage = 0;
    private String treeImageName = "";
    private int screenWidth = 0;
    /**
     * Wall-clock time in whole seconds taken in onPause; onResume subtracts it from the current
     * time to find how far to advance the countdowns.
     */
    private int resumedAtSeconds = 0;
    private RecyclerView recyclerView = null;
    private Button dateButton = null;
    /**
     * One slot per id in blockTimeIds; filled by setupTimeBlocks and read by updateDateLabel and
     * selectTimeBlock by index 0 to 5.
     */
    private LinearLayout[] timeBlockLayouts = new LinearLayout[blockTimeIds.length];
    private LinearLayout selectedBlockLayout = null;
    private ImageView treeImage = null;
    private TextView goalText = null;
    private ImageView[] dateNavButtons = new ImageView[2];
    private LinearLayout seedCounterView = null;
    private static final int[] blockTimeIds = new int[] {
            R.id.ll_blk_time_0, R.id.ll_blk_time_1, R.id.ll_blk_time_2,
            R.id.ll_blk_time_3, R.id.ll_blk_time_4, R.id.ll_blk_time_5
    };

    public static BookFragment newInstance() {
        BookFragment fragment = new BookFragment();
        return fragment;
    }

    /**
     * Makes seed rows swipe left to reveal a delete view, and opens the seed editor when a row has
     * been dragged the full screen width and released.
     */
    private void attachSwipeHandler(RecyclerView recyclerView) {
        ItemTouchHelper.Callback swipeCallback = new ItemTouchHelper.Callback() {
            private float lastDx = 0;
            private boolean openPending = false;

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // Seed rows come first in the adapter, so any position at or past the seed count
                // is another kind of row and gets no movement flags.
                int position = viewHolder.getAdapterPosition();
                int seedCount = NoticeCache.seeds.size();
                // only seed rows can be swiped
                if (position >= 0 + seedCount)
                    return 0;
                // Swipe toward START only, with no drag directions, so rows cannot be reordered.
                return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.START);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int direction) {
                if (viewHolder != null) {
                    // Only the foreground itemLayout is handed to the default UI util, so the
                    // delete view behind it stays in place while the row moves.
                    View item = ((SeedBlockAdapter.SeedBlockViewHolder) viewHolder).itemLayout;
                    ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(item);
                }
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }

            @Override
            public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
                // ItemTouchHelper reads this value as a fraction of the row width; a pixel width
                // of 1 or more means the row can never travel far enough for onSwiped, so every
                // release animates back as a swipe cancel.
                return ((SeedBlockAdapter.SeedBlockViewHolder)viewHolder).deleteView.getWidth();
            }

            @Override
            public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                View item = ((SeedBlockAdapter.SeedBlockViewHolder) viewHolder).itemLayout;
                ItemTouchHelper.Callback.getDefaultUIUtil().clearView(item);
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                    RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                    int actionState, boolean isCurrentlyActive) {
                SeedBlockAdapter.SeedBlockViewHolder holder = (SeedBlockAdapter.SeedBlockViewHolder) viewHolder;
                ConstraintLayout itemLayout = holder.itemLayout;
                // Leftward drags draw the row clamped at the delete view's width but keep the real
                // dX in lastDx. Example: delete view 200 px, drag to -1080: the row is drawn at
                // -200 and lastDx holds -1080.
                if (dX < 0) {
                    int extraSpace = -holder.deleteView.getWidth();
                    // the drawn offset stops at the delete view, the recorded one does not
                    float limitedDx = dX < extraSpace ? extraSpace : dX;
                    ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, itemLayout, limitedDx, dY, actionState, isCurrentlyActive);
                    lastDx = dX;
                } else {
                    ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, itemLayout, dX, dY, actionState, isCurrentlyActive);
                    lastDx = 0;
                }

                // Set by getAnimationDuration when a full-width drag was released; the first draw
                // after that opens the editor once and clears the flag so it does not open again.
                if (openPending) {
                    openPending = false;
                    NoticeCache.Seed selectedItem = holder.seed;
                    FragmentManager fm = BookFragment.this.getParentFragmentManager();
                    // The editor is added on top of this fragment, which is hidden, and the back
                    // stack entry lets Back return here.
                    FragmentTransaction ft = fm.beginTransaction().addToBackStack(null).hide(BookFragment.this);
                    SeedNewGoodFragment fragment = (SeedNewGoodFragment) fm.findFragmentByTag("fragment_seed_edit");
                    // The editor is reused when it already exists under its tag: its form is reset
                    // and given the new seed and good flag, and it is shown again instead of
                    // adding a second copy.
                    if (fragment == null) {
                        fragment = SeedNewGoodFragment.newInstance(
                                selectedItem.type == 1 ? true : false);
                        fragment.setSeed(selectedItem);
                        ft.add(R.id.realtabcontent, fragment, "fragment_seed_edit");
                    } else {
                        fragment.resetSeedForm();
                        fragment.setGoodFlag(selectedItem.type == 1 ? true : false);
                        fragment.setSeed(selectedItem);
                        ft.show(fragment);
                    }
                    ft.commit();
                }
            }

            @Override
            public long getAnimationDuration(RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
                // On release ItemTouchHelper asks for the cancel animation length; if the
                // unclamped drag reached the whole screen width (screenWidth 1080 and lastDx
                // rounding to -1080), the next draw opens the editor.
                if (animationType == ItemTouchHelper.ANIMATION_TYPE_SWIPE_CANCEL && Math.round(lastDx) == -screenWidth)
                    openPending = true;
                return super.getAnimationDuration(recyclerView, animationType, animateDx, animateDy);
            }

            @Override
            public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                       float dX, float dY, int actionState, boolean isCurrentlyActive) {
                SeedBlockAdapter.SeedBlockViewHolder holder = (SeedBlockAdapter.SeedBlockViewHolder) viewHolder;
                View foregroundView = holder.itemLayout;
                ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper fHelper = new ItemTouchHelper(swipeCallback);
        fHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * The date is passed as given; an empty string means no date is chosen and the response is
     * used to pick the latest date.
     */
    private void loadBook(String date) {
        if(loadTask == null) {
            loadTask = new LoadBookTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, date);
        }
    }

    /**
     * Runs one load: doInBackground posts the request and works out the tree picture and note, the
     * two published progress steps fill the stores and views on the main thread, and onPostExecute
     * shows an error or refreshes the goal.
     */
    class LoadBookTask extends AsyncTask<String, Integer, String> {
        private AppSingleton http = new AppSingleton();
        private ProgressDialog progressDialog;
        private boolean needsIntro = false;
        /**
         * The requested date; when empty it is replaced in parseDatesFromResponse by the latest
         * date in the response.
         */
        private String dateString = "";
        /**
         * Becomes treeStage in onPostExecute; it stays 0 whenever a note text was found, so the
         * picture is then loaded by name.
         */
        private int stageIndex = 0;
        private String statusText = "";
        private JSONObject response = null;

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            // Clears the field so a later loadBook can start a new task.
            loadTask = null;
        }

        @Override
        protected void onPostExecute(String errMsg) {
            // Checked both before and after the dismiss, so a cancel at either point skips the
            // error toast and the goal refresh.
            if(isCancelled())
                return;
            if(progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();
            if(isCancelled())
                return;
            // A null result means success; any other string is an error message to show.
            if(errMsg == null) {
                // showGoal runs only when the picture id or name differs from what is shown
                // already, so a reload with the same result does not reload the picture.
                if (stageIndex != treeStage || (statusText != null && !statusText.equals(treeImageName))) {
                    treeStage = stageIndex;
                    treeImageName = statusText;
                    showGoal();
                }
            } else {
                Toast.makeText(getActivity().getBaseContext(), errMsg, Toast.LENGTH_LONG).show();
            }
            loadTask = null;
        }

        @Override
        protected void onProgressUpdate(Integer... step) {
            super.onProgressUpdate(step);
            if(isCancelled())
                return;
            // onProgressUpdate already runs on the main thread; posting to this handler defers
            // step 1's work to later turns of the main loop instead of running it within this
            // call.
            final Handler handler = new Handler();
            if(step.length > 0) {
                switch (step[0]) {
                    case 1:
                        handler.post(new Runnable() {
                            public void run() {
                                // The date map is stored in prefs so it is there for later loads.
                                if (response.has("book_date_map") && !response.isNull("book_date_map"))
                                    AppPrefs.getInstance().saveBookDates(response.optJSONObject("book_date_map"));
                                // With no date requested and no dates in the response, the dates
                                // saved in prefs are put into the response so
                                // parseDatesFromResponse still has a list to work with.
                                if (dateString.isEmpty() && !response.has("dates")) {
                                    JSONArray dates = AppPrefs.getInstance().getBookDates();
                                    if (dates != null) {
                                        try {
                                            response.put("dates", dates);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                parseDatesFromResponse();
                                if (isCancelled())
                                    return;
                                handler.post(new Runnable() {
                                    public void run() {
                                        if (hasDates()) {
                                            try {
                                                CommitmentStore.clear();
                                                if (response.has("todos") && !response.isNull("todos")) {
                                                    JSONArray todoArr = response.getJSONArray("todos");
                                                    for (int i = 0; i < todoArr.length(); ++i) {
                                                        JSONObject item = todoArr.getJSONObject(i);
                                                        // commitment_time is read as a double and rounded to
                                                        // the nearest whole number, e.g. 59.6 becomes 60.
                                                        CommitmentStore.add(new CommitmentStore.Commitment(
                                                                item.getString("id"),
                                                                Math.round(item.getDouble("commitment_time")), // 自律时间
                                                                item.getString("content") // 事项名称
                                                        ));
                                                        if (isCancelled())
                                                            return;
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (isCancelled())
                                            return;
                                        updateDateLabel();
                                        if (isCancelled())
                                            return;
                                        startTicking();
                                        if (isCancelled())
                                            return;
                                        showFirstEnterTip();
                                    }
                                });
                            }
                        });
                        break;
                    case 2:
                        // Fills NoticeCache and DraftCache from the response; the seed list is
                        // then refreshed and scrolled back to its top.
                        parseTimeEntries();
                        if (isCancelled())
                            return;
                        NoticeCache.clearSeeds();
                        if (isCancelled())
                            return;
                        seedAdapter.refresh();
                        recyclerView.scrollToPosition(0); // scroll to the first position
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if(isCancelled())
                return;
            // Cancelable, so the user can close the dialog; closing it does not cancel the task.
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(true);
            progressDialog.setMessage(getString(R.string.text_loading));
            progressDialog.show();
            // Both caches are emptied before the request so entries from the previous load are
            // gone before the new response is parsed.
            NoticeCache.clearAll();
            DraftCache.clear();
        }

        @Override
        protected String doInBackground(String...params) {
            if(isCancelled())
                return "";
            if(params.length > 0)
                dateString = params[0];
            // The body carries the saved token and the requested date, which may be empty.
            JSONObject reqData = new JSONObject();
            try {
                reqData.put("token", AppPrefs.getInstance().getToken());
                reqData.put("date", dateString);
                response = http.requestJson("https://book-server.example:8080/seed", "POST", reqData);
                if(isCancelled())
                    return "";
                // A null response is reported with the generic try-again message.
                if (response == null)
                    return getString(R.string.error_try_again_later);
                // A non-zero errcode is turned into the server's error text; once the fragment is
                // no longer added there is no activity to build it with, so an empty string is
                // returned.
                if (response.has("errcode") && response.getInt("errcode") != 0) {
                    if(!isAdded())
                        return "";
                    return AppUtils.getErrorMessage(getActivity(), response);
                }
                // Step 1 handles dates and commitments, step 2 seeds and drafts; both run on the
                // main thread while this method goes on with the karma scores.
                publishProgress(1);
                publishProgress(2);
                if(isCancelled())
                    return "";
                AppPrefs p = AppPrefs.getInstance();
                // A score in the response overwrites the saved one; it is then read back from
                // prefs, so the last saved scores are used when the response has none.
                if(response.has("karma_score"))
                    p.setKarmaScores(response.optJSONArray("karma_score"));
                JSONArray karmaScore = AppPrefs.getInstance().getKarmaScores();
                // Without scores the note comes from the latest notice text; when that text is
                // empty, stageIndex falls back to the first kamaImages entry.
                if (karmaScore.length() == 0) {
                    statusText = AppUtils.getLatestNoticeText();
                    stageIndex = statusText != null && !statusText.isEmpty() ? stageIndex
                            : AppConstants.kamaImages[0];
                } else {
                    // Missing entries default to 0; pickBestSlots combines the four ranks, slots 0
                    // and 1 choose the note text and slots 0 and 2 choose the icon.
                    int meditationRank = karmaScore.optInt(0, 0);
                    int yogaRank = karmaScore.optInt(1, 0);
                    int goodDeedRank = karmaScore.optInt(2, 0);
                    int helpRank = karmaScore.optInt(3, 0);
                    int[] generalRanks = AppUtils.pickBestSlots(meditationRank, yogaRank, goodDeedRank, helpRank);
                    statusText = AppUtils.getNoteText(generalRanks[0], generalRanks[1]);
                    stageIndex = statusText != null && !statusText.isEmpty() ? stageIndex
                            : AppUtils.getKamaIcon(generalRanks[0], generalRanks[2]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // Any JSON error in the request or the karma part is reported as the generic
                // try-again message.
                return getString(R.string.error_try_again_later);
            }
            return null;
        }
        private boolean hasDates() {
            // JSONObject.isNull is also true for a missing key, so this is false unless a non-null
            // "dates" value is present.
            return response.has("dates") && !response.isNull("dates");
        }
        private void parseDatesFromResponse() {
            if (response == null)
                return;
            try {
                if (hasDates()) {
                    JSONArray dateArr = response.getJSONArray("dates");
                    // With no requested date the latest entry is chosen by comparing year, then
                    // month, then day. Example: {10,4,28} then {10,5,1}: the years tie and month 5
                    // beats 4, so the second entry becomes dateString.
                    if (dateString.isEmpty()) {
                        dateString = dateArr.optString(0);
                        // An empty first entry skips the search, leaving dateString empty, and the
                        // label then shows today's date.
                        if (!dateString.isEmpty()) {
                            int[] today = parseDate(dateString);
                            for (int i = 1; i < dateArr.length(); ++i) {
                                String str = dateArr.getString(i);
                                if (!str.isEmpty()) {
                                    int[] curDate = parseDate(str);
                                    if (curDate[0] > today[0] ||
                                            curDate[0] == today[0] && (curDate[1] > today[1] ||
                                                    curDate[1] == today[1] && curDate[2] > today[2])) {
                                        dateString = str;
                                        today = curDate;
                                    }
                                }
                            }
                        }
                    }
                    if (isCancelled())
                        return;
                    // The list is copied in the server's order whether or not a date was chosen
                    // above.
                    parseDates(dateArr);
                } else {
                    // No dates and no seeds, meditations or yogas (isNull also covers missing
                    // keys) marks a first visit, which showFirstEnterTip may answer with an intro
                    // dialog.
                    if (response.isNull("seeds") && response.isNull("meditations") && response.isNull("yogas"))
                        needsIntro = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        private void updateDateLabel() {
            // The nav buttons are set from the dateIndex and dates list that
            // parseDatesFromResponse has just filled.
            updateDateButtons();
            if (!dateString.isEmpty()) {
                dateButton.setText(dateString.replace("-", "/"));
                // A new date clears any time-block selection: every block is deactivated and shown
                // in the inactive color.
                for (int timeBlockIndex = 0; timeBlockIndex < timeBlockLayouts.length; ++timeBlockIndex) {
                    LinearLayout timeLayout = timeBlockLayouts[timeBlockIndex];
                    selectedBlockLayout = null;
                    timeLayout.setActivated(false);
                    ((TextView) timeLayout.getChildAt(0)).setTextColor(inactiveTextColor);
                    if (isCancelled())
                        return;
                }
            } else {
                Calendar calendar = Calendar.getInstance();
                // Calendar.MONTH counts from 0, hence the +1; the format gives year/month/day
                // without zero padding.
                dateButton.setText(String.format("%d/%d/%d",
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                        calendar.get(Calendar.DAY_OF_MONTH)));
            }
        }
        private void showFirstEnterTip() {
            // An empty flag means this intro has not yet been handled.
            if (AppPrefs.getInstance().getFlag("first_enter_book").isEmpty()) {
                // The dialog only sets the flag when OK is pressed, so dismissing it another way
                // shows it again on the next load; without needsIntro or a network the flag is set
                // at once and no dialog is shown.
                if (needsIntro && OfflineSyncManager.isNetworkAvailable()) {
                    new AlertDialog.Builder(getContext()).setMessage(R.string.text_to_plant_new_seed)
                            .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    AppPrefs.getInstance().putFlag("first_enter_book", "1");
                                }
                            }).create().show();
                } else {
                    AppPrefs.getInstance().putFlag("first_enter_book", "1");
                }
            }
        }
        private void startTicking() {
            seedAdapter.refresh();
            // A Thread may only be started once; later loads skip start() and rely on the handler
            // loop already running.
            if(tickThread.getState() == Thread.State.NEW)
                tickThread.start();
        }
        private void parseTimeEntries() {
            if (response == null)
                return;
            // Each category is parsed only when present and non-null; a JSONException on any
            // required field stops parsing of the rest, and entries added before it stay in the
            // caches.
            String[] categories = {"seeds", "meditations", "yogas"};
            try {
                for (String category : categories) {
                    if (response.has(category) && !response.isNull(category)) {
                        JSONArray entries = response.getJSONArray(category);
                        for (int entryIndex = 0; entryIndex < entries.length(); ++entryIndex) {
                            JSONObject entry = entries.getJSONObject(entryIndex);
                            switch (category) {
                                case "seeds":
                                    NoticeCache.add(new NoticeCache.Seed(
                                            entry.getString("id"),
                                            entry.optString("virtue_caption"),
                                            entry.getString("time"),
                                            entry.getString("content"),
                                            entry.optString("photo_url", ""),
                                            entry.getString("local_time"),
                                            entry.getInt("virtue_index"),
                                            entry.getInt("type"),
                                            entry.optInt("mood")
                                    ));
                                    break;
                                case "meditations":
                                    // Meditation and yoga entries share the same entry type and
                                    // fields, and go to separate lists in DraftCache.
                                    DraftCache.addMeditation(new DraftCache.MeditationEntry(
                                            entry.optString("caption"),
                                            entry.getString("time"),
                                            entry.getInt("length"),
                                            entry.optBoolean("is_finish", false)
                                    ));
                                    break;
                                case "yogas":
                                    DraftCache.addYoga(new DraftCache.MeditationEntry(
                                            entry.optString("caption"),
                                            entry.getString("time"),
                                            entry.getInt("length"),
                                            entry.optBoolean("is_finish", false)
                                    ));
                                    break;
                                default:
                                    break;
                            }
                            if (isCancelled())
                                return;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        /**
         * Splits on "-" and returns {year, month, day}; a string without exactly three parts gives
         * {0,0,0}, which loses every comparison above. A non-numeric part makes Integer.parseInt
         * throw.
         */
        public int[] parseDate(String date) {
            String[] tokens = date.split("-");
            if (tokens.length == 3)
                return new int[]{Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]), Integer.parseInt(tokens[2])};
            return new int[] {0, 0, 0};
        }
    }

    class TickThread extends Thread {
        @Override
        public void run() {
            // Sends one empty message, which makes handler run a single tick; this happens whether
            // run() is called by the started thread or by the handler after postDelayed.
            super.run();
            handler.sendMessage(new Message());
        }
    }

    /**
     * Created without a Looper, so it binds to the thread constructing the fragment and runs
     * handleMessage there, which allows the adapter refresh below.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Handler接口，接收消息后的处理方法。
            super.handleMessage(msg);
            // 这里可以进行UI操作，对数据进行操作实现倒计时功能。
            for(int i=0; i<CommitmentStore.commitments.size(); ++i) {
                Commitment commitment = CommitmentStore.commitments.get(i);
                commitment.tick();
            }
            commitmentAdapter.refresh();
            if(ticking)
                // 实现一个递归，每隔1秒发送一条空消息给Handler，Handler这接收到消息后就会操作一次倒计时的效果，
                // 每个一秒更新一次数据，形成倒计时
                handler.postDelayed(tickThread, 1000);
        }
    };

    /**
     * Caches the six time-block layouts, labels each with the time text AppPrefs formats for its
     * index, and, when clickable, routes taps through onViewClick.
     */
    public void setupTimeBlocks(boolean clickable) {
        AppPrefs appPrefs = AppPrefs.getInstance();
        for(int timeBlockIndex=0; timeBlockIndex<blockTimeIds.length; ++timeBlockIndex) {
            LinearLayout timeLayout = seedCounterView.findViewById(blockTimeIds[timeBlockIndex]);
            timeBlockLayouts[timeBlockIndex] = timeLayout;

            ((TextView) timeLayout.getChildAt(0)).setText(appPrefs.formatTime(timeBlockIndex));
            if(clickable)
                timeLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // onViewClick returns early with a toast while no dates are loaded, so
                        // block selection only works after a load with dates.
                        onViewClick(v);
                    }
                });
        }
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
    public void onDetach() {
        // cancel(true) interrupts the background request and routes the task to onCancelled, so
        // none of its later steps touch a detached fragment; the field is cleared as well.
        if(loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting ticking to false lets the running loop stop after its current tick.
        resumedAtSeconds = (int)(Calendar.getInstance().getTimeInMillis()/1000);
        ticking = false; // stop doing CountDown
    }

    @Override
    public void onResume() {
        super.onResume();
        // No pause has been recorded yet, e.g. on the first resume, so there is nothing to catch
        // up on.
        if(resumedAtSeconds <= 0)
            return;
        int secondsPassed = (int)(Calendar.getInstance().getTimeInMillis()/1000) - resumedAtSeconds;
        // If no whole second has passed, ticking stays false and the loop is not restarted.
        if(secondsPassed <= 0)
            return;
        ticking = true;
        for(int i=0; i<CommitmentStore.commitments.size(); ++i) {
            Commitment commitment = CommitmentStore.commitments.get(i);
            // Each commitment is moved forward by the time spent paused. Example: paused at 1000
            // s, resumed at 1030 s, so advance(30) is called before ticking restarts.
            commitment.advance(secondsPassed);
        }
        handler.postDelayed(tickThread, 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order below matters: views and adapters are created first, because the load started
        // at the end updates them from its progress steps.
        View rootView = inflater.inflate(R.layout.fragment_book, container, false);
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        activeTextColor = ContextCompat.getColor(getContext(), R.color.white);
        inactiveTextColor = ContextCompat.getColor(getContext(), R.color.lightGreen);
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(getActivity(), toolbar, 0, R.string.tab_label_book);
        this.treeImage = rootView.findViewById(R.id.iv_my_tree);
        goalText = rootView.findViewById(R.id.tv_book_goal);
        goalText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap toggles the goal between one ellipsized line and the full text.
                TextView descTxtField = goalText;
                if (descTxtField.getMaxLines() > 1) {
                    descTxtField.setMaxLines(1);
                    descTxtField.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    descTxtField.setMaxLines(Integer.MAX_VALUE);
                    descTxtField.setEllipsize(null);
                }
            }
        });
        dateNavButtons[0] = rootView.findViewById(R.id.btn_date_last);
        dateNavButtons[1] = rootView.findViewById(R.id.btn_date_next);
        final Button btnCommitmentToggle = rootView.findViewById(R.id.btn_commitment_toggle);
        dateNavButtons[0].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onViewClick(v);
            }
        });
        dateNavButtons[1].setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onViewClick(v);
            }
        });

        recyclerView = rootView.findViewById(R.id.list);
        if(recyclerView instanceof RecyclerView) {
            // Set the adapter
            seedAdapter = new SeedBlockAdapter(NoticeCache.seeds, dm.widthPixels, null);
            Context context = recyclerView.getContext();
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            recyclerView.setAdapter(seedAdapter);
        }
        attachSwipeHandler(recyclerView);

        dateButton = rootView.findViewById(R.id.btn_selected_date);
        dateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onViewClick(v);
            }
        });
        // seedCounterView must be set before setupTimeBlocks, which looks up the six blocks inside
        // it.
        seedCounterView = rootView.findViewById(R.id.ll_book_seed_counter);
        setupTimeBlocks(true);

        RecyclerView list_commitment = rootView.findViewById(R.id.list_commitment);
        if(list_commitment instanceof RecyclerView) {
            commitmentAdapter = new CommitmentAdapter(
                    CommitmentStore.commitments,
                    new BookFragment.CommitmentClickListener() {
                        public void onCommitmentClick(Commitment commitment, View v) {
                            openCommitment(commitment, v);
                        }
                    }
            );
            Context context = list_commitment.getContext();
            list_commitment.setLayoutManager(new LinearLayoutManager(context));
            list_commitment.setAdapter(commitmentAdapter);
        }
        final RecyclerView commitmentList = list_commitment;
        btnCommitmentToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With commitments the list is shown or hidden on each tap; with none a dialog
                // says so and the list keeps its visibility.
                if(CommitmentStore.commitments.size() > 0)
                    commitmentList.setVisibility(commitmentList.getVisibility() == View.VISIBLE
                        ? View.GONE : View.VISIBLE);
                else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                    alertDialog.setMessage(R.string.book_no_commitment)
                            .setPositiveButton(R.string.text_ok, null).create().show();
                }
            }
        });

        // The first load uses an empty date, so the server response decides which day is shown.
        loadBook("");
        screenWidth = dm.widthPixels;
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating, so only this fragment's menu items are shown.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.book, menu);
    }

    public void openCommitment(Commitment commitment, View v) {
    }

    /**
     * Empties the date list, goes back to the first index and scrolls the seeds to the top;
     * ticking is set to true so the countdown loop keeps running.
     */
    public void resetDates() {
        dates.clear();
        dateIndex = 0;
        ticking = true;
        dates = new ArrayList<String>();
        if(recyclerView != null)
            recyclerView.scrollToPosition(0); // scroll to the first position
    }

    public void reloadSelectedDate() {
        // The load is posted to run in a later main-loop turn, e.g. after onDateChosen has popped
        // the picker off the back stack.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // With no dates yet an empty date is requested, as in the first load.
                loadBook(dates.size() > 0 ? dates.get(dateIndex) : "");
            }
        });
    }

    public void onViewClick(View v){
        Toast t;
        // Every button handled here needs a loaded date list, so with none a toast is shown and
        // nothing else happens.
        if(dates.isEmpty() || dates.size() == 0) {
            t = Toast.makeText(getContext(), getString(R.string.text_no_data), Toast.LENGTH_LONG);
            t.show();
            return;
        }
        Fragment f;
        switch(v.getId()) {
            case R.id.btn_selected_date:
                FragmentManager fm = getParentFragmentManager();
                FragmentTransaction ft = fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null);
                f = fm.findFragmentByTag("date_picker");
                if (f == null) {
                    // The picker lists dates in reverse order, so its index is mirrored. Example:
                    // 5 dates with dateIndex 0 gives picker index 4.
                    f = DatePickerDialog2.newInstance(dates, dates.size() - 1 - dateIndex);
                    ft.add(R.id.llMainOverlay, f, "date_picker").commit();
                } else {
                    ((DatePickerDialog2)f).setDates(dates);
                    ft.show(f).commit();
                    ((DatePickerDialog2)f).setSelectedIndex(dates.size() - 1 - dateIndex);
                }
                ((DatePickerDialog2)f).setListener(this);
                break;
            case R.id.btn_date_next:
                // Moves only if a next entry exists and splits into three dash parts, e.g. from
                // index 2 of 4 dates to index 3; at the last index a toast is shown instead.
                if(dateIndex + 1 < dates.size() && dates.get(dateIndex + 1).split("-").length == 3) {
                    dateIndex++;
                    loadBook(dates.get(dateIndex));
                } else {
                    t = Toast.makeText(getContext(), R.string.text_no_data, Toast.LENGTH_SHORT);
                    t.show();
                }
                break;
            case R.id.btn_date_last:
                // Same rule going back: at index 0 there is no earlier date and a toast is shown.
                if(dateIndex > 0 && dates.get(dateIndex - 1).split("-").length == 3) {
                    dateIndex--;
                    loadBook(dates.get(dateIndex));
                } else {
                    t = Toast.makeText(getContext(), R.string.text_no_data, Toast.LENGTH_SHORT);
                    t.show();
                }
                break;

            case R.id.ll_blk_time_0: selectTimeBlock(0); break;
            case R.id.ll_blk_time_1: selectTimeBlock(1); break;
            case R.id.ll_blk_time_2: selectTimeBlock(2); break;
            case R.id.ll_blk_time_3: selectTimeBlock(3); break;
            case R.id.ll_blk_time_4: selectTimeBlock(4); break;
            case R.id.ll_blk_time_5: selectTimeBlock(5); break;

            default:
                t = Toast.makeText(getContext(), "default", Toast.LENGTH_SHORT);
                t.show();
        }
    }

    /**
     * Hides the previous button at index 0 and the next button at the last index; the same two
     * states are copied into static flags on SeedBlockAdapter.
     */
    private void updateDateButtons() {
        if (dateIndex == 0) { // 前一天
            SeedBlockAdapter.hasPrevious = false;
            dateNavButtons[0].setVisibility(View.INVISIBLE);
        } else {
            SeedBlockAdapter.hasPrevious = true;
            dateNavButtons[0].setVisibility(View.VISIBLE);
        }
        if (dateIndex == dates.size() - 1) { // 后一天
            SeedBlockAdapter.hasNext = false;
            dateNavButtons[1].setVisibility(View.INVISIBLE);
        } else {
            SeedBlockAdapter.hasNext = true;
            dateNavButtons[1].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Tapping a block selects it and filters the seeds to it; tapping the selected block again
     * clears the selection. Example: tap block 2 twice: first selectBlock(2) and it turns active,
     * then selectBlock(-1) and it turns inactive.
     */
    private void selectTimeBlock(int index) {
        if (selectedBlockLayout != null) {
            selectedBlockLayout.setActivated(false);
            ((TextView) selectedBlockLayout.getChildAt(0)).setTextColor(inactiveTextColor);
        }
        // This compares with the layout remembered before the reset above, which is why a second
        // tap on the same block is recognized.
        if (selectedBlockLayout == timeBlockLayouts[index]) {
            selectedBlockLayout = null;
            NoticeCache.selectBlock(-1);
        } else {
            NoticeCache.selectBlock(index);
            selectedBlockLayout = timeBlockLayouts[index];
            selectedBlockLayout.setActivated(true);
            ((TextView) selectedBlockLayout.getChildAt(0)).setTextColor(activeTextColor);
        }
        seedAdapter.refresh();
        recyclerView.scrollToPosition(0); // scroll to the first position
    }

    /**
     * Replaces the contents of the list in place; an element that fails to read as a string is
     * skipped and the rest are kept.
     */
    public void parseDates(JSONArray dateArr) {
        dates.clear();
        for (int dateIndex = 0; dateIndex < dateArr.length(); ++dateIndex) {
            try {
                dates.add(dateArr.getString(dateIndex));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDateChosen(View v, int index) {
        switch(v.getId()) {
            case R.id.btn_date_ok: // 日历选择的某天
                dateIndex = index;
                reloadSelectedDate();
                break;
            case R.id.btn_date_today:
                dateIndex = 0;
                reloadSelectedDate();
                break;
        }
        getParentFragmentManager().popBackStack();
    }

    /**
     * Shows the goal text saved in prefs, hiding its whole parent row when empty, then sets the
     * tree picture from treeStage or from treeImageName.
     */
    public void showGoal() {
        String text = AppPrefs.getInstance().getFlag("goal");
        View wrapper = (View) goalText.getParent();
        if (text.isEmpty()) {
            wrapper.setVisibility(View.GONE);
        } else {
            wrapper.setVisibility(View.VISIBLE);
            goalText.setText(text);
        }
        if(treeStage > 0)
            treeImage.setImageResource(treeStage);
        else if (!treeImageName.isEmpty()) {
            // The picture is loaded with Glide by name from the server's file path in a posted
            // runnable, which skips the load when the fragment has no context by then.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (getContext() != null) {
                        Glide.with(getContext())
                                .load("http://book-server.example/frontend/web/files/"+treeImageName)
                                .into(treeImage);
                    }
                }
            });
        }
    }

    /**
     * Lets CommitmentAdapter report taps on a commitment row; onCreateView routes them to
     * openCommitment.
     */
    public interface CommitmentClickListener {
        void onCommitmentClick(Commitment commitment, View view);
    }
}
