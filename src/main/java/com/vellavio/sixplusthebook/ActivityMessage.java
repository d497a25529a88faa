/*
 * Runs a one-to-one chat screen with a single peer. The peer comes from the launching intent or
 * from saved state. Messages live in ThingCache and are shown through MessageAdapter in a reversed
 * RecyclerView, and live messages travel over a SocketClient whose channel handlers are registered
 * again before every connect. LoadHistoryTask pulls older history over HTTP, first during onCreate
 * and then whenever an upward scroll nears the top of the list, while LoadAvatarTask fetches the
 * peer icon. Every pause drops the socket and saves the cache, and every resume reconnects.
 */
package com.vellavio.sixplusthebook;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PersistableBundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.ShapeImageView;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.MessageAdapter;
import app.helper.AppSingleton;
import app.helper.AppUtils;
import app.helper.SocketClient;
import app.prefs.AppPrefs;
import model.ThingCache;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocket;

public class ActivityMessage extends androidx.appcompat.app.AppCompatActivity
    implements SocketClient.ChannelListener {

    /**
     * Created once in onCreate, connected in onResume or by the send button, and disconnected in
     * onPause, so a connection only exists while the screen is in the foreground.
     */
    SocketClient socket = null;
    RecyclerView recyclerView = null;
    MessageAdapter adapter = null;
    /**
     * Single-flight guard for history requests: non-null while a LoadHistoryTask is pending, and
     * cleared by the task itself in onPostExecute or onCancelled.
     */
    ActivityMessage.LoadHistoryTask historyTask = null;
    /**
     * Sent with every socket message and history request, and compared against each history
     * entry's account to tell the peer's entries from the user's own.
     */
    private String peerAccount = "";
    private String peerName = "";
    private String peerIconUrl = "";
    private boolean historyEnabled = true;
    /**
     * Makes the list jump to the bottom exactly once, after the first history response, whether
     * that response succeeded or not.
     */
    private boolean firstLoad = true;
    /**
     * Set when an upward scroll starts a history page, and cleared on a later scroll once the item
     * count has grown past loadedPosition, which then records that count.
     */
    private boolean loadingMore = false;
    private int loadedPosition = 0;
    /**
     * A page is requested when the last visible position plus this value exceeds the item count,
     * which means one of the two highest positions is on screen; with 20 items, position 18
     * triggers a load and position 17 does not.
     */
    private int prefetchThreshold = 3;
    /**
     * Set when a history response returns no messages, and stops every further scroll-triggered
     * load for the life of the activity.
     */
    private boolean historyExhausted = false;
    /**
     * True between a connect call and the S2C_Enter reply (or the next onPause), so onResume and
     * the send button never start a second attempt while one is pending.
     */
    private boolean connecting = false;
    private ShapeImageView avatarView = null;
    private ActivityMessage.LoadAvatarTask avatarTask = null;

    /**
     * Used both for the local echo of text the user sent and for incoming S2C_Talk payloads; each
     * call appends one item to the shared cache and then redraws.
     */
    private void addMessage(boolean mine, JSONObject json) {
        ThingCache.append(buildMessage(mine, json));
        adapter.refresh();
    }

    /**
     * Prepends each entry through ThingCache.prepend in array order. An entry counts as the user's
     * own unless its account equals peerAccount, so an entry with no account is treated as the
     * user's own. A JSONException stops the loop midway, but entries already prepended stay and
     * the adapter is still refreshed.
     */
    private void addHistory(JSONArray messages) {
        JSONObject json;
        try {
            for (int i = 0; i < messages.length(); i++) {
                json = messages.getJSONObject(i);
                ThingCache.prepend(buildMessage(
                        !json.has("account") || !json.getString("account").equals(peerAccount), json));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        adapter.refresh();
    }

    /**
     * Own messages carry an empty sender name and the peer's carry peerName. A missing city falls
     * back to the no-location text, and a missing time or msg becomes an empty string through
     * optString.
     */
    private ThingCache.MessageItem buildMessage(boolean mine, JSONObject json) {
        return new ThingCache.MessageItem(
                mine ? "" : peerName,
                json.optString("city", getString(R.string.text_no_location)),
                json.optString("time"),
                json.optString("msg")
        );
    }

    /**
     * On KitKat and later, grows the header background by the status bar height and moves the name
     * and avatar down by the same amount; with a 24 px status bar, a 100 px header becomes 124 px.
     * avatarView must already be assigned, and all three views need RelativeLayout parameters or
     * the casts throw.
     */
    private void adjustHeaderPadding(View headerBg, TextView name) {
        int adjust = AppUtils.getStatusBarHeight();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            ((RelativeLayout.LayoutParams) headerBg.getLayoutParams()).height += adjust;
            ((RelativeLayout.LayoutParams) name.getLayoutParams()).topMargin += adjust;
            ((RelativeLayout.LayoutParams) avatarView.getLayoutParams()).topMargin += adjust;
        }
    }

    /**
     * Points the socket's listener at this activity and registers both channel handlers. It runs
     * again before every connect, so each connection attempt has the handlers in place.
     */
    private void registerHandlers() {
        socket.setListener(this);
        socket.registerHandler("S2C_Enter", new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Any S2C_Enter reply ends the connecting state, even a malformed one, so the send
                // button can start a retry.
                connecting = false;

                if (!(msg.obj instanceof JSONObject)) return;

                JSONObject response = (JSONObject) msg.obj;
                try {
                    // A successful reply keeps the session open. An explicit refusal shows the
                    // reject dialog, and a reply without is_success shows a retry toast; both of
                    // those then disconnect, but a JSONException skips the disconnect.
                    if (response.has("is_success")) {
                        if (!response.getBoolean("is_success"))
                            new androidx.appcompat.app.AlertDialog.Builder(ActivityMessage.this)
                                    .setMessage(String.format(getResources().getString(R.string.message_reject), peerName))
                                    .setNegativeButton(android.R.string.ok, null)
                                    .create()
                                    .show();
                        else
                            return;
                    } else
                        Toast.makeText(ActivityMessage.this, R.string.error_try_again_later, Toast.LENGTH_LONG).show();

                    socket.disconnect();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        socket.registerHandler("S2C_Talk", new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (!(msg.obj instanceof JSONObject)) return;

                JSONObject response = (JSONObject) msg.obj;
                try {
                    // Incoming talk payloads carry the message under data; a reply without it is
                    // logged and dropped.
                    JSONObject json = response.getJSONObject("data");
                    addMessage(false, json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An empty stored token triggers AppUtils.initServices before the layout and socket are
        // created.
        if (AppPrefs.getInstance().getToken().isEmpty())
            AppUtils.initServices();

        setContentView(R.layout.activity_message);

        // Intent extras supply the peer first, and the saved-state block below overrides them.
        // Missing keys leave nulls, which the later checks on peerName and peerIconUrl allow for.
        Bundle args = getIntent().getExtras();
        if (args != null) {
            peerAccount = args.getString("account");
            peerName = args.getString("name");
            peerIconUrl = args.getString("icon_url");
        }

        // only restore when the peer was actually saved, otherwise keep the intent's values
        if (savedInstanceState != null && savedInstanceState.containsKey("account")) {
            peerAccount = savedInstanceState.getString("account");
            peerName = savedInstanceState.getString("name");
            peerIconUrl = savedInstanceState.getString("icon_url");
        }

        // Points the cache at this peer before the adapter below is built over
        // ThingCache.getItems().
        ThingCache.setPeer(peerAccount, peerName != null ? peerName : "");
        ThingCache.useAccount(peerAccount);

        socket = new SocketClient();
        registerHandlers();

        Toolbar toolbar = findViewById(R.id.toolbar);
        AppUtils.setupToolbar(this, toolbar, R.drawable.action_back, 0);

        TextView name = findViewById(R.id.tv_peer_name);
        avatarView = findViewById(R.id.siv_message_avatar);
        // The avatar loads only when an icon path is present, and the avatarTask check keeps a
        // second load from starting.
        if (avatarTask == null && peerIconUrl != null && !peerIconUrl.isEmpty()) {
            avatarTask = new ActivityMessage.LoadAvatarTask();
            avatarTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        adjustHeaderPadding(findViewById(R.id.iv_message_header_bg), name);
        name.setText(peerName);

        recyclerView = findViewById(R.id.recycler_view_message);
        // Reverse layout draws position 0 at the bottom, so scrolling up moves toward higher
        // positions.
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setReverseLayout(true);
        layoutManager.setStackFromEnd(true);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new MessageAdapter(ThingCache.getItems());
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Only upward scrolls (negative dy) can trigger a page, because in the reversed
                // list that is the direction of higher positions.
                if (dy >= 0) return;

                int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
                int itemCount;

                if (lastVisiblePosition == RecyclerView.NO_POSITION) {
                    return;
                }

                itemCount = layoutManager.getItemCount();
                // The count is compared with the count recorded at the previous clear, not with
                // the count when the load began. The historyTask check below still keeps a second
                // request from starting while one is pending.
                if (loadingMore) {
                    // if visible position increased we assume that last loading is done.
                    if (itemCount > loadedPosition) {
                        loadingMore = false;
                        loadedPosition = itemCount;
                    }
                }

                if (!historyExhausted && !loadingMore) {
                    if (lastVisiblePosition + prefetchThreshold > itemCount) {
                        if (historyTask == null) {
                            loadingMore = true;
                            historyTask = new ActivityMessage.LoadHistoryTask();
                            // Passes the time of the item at the highest position, which sits at
                            // the top of the reversed list, as the request's time parameter.
                            historyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                    ThingCache.getItems().get(ThingCache.getItems().size() - 1).time);
                        }
                    }
                }
            }
        });

        scrollToBottom();

        final EditText input = findViewById(R.id.et_message);
        final Button send = findViewById(R.id.btn_message);
        send.setTransformationMethod(null);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When connected, the text is sent and echoed locally. Otherwise the click only
                // starts a connection, and the typed text stays in the field for the next tap.
                if (socket.isConnected()) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("channel", "C2S_Talk");
                        data.put("account", peerAccount);
                        data.put("msg", input.getText().toString());
                        socket.send(data);
                        input.setText("");
                        input.clearFocus();
                        AppUtils.hideKeyboardIfFocused(ActivityMessage.this, input);
                        // The city from prefs is put into data only after send returns, and
                        // buildMessage reads it for the local copy.
                        data.put("city", AppPrefs.getInstance().getFlag("city"));
                        addMessage(true, data);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (!connecting) {
                    connecting = true;
                    registerHandlers();
                    socket.connect(peerAccount);
                }
            }
        });

        // Starts the initial history request with no argument, so doInBackground sends no time
        // field.
        if (historyTask == null) {
            historyTask = new ActivityMessage.LoadHistoryTask();
            historyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Once a task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
        // neither result reaches the views of a destroyed activity.
        if (avatarTask != null) {
            avatarTask.cancel(true);
            avatarTask = null;
        }

        if (historyTask != null) {
            historyTask.cancel(true);
            historyTask = null;
        }

        ThingCache.useAccount(peerAccount);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Clearing connecting after the disconnect lets the next onResume open a fresh connection;
        // ThingCache.save runs on every pause.
        socket.disconnect();
        connecting = false;
        ThingCache.save();
        super.onPause();
    }

    @Override
    protected void onPostResume() {
        AppUtils.onResumeHook(this);
        super.onPostResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reconnects on each resume unless an attempt is already pending, re-registering the
        // handlers first.
        if (!connecting) {
            connecting = true;
            registerHandlers();
            socket.connect(peerAccount);
        }

        if (!peerAccount.isEmpty()) {
            ThingCache.setPeer(peerAccount, "");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {
        super.onSaveInstanceState(outState, outPersistentState);
        // Written under the same keys that onCreate restores from; the presence of account is what
        // onCreate checks before restoring.
        outState.putString("account", peerAccount);
        outState.putString("name", peerName);
        outState.putString("icon_url", peerIconUrl);
    }

    @Override public void onMessageError(WebSocket socket, WebSocketException cause, List<WebSocketFrame> frames) {
    }

    @Override
    public void onConnectError(WebSocket socket, WebSocketException cause) {
        // Connect, frame, unexpected and general errors all show the same no-response dialog,
        // while message and text-message errors are ignored.
        showNoResponseDialog();
    }

    @Override
    public void onFrameError(WebSocket socket, WebSocketException cause, WebSocketFrame frame) {
        showNoResponseDialog();
    }

    @Override
    public void onUnexpectedError(WebSocket socket, WebSocketException cause) {
        showNoResponseDialog();
    }

    @Override
    public void onError(WebSocket socket, WebSocketException cause) {
        showNoResponseDialog();
    }

    @Override
    public void onDisconnect(WebSocket socket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
        // Only server-initiated closes alert the user, so the client-side disconnect in onPause
        // stays silent.
        if (closedByServer)
            showNoResponseDialog();
    }

    @Override
    public void onTextMessageError(WebSocket socket, WebSocketException cause, byte[] payload) {
    }

    private void showNoResponseDialog() {
        // Posted through runOnUiThread so it can be called from whatever thread delivers the
        // socket listener callbacks.
        runOnUiThread(() ->
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setMessage(getString(R.string.message_no_response))
                .setNegativeButton(android.R.string.ok, null)
                .create()
                .show());
    }

    /**
     * Position 0 is drawn at the bottom edge, so scrolling to it shows the bottom of the
     * conversation.
     */
    private void scrollToBottom() {
        recyclerView.scrollToPosition(0);      // reversed layout
    }

    /**
     * Fetches one page of history over HTTP with the stored token, the peer account and an
     * optional time cursor. doInBackground returns null on success, an error text on failure and
     * an empty string when cancelled, and onPostExecute either merges the page or toasts the text.
     */
    private class LoadHistoryTask extends AsyncTask<String, Void, String> {
        AppSingleton client = new AppSingleton();
        JSONArray messages = null;
        ProgressDialog progressDialog = null;

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) return "";

            JSONObject postParams = new JSONObject();

            try {
                postParams.put("token", AppPrefs.getInstance().getToken());
                postParams.put("account", peerAccount);

                if (params.length > 0)
                    postParams.put("time", params[0]);

                JSONObject response = client.requestJson(
                        "https://server.example:8080/account/message/history",
                        "POST",
                        postParams);

                if (isCancelled()) return "";

                if (response != null) {
                    // A non-zero errcode becomes a user-facing message. A zero or missing errcode
                    // counts as success even without data, in which case messages stays null.
                    if (response.has("errcode") && response.getInt("errcode") != 0) {
                        return AppUtils.getErrorMessage(ActivityMessage.this, response);
                    } else {
                        if (response.has("data") && !response.isNull("data"))
                            messages = response.optJSONArray("data");
                        return null;
                    }
                } else {
                    // A null response is reported with the generic try-again text.
                    return getString(R.string.error_try_again_later);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return getString(R.string.error_try_again_later);
            }
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            historyTask = null;
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            // The guard is cleared before anything else, so the next scroll can start another page
            // even after a failure.
            historyTask = null;
            if (isCancelled()) return;

            // message is null on success, otherwise it holds the error text

            if (message == null) {
                if (historyEnabled) {
                    // An empty or missing page marks history as exhausted, which ends
                    // scroll-triggered loading.
                    if (messages != null && messages.length() > 0) {
                        addHistory(messages);
                    } else
                        historyExhausted = true;
                }
            } else {
                Toast.makeText(ActivityMessage.this, message, Toast.LENGTH_LONG).show();
            }

            if (isCancelled()) return;

            // The dialog exists only if the cache was empty when the task started.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            // adapter.refresh() may be called in addHistory()

            if (firstLoad) {
                firstLoad = false;
                scrollToBottom();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isCancelled()) return;

            // A non-cancelable progress dialog appears only when loading into an empty cache;
            // later pages load without it.
            if (ThingCache.getItems().size() == 0) {
                progressDialog = new ProgressDialog(ActivityMessage.this);
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.text_loading));
                progressDialog.show();
            }
        }
    }

    /**
     * Async task to retrieve icon from server and set on the view.
     */
    class LoadAvatarTask extends AsyncTask<String, Void, String> {
        /**
         * Written on the background thread and read in onPostExecute. It stays null if the Glide
         * load fails, which leaves the view unchanged.
         */
        private Bitmap avatar = null;

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) return "";

            try {
                // Blocks this pool thread on Glide's future until the bitmap is ready; the bitmap
                // is applied to the view only later, on the UI thread.
                avatar = Glide.with(SixBookApplication.getInstance())
                        .load("http://server.example/sixbook/frontend/web/files/" + peerIconUrl)
                        .asBitmap()
                        .into(-1, -1)
                        .get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            avatarTask = null;
        }

        @Override
        protected void onPostExecute(String message) {
            // Cleared on completion, so a non-null avatarTask always means a load is still in
            // flight.
            avatarTask = null;
            if (isCancelled()) return;
            if (avatar != null)
                avatarView.setImageBitmap(avatar);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isCancelled()) return;

            // When AppUtils.showNoInternetIfOffline returns false, the task cancels itself.
            // doInBackground then returns at its first isCancelled check, and onCancelled clears
            // avatarTask.
            if (!AppUtils.showNoInternetIfOffline(ActivityMessage.this, false))
                cancel(true);
        }
    }
}
