/*
 * Lets the user pick a meditation, yoga or full-moon media item from a swipeable pager, set
 * preparation and session lengths, buy or download the item, and launch a timed session activity.
 * The media list is read from VirtueData in onCreate. onCreateView builds the pages, dots, dialogs
 * and click handlers, and every page change goes through showItem, which updates selectedMedia,
 * the length button, the download button and the purchase panel. Billing setup queries a price for
 * each item's product id, BuyMediaTask registers a finished purchase with the server, and
 * downloads run through DownloadManager with a polling thread and a completion receiver. onDetach
 * releases the billing connection, receiver, observer, timer and any pending download.
 */
package com.vellavio.sixplusthebook;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.bumptech.glide.Glide;

import app.fragments.ViewListPagerAdapter;
import app.helper.AppSingleton;
import app.helper.AppUtils;
import app.helper.BillingManager;
import app.helper.OfflineSyncManager;
import app.prefs.AppPrefs;
import app.prefs.VirtueData;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewMedYogaFragment extends Fragment implements ViewPager.OnPageChangeListener, SearchFragment.ResultListener {
    /**
     * Static, so the symbol is worked out from the first loaded product and then reused by every
     * instance of the fragment; empty means it has not been computed yet.
     */
    private static String currencySymbol = "";

    /**
     * Keeps the volume bar in step with volume changes made outside this screen; registered in
     * onCreate and unregistered in onDetach.
     */
    private VolumeObserver volumeObserver = null;
    private BillingManager billingHelper = null;
    /**
     * Non-null only while a server purchase registration runs; the purchase callback checks it so
     * that at most one task is started.
     */
    private BuyMediaTask buyTask = null;

    /**
     * Set by newInstance and restored from saved state in onCreate; drives the titles, labels,
     * media type, page icon and search type.
     */
    protected boolean isMeditation = true;
    /**
     * Takes priority over isMeditation when loadMediaList picks the media type and when setupPager
     * picks the page icon.
     */
    protected boolean isFullMoon = false;
    /**
     * True when the selected media fixes its own duration; the length button then stops opening
     * the length dialog.
     */
    protected boolean isLengthSet = false;
    protected int prepareSeconds = 0;
    /**
     * Session length in seconds; the length dialog and showItem never leave it below 60.
     */
    protected int lengthSeconds = 60;
    /**
     * Index of the activated dot; onPageSelected also uses it to skip a page that is already
     * shown.
     */
    protected int currentDot = 0;

    /**
     * Id of the current DownloadManager request, 0 when there is none; it is mirrored in AppPrefs
     * so a later instance can cancel a download left behind.
     */
    private long downloadId = 0;

    /**
     * Saved and restored with the instance state so the pager comes back on the same page.
     */
    private int selectedPage = 0;
    private androidx.appcompat.widget.SearchView searchView = null;
    protected Button prepareButton = null;
    protected Button lengthButton = null;
    private EditText themeInput = null;
    private TextView wordCountView = null;
    private SeekBar volumeBar = null;
    private AudioManager audioManager = null;
    private ViewPager pager = null;
    /**
     * One inflated view per media entry, in mediaList order; its size is the page count the dots
     * follow.
     */
    final private List<View> pageViews = new ArrayList<>();
    /**
     * Parallel to pageViews: dot i marks page i.
     */
    private View[] dotViews;
    private LinearLayout dotsLayout = null;
    private ImageButton downloadButton = null;

    /**
     * Polls the download's progress once a second; interrupted when the progress dialog is
     * cancelled.
     */
    private Thread downloadThread = null;
    private ProgressDialog downloadDialog = null;
    private DownloadManager downloadManager = null;
    /**
     * Listens for download-complete broadcasts; it unregisters itself after its first broadcast,
     * or is dropped on cancel or detach.
     */
    private BroadcastReceiver downloadReceiver = null;
    private DownloadManager.Request downloadRequest = null;

    // purchase
    private LinearLayout purchaseLayout = null;
    private TextView priceView = null;
    private TextView introView = null;

    // dialogs
    private AlertDialog lengthDialog = null;
    private NumberPicker hourPicker = null;
    private NumberPicker minutePicker = null;
    private NumberPicker secondPicker = null;
    private AlertDialog prepareDialog = null;
    private NumberPicker prepareMinutePicker = null;
    private NumberPicker prepareSecondPicker = null;
    private AlertDialog errorDialog = null;
    private ProgressDialog loadingDialog = null;
    /**
     * Polls for the media list while it is still null; created at most once.
     */
    private CountDownTimer loadingTimer = null;

    /**
     * Entries for the current media type; null until VirtueData has them, which setupPager handles
     * by polling.
     */
    private List<VirtueData.Entry> mediaList = new ArrayList<>();
    /**
     * The entry on the current page, set only by showItem; purchase, download and session start
     * all read it.
     */
    private VirtueData.Entry selectedMedia = null;
    /**
     * Maps a product id to the store's formatted price and is filled when product details load; a
     * missing key means the item can't be bought yet.
     */
    private Map<String, String> prices = new HashMap<>();

    /**
     * Factory that sets the flag directly on the new instance instead of passing arguments;
     * onSaveInstanceState carries the flag across recreation.
     */
    public static NewMedYogaFragment newInstance(boolean isMeditation) {
        NewMedYogaFragment instance = new NewMedYogaFragment();
        instance.setMeditation(isMeditation);
        return instance;
    }

    protected void setMeditation(boolean isMeditation) {
        this.isMeditation = isMeditation;
    }

    /**
     * Makes one dot per page, keeping the layout's first child as a template and reusing its
     * layout params. Dots left from an earlier build are removed first, so a rebuild never stacks
     * them. For 4 pages the template stays, 3 new dots are added and dot 0 is activated. The
     * layout must already hold that first ImageView child, and at least one page must exist.
     */
    private void rebuildDots() {
        int dots = pageViews.size();
        dotViews = new ImageView[dots];

        int count = dotsLayout.getChildCount();
        if (count > 1) {
            dotsLayout.removeViews(1, count - 1);
        }
        ImageView firstDot = (ImageView) dotsLayout.getChildAt(0);
        dotViews[0] = firstDot;
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) firstDot.getLayoutParams();

        for (int i = 1; i < dots; ++i) {
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(R.drawable.dot_small_state);
            dotsLayout.addView(dot);
            dot.setLayoutParams(params);
            dotViews[i] = dot;
        }

        dotViews[0].setActivated(true);
        currentDot = 0;
    }

    /**
     * Reads the entries for the current mode into mediaList; the result can be null when the data
     * isn't ready, and setupPager treats that as still loading.
     */
    private void loadMediaList() {
        // media type: 2 full moon, 1 meditation, 3 yoga
        int type;
        if (isFullMoon) {
            type = 2;
        }
        else {
            type = isMeditation ? 1 : 3;
        }
        mediaList = VirtueData.getInstance().getEntries(type);
    }

    /**
     * Builds the pages when the list is ready. Otherwise it shows the loading dialog and retries
     * loadMediaList every second for up to 10 seconds.
     */
    private void setupPager() {
        if (mediaList == null) {
            showLoading(true);
            if (loadingTimer == null) {
                // Ticks every 1000 ms over 10000 ms, so about ten attempts are made before
                // onFinish gives up.
                loadingTimer = new CountDownTimer(10 * 1000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        loadMediaList();
                        // The fragment must still be attached before views are touched; once the
                        // list arrives, the recursive call builds the pager and polling stops.
                        if (mediaList != null && !isDetached() && isAdded()) {
                            showLoading(false);
                            setupPager();
                            cancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                        // After 10 seconds without data, the error dialog offers to leave the
                        // screen.
                        if (!isDetached() && isAdded()) {
                            showLoading(false);
                            if (errorDialog != null) {
                                errorDialog.show();
                            }
                        }
                    }
                };

                loadingTimer.start();
            }
        }
        else {
            View view;
            ImageView img;

            for (int i = 0; i < mediaList.size(); ++i) {
                VirtueData.Entry e = mediaList.get(i);
                view = getActivity().getLayoutInflater().inflate(R.layout.pager_med_yoga, null);
                // Full moon wins over meditation and yoga when the large icon is chosen.
                int bigImgResource = isFullMoon ? R.drawable.big_moon : (isMeditation ? R.drawable.big_med : R.drawable.big_yoga);
                ((ImageView) view.findViewById(R.id.iv_type_icon)).setImageResource(bigImgResource);

                img = view.findViewById(R.id.iv_bg);
                // An empty image path clears the background instead of loading a remote image.
                if (e.text.isEmpty()) {
                    img.setImageResource(0);
                }
                else {
                    Glide.with(getActivity())
                            .load("http://server.example/sixbook/frontend/web/files/" + e.text)
                            .centerCrop()
                            .dontAnimate()
                            .into(img);
                }
                ((TextView) view.findViewById(R.id.tv_name)).setText(e.name);
                pageViews.add(view);
                pager.setAdapter(new ViewListPagerAdapter(pageViews));
                pager.addOnPageChangeListener(this);
            }

            // The dots are rebuilt only after all pages exist. The pending media is selected
            // before showItem runs, so the first item shown is the requested one.
            rebuildDots();
            selectPendingMedia();
            showItem(pager.getCurrentItem());
        }
    }

    /**
     * Binds the seek bar to the music stream. Its range and starting value come from the stream,
     * and dragging writes the value back with no flags, so no system volume panel appears. Any
     * failure is only logged and leaves the bar unbound.
     */
    private void setupVolumeBar() {
        try {
            audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
            volumeBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            volumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the position of the first entry whose key equals mediaId, skipping null entries;
     * when nothing matches it returns 0, so an unknown id lands on the first page.
     */
    private int indexOfMedia(String mediaId) {
        int index = 0;

        for (int i = 0; i < mediaList.size(); ++i) {
            VirtueData.Entry e = mediaList.get(i);
            if (e != null && e.key.equals(mediaId)) {
                index = i;
                break;
            }
        }

        return index;
    }

    /**
     * Moves the pager to the media item MainActivity was asked to open; an empty id leaves the
     * pager where it is.
     */
    private void selectPendingMedia() {
        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof MainActivity) {
            String mediaId = ((MainActivity)activity).takePendingData();
            if (!mediaId.isEmpty()) {
                int targetItem = indexOfMedia(mediaId);
                pager.setCurrentItem(targetItem);
            }
        }
    }

    /**
     * Runs once product details arrive. It dismisses the loading dialog shown in onCreate and
     * records each product's formatted price by product id, which showItem and the buy button then
     * read.
     */
    private void onProductsLoaded(BillingResult result, List productDetails) {
        showLoading(false);

        // Prices are read from the product details cached in billingHelper.
        Iterator iter = billingHelper.skuDetailsCache.entrySet().iterator();
        ProductDetails detail;

        while (iter.hasNext()) {
            Map.Entry<String, ProductDetails> item = (Map.Entry<String, ProductDetails>)iter.next();
            detail = item.getValue();
            ProductDetails.OneTimePurchaseOfferDetails offer = detail.getOneTimePurchaseOfferDetails();
            String priceString = offer.getFormattedPrice();
            prices.put(detail.getProductId(), priceString);

            // The symbol is computed from the first product only and then used for all prices.
            if (currencySymbol.isEmpty()) {
                currencySymbol = Currency.getInstance(offer.getPriceCurrencyCode()).getSymbol();
                char lastChar = currencySymbol.charAt(currencySymbol.length() - 1);

                // Example: a symbol "US$" and a price "$1.99" share the non-digit '$', so the
                // symbol becomes "US" and showItem later shows "US $1.99".
                if (lastChar == priceString.charAt(0) && (lastChar < '0' || lastChar > '9')) {
                    // drop the trailing symbol character the formatted price already starts with
                    currencySymbol = currencySymbol.substring(0, currencySymbol.length() - 1);
                }
            }
        }
    }

    /**
     * Runs when the billing connection finishes setup. Response code 0 (OK) collects the non-empty
     * product ids from each entry's image field and queries their details; any other code shows
     * the debug message and hides the loading dialog.
     */
    private void onBillingSetup(BillingResult result) {

        if (result.getResponseCode() == 0) {
            List<String> skuList = new ArrayList<>();
            VirtueData.Entry e;

            for (int i = 0; i < mediaList.size(); ++i) {
                e = mediaList.get(i);
                if (!e.image.isEmpty()) {
                    skuList.add(e.image);
                }
            }

            billingHelper.querySkuDetails(skuList, (res, pds) -> {
                onProductsLoaded(res, pds);
            });
        }
        else {
            Toast.makeText(getContext(), result.getDebugMessage(), Toast.LENGTH_LONG).show();
            showLoading(false);
        }
    }

    /**
     * Shows or hides a single indeterminate loading dialog. A new dialog is made only when none is
     * showing, so repeated calls don't stack; hiding clears the reference so the next show builds
     * a fresh dialog.
     */
    private void showLoading(boolean loading) {
        if (loading) {
            if (loadingDialog == null || !loadingDialog.isShowing()) {
                loadingDialog = new ProgressDialog(getActivity());
                loadingDialog.setIndeterminate(true);
                loadingDialog.setCancelable(true);
                loadingDialog.setMessage(getString(R.string.text_loading));
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling while polling stops the timer and offers the error dialog;
                        // with no timer, the cancel only closes the dialog.
                        if (loadingTimer == null) {
                            return;
                        }
                        loadingTimer.cancel();
                        if (errorDialog != null) {
                            errorDialog.show();
                        }
                    }
                });
                loadingDialog.show();
            }
        }
        else {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }
    }

    /**
     * Handles the return from the session activity that startSession starts with request code 5.
     * The loading and error state is cleared first, whatever the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (loadingTimer != null) {
            loadingTimer.cancel();
        }

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        showLoading(false);
        if (requestCode == 5) {
            // RESULT_FIRST_USER from the session is passed on to MainActivity; any other result
            // leaves this screen.
            if (resultCode == Activity.RESULT_FIRST_USER) {
                ((MainActivity)getActivity()).onResult(1);
            }
            else if (isAdded() && !isRemoving()) {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        getFragmentManager().popBackStack();
                    }
                };

                // Posting runs the pop after this callback has returned, outside the result
                // dispatch.
                new Handler().post(task);
            }
        }
    }

    /**
     * Restores the mode, routes the hardware volume keys to the music stream, starts watching
     * system settings for volume changes, loads the media list and opens a billing connection
     * whose setup callback queries prices. The loading dialog shown here stays up until billing
     * setup fails or product details arrive.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) isMeditation = savedInstanceState.getBoolean("is_meditation"); // a turned screen stays yoga

        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        volumeObserver = new VolumeObserver(getContext(), new Handler());
        // Watching Settings.System together with its descendants is what delivers volume changes
        // to VolumeObserver.
        getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, volumeObserver);

        loadMediaList();
        showLoading(true);

        billingHelper = new BillingManager(getContext(), (BillingResult billingResult) -> {
            onBillingSetup(billingResult);
        });
    }

    /**
     * Replaces the menu with the search menu. Submitting a query opens a child SearchFragment over
     * the result container, or reuses the one found by tag; collapsing the search view pops it and
     * brings back the download button.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.wall, menu);

        final MenuItem searchMenuItem = menu.findItem(R.id.action_search);

        searchView = (androidx.appcompat.widget.SearchView) MenuItemCompat.getActionView(searchMenuItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                searchView.clearFocus();

                if (!query.isEmpty()) {
                    // The download button is hidden while results cover the pager and shown again
                    // on collapse.
                    if (downloadButton != null && downloadButton.getVisibility() == View.VISIBLE) {
                        downloadButton.setVisibility(View.GONE);
                    }

                    FragmentManager mgr = getChildFragmentManager();
                    // The transaction goes on the child back stack, so collapse and the home
                    // button can remove the results with popBackStack.
                    FragmentTransaction trans = mgr.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null);
                    SearchFragment sf = (SearchFragment) mgr.findFragmentByTag("wall_result");

                    if (sf == null) {
                        sf = SearchFragment.newInstanceOfType(isMeditation ? 2 : 4, query);
                        trans = trans.add(R.id.ll_result, sf, "wall_result");
                    }
                    else {
                        // An existing result fragment runs the new query itself; if it is already
                        // on screen, no transaction is needed.
                        sf.startSearch(query);
                        if (sf.isVisible()) {
                            return true;
                        }

                        trans = trans.replace(R.id.ll_result, sf, "wall_result");
                    }

                    trans.commit();
                }

                return true;
            }
        });

        MenuItemCompat.setOnActionExpandListener(searchMenuItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true; // Return true to expand action view
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                if (downloadButton != null && downloadButton.getVisibility() == View.GONE) {
                    downloadButton.setVisibility(View.VISIBLE);
                }

                // Remove the result over list view.
                if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                    getChildFragmentManager().popBackStack();
                }

                return true; // Return true to collapse action view
            }
        });

    }

    /**
     * Inflates the layout, finds the views, builds the error and purchase confirmation dialogs,
     * sizes and fills the pager, and wires the time, start, custom and buy buttons. setupPager
     * needs pager and dotsLayout found first, and setupDialogs must run before any time button can
     * be tapped.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_new_med_yoga, container, false);

        // toolbar
        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(getActivity(),
                toolbar,
                R.drawable.action_back,
                isMeditation ? R.string.title_new_meditation : R.string.title_new_yoga);

        // buttons and dialogs
        lengthButton = rootView.findViewById(R.id.btn_length_time);
        prepareButton = rootView.findViewById(R.id.btn_prepare_time);
        Button startButton = rootView.findViewById(R.id.btn_start_med_yoga);
        Button customButton = rootView.findViewById(R.id.btn_set_custom_time);

        // theme name input
        TextView themeLabel = rootView.findViewById(R.id.tvMedYogaThemeLabel);
        TextView lengthLabel = rootView.findViewById(R.id.tv_length_type);
        themeInput = rootView.findViewById(R.id.et_med_yoga_theme);
        wordCountView = rootView.findViewById(R.id.tv_med_yoga_word_count);

        // services
        pager = rootView.findViewById(R.id.vp_med_yoga);
        dotsLayout = rootView.findViewById(R.id.ll_dots);

        // purchase
        purchaseLayout = rootView.findViewById(R.id.ll_purchase);
        priceView = rootView.findViewById(R.id.tv_price);
        Button buyButton = rootView.findViewById(R.id.btn_buy);
        introView = rootView.findViewById(R.id.tv_intro);

        // download button setup
        downloadButton = rootView.findViewById(R.id.btn_media_download);

        // hide keyboard when tapped on outside
        View scrollView = rootView.findViewById(R.id.nested_scroll_seed_new_good);
        AppUtils.bindScrollKeyboardHide(getActivity(), scrollView, themeInput);

        // Its OK button leaves this screen; it is shown when media data doesn't arrive or when the
        // loading dialog is cancelled.
        errorDialog = new AlertDialog.Builder(getContext())
                .setTitle(R.string.error_try_again_later)
                .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        try {
                            // The fragment may be gone by the time the user taps OK.
                            if (isDetached() || !isAdded()) {
                                return;
                            }

                            FragmentManager mgr = getFragmentManager();
                            if (mgr != null) {
                                mgr.popBackStack();
                            }
                        } catch (NullPointerException x) {
                        }
                    }
                })
                .create();

        // avoid uppercase
        startButton.setTransformationMethod(null);
        customButton.setTransformationMethod(null);
        buyButton.setTransformationMethod(null);

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The pager is three quarters of the screen width tall, for example 810 px on a 1080 px
        // wide screen; the page margin is about one density-independent pixel.
        pager.getLayoutParams().height = metrics.widthPixels * 3 /4;
        pager.requestLayout();
        pager.setPageMargin(Math.round(metrics.density));
        setupPager();

        // setup lables
        themeLabel.setText(isMeditation ? R.string.seed_meditation_theme : R.string.seed_yoga);
        lengthLabel.setText(isMeditation ? R.string.seed_meditation : R.string.seed_yoga);

        // button click handler
        lengthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimeButtonClick(v);
            }
        });
        setupDialogs();
        prepareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimeButtonClick(v);
            }
        });
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimeButtonClick(v);
            }
        });
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTimeButtonClick(v);
            }
        });

        // allow only 20 chars for theme name
        AppUtils.setMaxLength(themeInput, 20);
        themeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Example: after typing 7 characters the counter reads 7/20.
                wordCountView.setText(String.format(editable.length() + "/20"));
            }
        });

        volumeBar = rootView.findViewById(R.id.seekbar_volume);
        setupVolumeBar();

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.seed_confirm_purchase);
        builder.setCancelable(true);
        builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            // Handles the store's purchase result. Only a code 0 result with a list goes on. Each
            // purchase whose first product id matches the selected media's product id starts the
            // server registration, at most once because buyTask is checked.
            private void handlePurchases(BillingResult result, List list) {
                if (result.getResponseCode() != 0 || list == null) {
                    return;
                }

                Purchase purchase;
                for (Object o : list) {
                    purchase = (Purchase)o;
                    List<String> skuList = purchase.getProducts();
                    if (skuList.get(0).equals(selectedMedia.image)) {
                        if (buyTask == null) {
                            buyTask = new BuyMediaTask();
                            buyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    }
                }
            }

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                // Nothing is started while offline.
                if (!AppUtils.showNoInternetIfOffline(getActivity(), false)) {
                    return;
                }

                // A false return means the flow couldn't be launched, and the user gets a
                // try-later toast.
                if (!billingHelper.launchPurchaseFlow(getActivity(),
                        selectedMedia.image,
                        (result, list) -> {
                            handlePurchases(result, list);
                        })) {
                    Toast.makeText(getContext(), getString(R.string.error_try_again_later), Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int id) {
            }
        });

        final AlertDialog dialog = builder.create();

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The confirmation dialog opens only after the selected product's price has
                // loaded; otherwise the item is reported as unavailable.
                if (selectedMedia != null) {
                    if (prices.containsKey(selectedMedia.image)) {
                        dialog.show();
                    } else {
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.seed_merchandise_unavailable)
                                .setPositiveButton(R.string.text_ok, null)
                                .show();
                    }
                }
            }
        });

        // Without this, onCreateOptionsMenu isn't called and the search menu isn't shown.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Downloads the selected media file through DownloadManager into the app's external files
     * directory. A progress dialog shows the percentage that a background thread polls each
     * second, and a broadcast receiver hands a successful result to saveDownloadedFile. Cancelling
     * the dialog stops the polling, removes the download and drops the receiver.
     */
    private void startDownload(String urlPath) {
        // setup progress dialog
        downloadDialog = new ProgressDialog(getContext());
        downloadDialog.setIndeterminate(false);
        downloadDialog.setMax(100);
        downloadDialog.setCancelable(true);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setMessage(getString(R.string.seed_media_downloading));
        downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // cancel check progress thread
                if (downloadThread.isAlive()) {
                    downloadThread.interrupt();
                }

                // cancel download
                cancelDownload();

                // drop the broadcast receiver
                if (downloadReceiver != null) {
                    getContext().unregisterReceiver(downloadReceiver);
                }
                downloadReceiver = null;
            }
        });
        downloadDialog.show();

        downloadManager = (DownloadManager)getContext().getSystemService(Context.DOWNLOAD_SERVICE);

        // setup DowloadReceiver
        downloadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // check if the broadcast message is for our enqueued download
                if (downloadId > 0 && intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                    // Download-complete broadcasts are sent for any download, so the status of
                    // this id is checked before the file is saved.
                    Cursor c = queryDownload(downloadId);
                    if (c != null && c.moveToFirst() && c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                        String fileUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                        // The media's source path is the key under which the local copy is stored.
                        saveDownloadedFile(selectedMedia.source, fileUri);
                    }
                }

                // drop the broadcast receiver
                context.unregisterReceiver(this);
                // Unregistering inside onReceive means the receiver handles only one broadcast;
                // clearing the field keeps the cancel and detach paths from unregistering it
                // again.
                downloadReceiver = null;
            }
        };
        getContext().registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        downloadRequest = new DownloadManager.Request(Uri.parse("http://server.example/sixbook/frontend/web/files/" + urlPath));
        downloadRequest.setTitle(selectedMedia.name);
        downloadRequest.setDestinationInExternalFilesDir(getContext(), null, AppUtils.getFileName(urlPath));

        downloadId = downloadManager.enqueue(downloadRequest);
        // Storing the id lets onViewCreated in a later instance find and cancel a download this
        // instance left running.
        AppPrefs.getInstance().setDownloadId(downloadId);

        // check download progress
        final Handler handler = new Handler();
        // The handler was created on the calling thread, so progress posted to it runs on the UI
        // thread while this thread polls once a second.
        downloadThread = new Thread(new Runnable() {
            @Override
            @SuppressLint("Range")
            public void run() {
                boolean downloading = true;

                while (downloading) {
                    try {
                        Cursor cursor = queryDownload(downloadId);
                        if (cursor != null && cursor.moveToFirst()) {
                            int dlStatus = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            // Polling stops on success or failure; the receiver deals with a
                            // successful file.
                            if (dlStatus == DownloadManager.STATUS_SUCCESSFUL || dlStatus == DownloadManager.STATUS_FAILED) {
                                downloading = false;
                            }
                            else {
                                long downloadedBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                long totalBytes = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                                // Example: 512000 of 2048000 bytes gives 25, shown as 25 on the
                                // dialog.
                                final int percent = (int)(downloadedBytes * 100 / totalBytes);

                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Log.d("dlTest", percent + "%");
                                        if (downloadDialog != null && downloadDialog.isShowing()) {
                                            downloadDialog.setProgress(percent);
                                        }
                                    }
                                });
                            }
                        }

                        if (cursor != null) {
                            cursor.close();
                        }

                        Thread.sleep(1000);

                    } catch (InterruptedException e) {
                        // Restores the interrupt flag and leaves the loop when the dialog's cancel
                        // interrupts the thread.
                        Thread.currentThread().interrupt();
                        e.printStackTrace();
                        break;
                    }
                }
            }
        });
        downloadThread.start();
    }

    /**
     * Closes the progress dialog. When a download is recorded, it removes it from DownloadManager
     * and clears both the field and the stored id, so a second call does nothing more.
     * downloadManager must be set before a positive id reaches here, which onDetach and
     * onViewCreated see to.
     */
    private void cancelDownload() {
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
        }

        if (downloadId > 0) {
            downloadManager.remove(downloadId);
            downloadId = 0;
            AppPrefs.getInstance().setDownloadId(0);
        }
    }

    /**
     * Returns null for ids of 0 or below, so callers must check for null before reading.
     */
    private Cursor queryDownload(long id) {
        Cursor cursor = null;

        if (id > 0) {
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            cursor = downloadManager.query(query);
        }

        return cursor;
    }

    /**
     * Takes a finished download's local URI; null or empty URIs are ignored. When the path is a
     * readable file, OfflineSyncManager attaches it to the media, and the completion callback
     * removes the DownloadManager entry, reports success and hides the download button.
     */
    private void saveDownloadedFile(String mediaId, String uriString) {
        if (uriString == null || uriString.isEmpty()) {
            return;
        }

        File file = new File(Uri.parse(uriString).getPath());
        if (!file.exists() || !file.canRead()) {
            FileOutputStream outputStream = null;
            try {
                ParcelFileDescriptor pfd = SixBookApplication.getInstance().getContentResolver().openFileDescriptor(Uri.parse(uriString), "r");
                FileDescriptor fd = pfd.getFileDescriptor();
                outputStream = new FileOutputStream(fd);
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }

            try {
                outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else {
            OfflineSyncManager.getInstance().attachFile(mediaId, file, new Runnable() {
                @Override
                public void run() {
                    cancelDownload();

                    new AlertDialog.Builder(getContext())
                            .setMessage(R.string.text_success)
                            .setPositiveButton(R.string.text_ok, null)
                            .create()
                            .show();

                    downloadButton.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Called by the search results when an item is picked: it closes the search, pops the result
     * fragment and moves to that media. showItem is called directly because setCurrentItem fires
     * no page-selected event when the pager is already on that page.
     */
    @Override
    public void onResultSelected(int type, String mediaId) {
        searchView.onActionViewCollapsed();
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
        }

        int pager_ix = indexOfMedia(mediaId);
        pager.setCurrentItem(pager_ix);
        showItem(pager_ix);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home first closes the search results when any are on the child back stack; otherwise it
        // leaves this screen through the parent fragment manager.
        if (item.getItemId() == android.R.id.home) {
            FragmentManager mgr = getChildFragmentManager();
            if (mgr.getBackStackEntryCount() > 0) {
                searchView.onActionViewCollapsed();
            }
            else {
                mgr = getFragmentManager();
            }
            mgr.popBackStack();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Releases everything this fragment started, in order: the server task, the loading timer, an
     * unfinished download, the billing connection, the completion receiver and the volume
     * observer. If no download began in this instance, the download service is fetched first so
     * the download can still be removed.
     */
    @Override
    public void onDetach() {
        if (buyTask != null) {
            buyTask.cancel(false);
            buyTask = null;
        }

        if (loadingTimer != null) {
            loadingTimer.cancel();
        }

        if (downloadId > 0) {
            if (downloadManager == null) {
                downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            }
            if (downloadManager != null) {
                cancelDownload();
            }
        }

        if (billingHelper != null) {
            billingHelper.endConnection();
            billingHelper = null;
        }

        if (downloadReceiver != null) {
            getContext().unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        getContext().getContentResolver().unregisterContentObserver(volumeObserver);

        super.onDetach();
    }

    /**
     * Builds the length and preparation dialogs once, both from the same hours-minutes-seconds
     * layout; the preparation dialog hides the hour picker and its label and lets minutes go up to
     * 99.
     */
    protected void setupDialogs() {
        // length timer dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_h_m_sec, null);

        hourPicker = dialogView.findViewById(R.id.np_hour);
        minutePicker = dialogView.findViewById(R.id.np_minutes);
        secondPicker = dialogView.findViewById(R.id.np_seconds);

        AppUtils.setupNumberPicker(hourPicker, 0, 99, false);
        AppUtils.setupNumberPicker(minutePicker, 0, 59, true);
        AppUtils.setupNumberPicker(secondPicker, 0, 59, true);

        builder.setView(dialogView);
        builder.setTitle(R.string.text_set_time);
        builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                int hour = hourPicker.getValue();
                int minutes = minutePicker.getValue();
                int seconds = secondPicker.getValue();
                // Example: 0 h 0 min 30 s totals 30, which is raised to 60, so the button shows
                // 0:01:00 and lengthSeconds becomes 60. The hour stays as picked, and it is 0
                // whenever the total is under 60.
                int total = hour * 60 * 60 + minutes * 60 + seconds;

                if (total < 60) {
                    total = 60;
                    minutes = total / 60;
                    seconds = total % 60;
                }

                lengthSeconds = total;
                lengthButton.setText(String.format("%d:%02d:%02d", hour, minutes, seconds));
            }
        });

        lengthDialog = builder.create();

        // prepare timer dialog
        builder = new AlertDialog.Builder(getContext());
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_h_m_sec, null);

        dialogView.findViewById(R.id.np_hour).setVisibility(View.GONE);
        prepareMinutePicker = dialogView.findViewById(R.id.np_minutes);
        prepareSecondPicker = dialogView.findViewById(R.id.np_seconds);
        dialogView.findViewById(R.id.tv_label_hr).setVisibility(View.GONE);

        AppUtils.setupNumberPicker(prepareMinutePicker, 0, 99, false);
        AppUtils.setupNumberPicker(prepareSecondPicker, 0, 59, true);

        builder.setView(dialogView);
        builder.setTitle(R.string.text_set_time);
        builder.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                int minutes = prepareMinutePicker.getValue();
                int seconds = prepareSecondPicker.getValue();

                prepareButton.setText(String.format("%02d:%02d", minutes, seconds));
                // Example: 2 min 5 s shows 02:05 and stores 125 seconds.
                prepareSeconds = minutes * 60 + seconds;
            }
        });

        prepareDialog = builder.create();
    }

    /**
     * Fills the pickers from the current length, first raising it to at least 60 seconds, then
     * opens the dialog.
     */
    protected void showLengthDialog() {
        if (lengthSeconds < 60) {lengthSeconds = 60;}
        int[] hms = AppUtils.splitDuration(lengthSeconds);

        hourPicker.setValue(hms[0]);
        minutePicker.setValue(hms[1]);
        secondPicker.setValue(hms[2]);

        lengthDialog.show();
    }

    /**
     * Index 0 of the split isn't used because the preparation dialog hides its hour picker.
     */
    protected void showPrepareDialog() {
        int[] hms = AppUtils.splitDuration(prepareSeconds);

        prepareMinutePicker.setValue(hms[1]);
        prepareSecondPicker.setValue(hms[2]);

        prepareDialog.show();
    }

    /**
     * One click handler shared by the length, preparation, start and custom buttons, chosen by
     * view id.
     */
    public void onTimeButtonClick(View v) {

        switch (v.getId()) {
            case R.id.btn_length_time:
                // A media item with its own duration locks the length, so the dialog is skipped.
                if (!isLengthSet)
                    showLengthDialog();
                break;
            case R.id.btn_prepare_time:
                showPrepareDialog();
                break;
            case R.id.btn_start_med_yoga:
                startSession();
                break;
            case R.id.btn_set_custom_time:

                FragmentManager mgr = getFragmentManager();
                // The custom screen is added on top while this one is hidden, and the back stack
                // restores it. An existing instance found by tag is shown and reset instead of a
                // new one being created.
                FragmentTransaction trans = mgr.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).hide(this);

                SeedCustomFragment f = (SeedCustomFragment) mgr.findFragmentByTag("new_custom_med_yoga");
                if (f == null) {
                    f = SeedCustomFragment.newInstance(isMeditation);
                    trans.add(R.id.realtabcontent, f, "new_custom_med_yoga").commit();
                } else {
                    trans.show(f).commit();
                    f.resetForm();
                }
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Moves the active dot to position. It returns early for an out-of-range position or when the
     * dot is already there; otherwise it deactivates dot 0 and the dots on either side, then
     * activates the new one. Example: going from page 2 to page 3 deactivates dots 2 and 4 and
     * activates 3.
     */
    private void updateDots(int position) {
        if (position < 0 || position > pageViews.size() - 1 || currentDot == position) {
            return;
        }

        // clear previous page indicator active status
        if (position != 0 && currentDot == 0) {
            dotViews[0].setActivated(false);
        }

        if (position > 0) {
            dotViews[position - 1].setActivated(false);
        }

        if ((position + 1) != pageViews.size()) {
            dotViews[position + 1].setActivated(false);
        }

        // activate current one
        dotViews[position].setActivated(true);

        // remember current position
        currentDot = position;

    }

    /**
     * Central update for the chosen page: sets selectedMedia and selectedPage, the session length,
     * the download button and the purchase panel, then the dots. mediaList must hold position,
     * since get is called without a check.
     */
    private void showItem(int position) {
        selectedMedia = mediaList.get(position);
        selectedPage = position;
        int duration = selectedMedia.level;

        // A positive level is a fixed duration in seconds, for example 900 shows as 0:15:00 and
        // locks the length. Otherwise the length resets to the 60-second minimum and stays
        // editable.
        if (duration > 0) {
            lengthSeconds = duration;
            int[] hms = AppUtils.splitDuration(duration);
            lengthButton.setText(String.format("%d:%02d:%02d", hms[0], hms[1], hms[2]));
            isLengthSet = true;
        }
        else {
            lengthSeconds = 60;
            lengthButton.setText("0:01:00");
            isLengthSet = false;
        }

        // The download button shows only for media that has a source path and no local copy yet.
        int visibility = (selectedMedia.source.isEmpty() || AppPrefs.getInstance().hasLocalMedia(selectedMedia.source)) ? View.GONE : View.VISIBLE;
        downloadButton.setVisibility(visibility);

        if (AppPrefs.getInstance().isPurchased(selectedMedia.key)) {
            purchaseLayout.setVisibility(View.GONE);
        }
        else {
            // The store price is used once it has loaded. Before that, the score is formatted with
            // no decimals, so 3.0 shows as the symbol, a space and 3.
            String priceString = prices.containsKey(selectedMedia.image) ?
                    currencySymbol + " " + prices.get(selectedMedia.image) :
                    currencySymbol + " " + String.format("%.0f", selectedMedia.score);

            priceView.setText(priceString);
            introView.setText(selectedMedia.note);
            purchaseLayout.setVisibility(View.VISIBLE);
        }

        updateDots(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Skips the update when the dots already show this page, for example after onResultSelected
     * has already called showItem.
     */
    @Override
    public void onPageSelected(int position) {
        if (currentDot == position) {
            return;
        }

        // update indicator
        showItem(position);
    }

    /**
     * Saves the page, download id and mode, which onCreate and onViewCreated read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_page_index", selectedPage);
        outState.putLong("download_id", downloadId);
        outState.putBoolean("is_meditation", isMeditation);
    }

    /**
     * Restores the page and download id, wires the download button, and removes any download id a
     * previous instance left recorded in AppPrefs.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            selectedPage = savedInstanceState.getInt("selected_page_index");
            downloadId = savedInstanceState.getLong("download_id");

            if (pager != null) {
                pager.setCurrentItem(selectedPage);
            }
        }

        if (downloadButton != null) {
            // download button click event
            downloadButton.setOnClickListener(new View.OnClickListener() {
                // With storage permission, the selected media's source is downloaded unless it is
                // empty or already stored locally. Without it, API 23 and later ask for the
                // permission, and onRequestPermissionsResult starts the download.
                @Override
                public void onClick(View v) {
                    //request permission for Android 6.0+
                    if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        if (selectedMedia != null) {
                            String downloadPath = selectedMedia.source;

                            if (!downloadPath.isEmpty() && !AppPrefs.getInstance().hasLocalMedia(downloadPath)) {
                                startDownload(downloadPath);
                            }
                        }
                    }
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                        requestPermissions(permissions, 1201);
                    }
                }
            });

            // cancel the orphan downloading request
            long dlId = AppPrefs.getInstance().getDownloadId();
            // A stored id here belongs to an earlier download that was never cleared; it is
            // removed on a worker thread, which also fetches the download service first.
            if (dlId > 0) {
                downloadId = dlId;

                Thread worker = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadManager == null) {
                            downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
                        }

                        cancelDownload();
                    }
                });
                worker.start();
            }
        }
    }

    /**
     * Code 1201 matches the request made by the download button; when storage permission is
     * granted, the selected media's download starts at once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1201) {
            if (grantResults.length > 0 && permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDownload(selectedMedia.source);
            }
        }
    }

    // start a new session of meditation or yoga
    protected void startSession() {
        // Sends the session settings to the session activity as extras and waits for its result
        // under request code 5, which onActivityResult handles. selectedMedia must already be set,
        // which showItem does once the pages are built.
        getView();
        String caption = themeInput.getText().toString();

        Intent intent = new Intent(getActivity(), ActivityMedYoga.class);

        intent.putExtra("is_med", isMeditation);
        intent.putExtra("is_fullmoon", isFullMoon);
        intent.putExtra("media", selectedMedia.key);
        intent.putExtra("caption", caption);
        intent.putExtra("prepare", prepareSeconds);
        intent.putExtra("length", lengthSeconds);
        intent.putExtra("url", selectedMedia.source);
        intent.putExtra("img_url", selectedMedia.text);

        startActivityForResult(intent, 5);
    }

    /**
     * Updates the volume bar whenever system settings change, so volume changes from the hardware
     * keys or elsewhere show up here. It fetches the AudioManager itself if setupVolumeBar didn't,
     * and does nothing while the fragment isn't attached.
     */
    private class VolumeObserver extends ContentObserver {

        public VolumeObserver(Context context, Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (audioManager == null) {
                if (!isAdded()) {
                    return;
                }

                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }

                audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
            }

            if (volumeBar != null) {
                // Setting the progress also runs the bar's change listener, which writes the same
                // value back to the stream.
                volumeBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            }
        }
    }

    /**
     * Registers a completed store purchase with the server on a thread-pool thread. doInBackground
     * returns null on success, an empty string when the fragment is gone or the task was
     * cancelled, and an error message otherwise. On null, onPostExecute records the purchase and
     * hides the purchase panel; it toasts a non-empty message and stays silent on an empty one.
     * buyTask is cleared when the task ends or is cancelled, so a later purchase can start
     * another.
     */
    class BuyMediaTask extends AsyncTask<String, Void, String> {
        AppSingleton apiClient = new AppSingleton();
        ProgressDialog progressDialog;

        @Override
        protected void onCancelled(String str) {
            super.onCancelled(str);
            buyTask = null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (!isCancelled()) {
                progressDialog = new ProgressDialog(getContext());
                progressDialog.setIndeterminate(false);
                // The user can't cancel this dialog, so it stays up until onPostExecute.
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.text_waiting));
                progressDialog.show();
            }
        }

        // register the purchase of the selected media with the server
        @Override
        protected String doInBackground(String... strs) {
            JSONObject params = new JSONObject();
            try {
                params.put("token", AppPrefs.getInstance().getToken());
                params.put("media_id", selectedMedia.key);

                JSONObject root = apiClient.requestJson("https://server.example:8080/media/buy", "POST", params);

                if (root == null) {
                    return getString(R.string.error_server_error_contact);
                }

                // A non-zero errcode becomes a message for the user, unless the fragment has gone
                // or the task was cancelled; in those cases the empty string keeps onPostExecute
                // silent.
                if (root.has("errcode") && root.getInt("errcode") != 0) {
                    if (!isAdded()) {
                        return "";
                    }

                    if (isCancelled()) {
                        return "";
                    }

                    return AppUtils.getErrorMessage(getActivity(), root);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return getString(R.string.error_server_error_contact);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String errMsg) {
            buyTask = null;
            if (!isCancelled()) {
                progressDialog.dismiss();
            }

            if (errMsg == null) {
                // The purchase is stored locally before the cancel check, so it is kept even if
                // the screen has gone away.
                AppPrefs.getInstance().addPurchased(selectedMedia.key, true);

                // Update the purchase information on current page
                if (isCancelled())
                    return;

                purchaseLayout.setVisibility(View.GONE);
            } else if (!errMsg.isEmpty()) {
                Toast.makeText(getContext(), errMsg, Toast.LENGTH_LONG).show();
            }
        }
    }
}
