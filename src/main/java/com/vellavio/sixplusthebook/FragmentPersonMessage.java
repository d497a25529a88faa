/*
 * Shows the account's message list in a swipe-to-refresh RecyclerView and loads that list from the
 * server in a background task. onCreateView builds the toolbar, the list and its adapter, then
 * starts a MessageLoadTask unless one is already running, and onRefresh starts one the same way.
 * The task posts the stored token and clears MessageRepository through a progress update once the
 * reply has no error code. It then refills the repository on the UI thread and notifies the
 * adapter, which reads MessageRepository.items directly. onDetach cancels a running task, and
 * tapping a row opens ActivityMessage for that row.
 */
package com.vellavio.sixplusthebook;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.PersonMessageAdapter;
import app.helper.AppSingleton;
import app.helper.AppUtils;
import app.helper.OfflineSyncManager;
import app.prefs.AppPrefs;
import model.MessageRepository;

public class FragmentPersonMessage extends PersonFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The adapter calls this when a row is tapped, passing that row's item.
     */
    public interface OnMessageClickListener {
        void onItemClick(MessageRepository.MessageItem item);
    }

    /**
     * The result is null on success, an empty string when cancelled or detached, and otherwise the
     * error text to show; messages carries the reply's "data" array from the background thread to
     * onPostExecute.
     */
    private class MessageLoadTask extends AsyncTask<String, Integer, String> {
        AppSingleton client = new AppSingleton();
        JSONArray messages = null;

        @Override
        protected String doInBackground(String... params) {
            if (isCancelled()) return "";

            try {
                JSONObject jo = new JSONObject();

                jo.put("token", AppPrefs.getInstance().getToken());

                jo = client.requestJson("https://messages-host.example:8080/account/message", "POST", jo);

                if (isCancelled()) return "";

                // A null reply from requestJson is reported with the generic retry message.
                if (jo == null) return getString(R.string.error_try_again_later);

                // Only a present, nonzero errcode is a failure, so {"errcode":0,"data":[...]} and
                // a reply with no errcode both succeed.
                if (jo.has("errcode") && jo.getInt("errcode") != 0) {
                    // The error message is built from getActivity(), so a fragment that is no
                    // longer added returns early instead.
                    if (!isAdded()) return "";

                    return AppUtils.getErrorMessage(getActivity(), jo);
                }
                else {
                    // Progress value 1 makes onProgressUpdate clear the repository on the UI
                    // thread before onPostExecute refills it, so the old list is emptied only
                    // after a successful reply.
                    publishProgress(1);

                    // optJSONArray gives null when "data" is missing or not an array, and
                    // onPostExecute then adds nothing, leaving the list empty.
                    messages = jo.optJSONArray("data");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return getString(R.string.error_try_again_later);
            }

            return null;
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);

            // Clearing the field lets onCreateView or onRefresh start a new task later.
            loadTask = null;
        }

        @Override
        protected void onPostExecute(String s) {
            loadTask = null;

            if (isCancelled()) return;

            if (refreshLayout != null) refreshLayout.setRefreshing(false);

            loadTask = null;

            // A null result means success.
            if (s == null) {
                try {
                    if (messages != null) {
                        for (int i = 0; i < messages.length(); i ++) {
                            JSONObject jo = messages.getJSONObject(i);
                            // A missing key becomes an empty string, except location, which falls
                            // back to text_no_location.
                            MessageRepository.MessageItem m = new MessageRepository.MessageItem(jo.has("account") ? jo.getString("account") : "",
                                    jo.has("name") ? jo.getString("name") : "",
                                    jo.has("location") ? jo.getString("location") : getString(R.string.text_no_location),
                                    jo.has("time") ? jo.getString("time") : "",
                                    jo.has("message") ? jo.getString("message") : "",
                                    jo.has("icon_url") ? jo.getString("icon_url") : "");
                            MessageRepository.add(m);
                            // A cancel during the loop stops it and leaves a partly filled list
                            // without notifying the adapter.
                            if (isCancelled()) return;
                        }
                    }
                } catch (JSONException e) {
                    // A malformed entry ends the loop, but the entries added before it stay and
                    // the adapter is still notified below.
                    e.printStackTrace();
                }

                adapter.notifyDataSetChanged();
            }
            else {
                // The error is only shown while a network is available, so failures while offline
                // stay silent.
                if (OfflineSyncManager.isNetworkAvailable()) Toast.makeText(getContext(), s, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            if (values.length > 0) {
                // Only value 1, sent once per successful reply, triggers the clear.
                if (values[0].intValue() == 1) {
                    MessageRepository.clear();

                    if (isCancelled()) return;

                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (isCancelled()) return;

            if (refreshLayout != null) refreshLayout.setRefreshing(true);
        }
    }

    /**
     * Non-null while a load is running, so at most one task runs at a time.
     */
    private MessageLoadTask loadTask = null;
    private SwipeRefreshLayout refreshLayout;
    PersonMessageAdapter adapter = null;
    private RecyclerView recyclerView = null;

    public static FragmentPersonMessage newInstance() {
        return new FragmentPersonMessage();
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
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDetach() {
        if (loadTask != null) {
            // cancel(true) interrupts the background thread, and AsyncTask then runs onCancelled
            // instead of onPostExecute.
            loadTask.cancel(true);
            loadTask = null;
        }

        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        adapter.release();
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button calls onPersonReady on the listener before the default handling.
            listener.onPersonReady();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_person_message, container, false);

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(getActivity(), toolbar, R.drawable.menu, R.string.nav_message);

        contentView = rootView.findViewById(R.id.ll_offline_mask);

        CoordinatorLayout coordinatorLayout = rootView.findViewById(R.id.coordinatorlayout);
        AppBarLayout appBarLayout = rootView.findViewById(R.id.appbar);

        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(this);
        }

        // Set the adapter
        View view = rootView.findViewById(R.id.list);
        // The adapter is only created when the list view really is a RecyclerView.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;

            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            // The adapter holds the shared MessageRepository.items list, so the task's clear and
            // add calls appear after notifyDataSetChanged.
            adapter = new PersonMessageAdapter(MessageRepository.items, new OnMessageClickListener() {
                @Override
                public void onItemClick(MessageRepository.MessageItem item) {
                    Intent intent = new Intent(getActivity(), ActivityMessage.class);
                    intent.putExtra("account", item.account);
                    intent.putExtra("name", item.name);
                    intent.putExtra("icon_url", item.avatar);
                    startActivity(intent);
                }
            });
            recyclerView.setAdapter(adapter);
        }

        // When the view is rebuilt while a task is still running, no second task starts.
        if (loadTask == null) {
            loadTask = new MessageLoadTask();
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // After a restore, the listener is set again from the parent fragment when that parent is
        // a PersonHostFragment.
        if (savedInstanceState != null) {
            Fragment f = getParentFragment();
            if (f instanceof PersonHostFragment) setListener((PersonHostFragment) f);
        }

        setHasOptionsMenu(true);

        return rootView;
    }

    @Override
    public void onRefresh() {
        if (refreshLayout != null) {
            // The pull spinner is hidden at once, and a new task's onPreExecute shows it again. If
            // a load is already running, the pull only hides the spinner.
            refreshLayout.setRefreshing(false);
            if (loadTask == null) {
                loadTask = new MessageLoadTask();
                loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }
}
