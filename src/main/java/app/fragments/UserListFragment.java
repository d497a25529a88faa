/*
 * Shows the fans or the tracked users of an account as a list or grid of icons. Entries come from
 * LikeCache under uiId: updateAdapter wraps the cached list for the current mode in one of two
 * lazily created adapters. LoadUsersTask fetches the list from the server, refills that cache
 * section and notifies the adapter. reload switches mode on a live view, and a load that finishes
 * for the other mode calls reload again. Arguments and saved state carry mode, account, columns
 * and uiId, and onDetach cancels the load and releases the cache entry unless state was saved.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.UserIconAdapter;
import app.helper.AppUtils;
import app.helper.JsonHttpClient;
import app.prefs.AppPrefs;

import com.vellavio.sixplusthebook.ActivityPersonInfo;
import com.vellavio.sixplusthebook.PersonInfoFragment;
import com.vellavio.sixplusthebook.R;

import model.LikeCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListFragment extends Fragment {

    private LoadUsersTask loadTask = null;
    /**
     * One column or fewer gives a vertical list; more give a grid of that width.
     */
    private int columnCount = 4;
    /**
     * true shows fans and false tracked users. Note that fans are read from LikeCache with false
     * and tracks with true.
     */
    private boolean fanMode = true;
    private String account = "";
    private RecyclerView recyclerView = null;
    private UserIconAdapter fanAdapter = null;
    private UserIconAdapter trackAdapter = null;
    private String uiId = "";
    /**
     * Set once onSaveInstanceState runs, so onDetach keeps the cache entry for a recreated
     * fragment to read.
     */
    private boolean stateSaved = false;

    public interface UserClickListener {
        void onUserClicked(LikeCache.UserItem user);
    }
    private UserClickListener itemListener;

    public UserListFragment() {
    }

    public static UserListFragment newInstance(String uiId, boolean type, String account, int cols, PersonInfoFragment pcallback) {
        UserListFragment fragment = new UserListFragment();
        Bundle args = new Bundle();
        args.putBoolean("type", type);  // true:fan, false:track
        args.putString("account", account);
        args.putInt("column-count", cols);
        args.putString("UIID", uiId);
        fragment.setArguments(args);
        fragment.setCallback(pcallback);
        return fragment;
    }

    public void setCallback(PersonInfoFragment callback){
    }

     /* Returns true if the list is ready (i.e. the recyclerView exists). */
    public boolean isListReady() {
        // reload and updateAdapter dereference recyclerView, so callers should check this first.
        return recyclerView != null;
    }

    /* Sets the adapter for the current mode, creating it from the cache if needed. */
    protected void updateAdapter() {
        // Each adapter is built once, from the list getUsers returns at that time. Later loads
        // only call notifyDataSetChanged on it and never replace it.
        if (fanMode) {
            if (fanAdapter == null) {
                fanAdapter = new UserIconAdapter(LikeCache.getUsers(uiId,false), itemListener);
            }
            recyclerView.setAdapter(fanAdapter);
        } else {
            if (trackAdapter == null) {
                trackAdapter = new UserIconAdapter(LikeCache.getUsers(uiId,true), itemListener);
            }
            recyclerView.setAdapter(trackAdapter);
        }
    }

    /* Switches mode and account, refreshes the list and loads from the server when the cache is empty. */
    public void reload(boolean type, String account) {
        fanMode = type;
        this.account = account;
        recyclerView.scrollToPosition(0);      // move to top

        /* Update the adapter with cached data immediately */
        updateAdapter();

        /* If the cache is empty, trigger the background task to fetch data from the server */
        if (loadTask == null) {
            // While a load is running no second one starts; if that load was for the other mode,
            // its onPostExecute calls reload again. Example: a fan load is running and
            // reload(false, account) arrives, so nothing starts now. When the fan load ends it
            // sees true differs from false and calls reload(false, account), which starts a track
            // load if that cache is empty.
            if ((fanMode ? LikeCache.getUsers(uiId,false) : LikeCache.getUsers(uiId,true)).size() == 0) {
                loadTask = new UserListFragment.LoadUsersTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state is read after the arguments, so after recreation the last mode and account
        // win over the ones first passed in.
        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
            fanMode = getArguments().getBoolean("type");
            account = getArguments().getString("account");
            uiId = getArguments().getString("UIID");
        }

        if (savedInstanceState != null) {
            columnCount = savedInstanceState.getInt("column-count");
            fanMode = savedInstanceState.getBoolean("type");
            account = savedInstanceState.getString("account");
            uiId = savedInstanceState.getString("UIID");
        }

        // Opens the profile activity for the tapped user, passing account, name and icon file as
        // extras.
        itemListener = new UserClickListener() {
            @Override
            public void onUserClicked(LikeCache.UserItem user) {
                Intent intent = new Intent(getActivity(), ActivityPersonInfo.class);
                intent.putExtra("id", user.account);
                intent.putExtra("name", user.name);
                intent.putExtra("icon_url", user.iconFile);
                startActivity(intent);
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user_list, container, false);
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }

            // Shows whatever the cache already holds before the server answers.
            updateAdapter();
        }

        // Unlike reload, this starts a load whenever none is running, even if the cache is filled,
        // so every new view refreshes from the server.
        if (loadTask == null) {
            loadTask = new UserListFragment.LoadUsersTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return view;
    }

    @Override
    public void onDetach() {
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }

        // A fragment that saved its state keeps the cache for uiId, so the restored instance can
        // show it at once.
        if (uiId != null && !stateSaved) {
            LikeCache.release(uiId);
        }

        if (fanAdapter != null) fanAdapter.release();
        if (trackAdapter != null) trackAdapter.release();

        /* Clear references */
        super.onDetach();
        itemListener = null;
     }

    @Override
    public void onSaveInstanceState(Bundle outSate) {
        super.onSaveInstanceState(outSate);
        stateSaved = true;
        outSate.putInt("column-count", columnCount);
        outSate.putBoolean("type", fanMode);
        outSate.putString("account", account);
        outSate.putString("UIID", uiId);
    }

/**
 * Inner class, so it reads and writes the fragment's fields. doInBackground returns null on
 * success, otherwise a message to toast.
 */
class LoadUsersTask extends AsyncTask<String, Void, String> {
    JsonHttpClient api = new JsonHttpClient();
    JSONArray users = null;
    boolean fanMode = UserListFragment.this.fanMode; // the mode this load is for, whatever reload switches to meanwhile

    @Override
    protected void onCancelled(String result) {
        super.onCancelled(result);
        // Cleared on cancel as well as on completion, so the next reload or view creation can
        // start a new load.
        loadTask = null;
    }

    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);
        loadTask = null;
        if (isCancelled())
            return;
        // doInBackground returns null only after users was set to a non-null array, so users is
        // never null on this branch.
        if (result == null) {
          try {
             // An empty array leaves the cached section untouched instead of clearing it.
             if (users.length() > 0) {
                if (fanMode) {
                    LikeCache.clearFans(uiId);
                } else {
                    LikeCache.clearTracks(uiId);
                }
                for (int i = 0; i < users.length(); i++) {
                    JSONObject obj = users.getJSONObject(i);
                    // The second argument is the inverse of fanMode, matching the booleans
                    // updateAdapter reads: fans go under false, tracks under true. A missing
                    // "account" throws, which ends the loop with earlier entries kept, and the
                    // adapter is still notified below.
                    LikeCache.addUser(uiId, fanMode ? false: true, new LikeCache.UserItem(
                            obj.getString("account"),
                            obj.optString("icon_url"),
                            obj.optString("name"),
                            obj.optString("location")));

                    // Returns without notifying the adapter if the task is cancelled mid-loop.
                    if (isCancelled())
                        return;
                }
              }
            } catch (JSONException e) {
                 e.printStackTrace();
          }

          // Notifies the adapter of the mode this load was for, which may differ from the one now
          // on screen.
          if (fanMode) {
            fanAdapter.notifyDataSetChanged();
          } else {
            trackAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(getContext(), result, Toast.LENGTH_LONG).show();
        }
        if (fanMode != UserListFragment.this.fanMode)
            reload(UserListFragment.this.fanMode, account);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... p) {
        if (isCancelled()) return "";
        try {
            JSONObject data = new JSONObject();
            // The request carries the stored token and the account whose users are wanted; the
            // mode picks the endpoint.
            data.put("token", AppPrefs.getInstance().getToken());
            data.put("account", account);
            users = api.requestJsonArray( (fanMode) ?
                    "https://server.example:8080/account/fan" : "https://server.example:8080/account/track", "POST", data);
            if (isCancelled()) return "";
            // Errors come back as an array whose first object has errcode, and any errcode there
            // counts as a failure. For example [{"errcode":3}] returns AppUtils' message, while
            // [{"account":"a"}] returns null.
            if (users == null) {
                return getString(R.string.error_try_again_later);
            } else if (users.length() > 0) {
                JSONObject obj = users.optJSONObject(0);
                if (obj.has("errcode")) {
                    if (isAdded())
                        return AppUtils.getErrorMessage(getActivity(), obj);
                    else
                        return "";
                }
            }
        }  catch (JSONException e) {
            e.printStackTrace();
            return getString(R.string.error_try_again_later);
        }

        return null;
    }
}


}
