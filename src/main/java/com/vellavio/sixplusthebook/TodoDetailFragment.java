package com.vellavio.sixplusthebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bumptech.glide.Glide;

import org.json.JSONException;
import org.json.JSONObject;

import app.helper.AppSingleton;
import app.helper.AppUtils;
import app.helper.DateUtils;
import app.helper.OfflineSyncManager;
import app.prefs.AppPrefs;
import app.prefs.VirtueData;
import model.FollowCache;

/**
 * Implements the seed editor's listener, so SeedTodoFragment can hand control back through
 * onTodoChanged.
 */
public class TodoDetailFragment extends Fragment implements SeedTodoFragment.OnSeedChangedListener {
    /**
     * Called after a finish succeeds on the server, or when the page closes itself for lack of
     * network.
     */
    public interface OnTodoChangedListener {
        void onChanged();
    }

    // Task that reports the finished todo to the server
    private FinishTodoTask finishTask = null;
    // Passed in or restored
    private FollowCache.TodoItem todoItem;
    private MenuItem editMenuItem = null;
    private OnTodoChangedListener listener;
    private TextView contentView = null;
    private RelativeLayout noticeLayout = null;
    private TextView noticePeriodView = null;
    private TextView noticeTimeView = null;

    public TodoDetailFragment() {
    }

    public static TodoDetailFragment newInstance(FollowCache.TodoItem item) {
        TodoDetailFragment fragment = new TodoDetailFragment();
        fragment.setItem(item);
        return fragment;
    }

    public void setListener(OnTodoChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Needs the views from onCreateView. The reminder row shows only when noticeTime is non-empty,
     * labelled every day when noticeLoop is true and once when it is false.
     */
    public void refreshNotice() {
        contentView.setText(todoItem.content);
        if (!todoItem.noticeTime.isEmpty()) {
            noticePeriodView.setText(todoItem.noticeLoop ? R.string.todo_notice_everyday : R.string.text_once);
            noticeTimeView.setText(todoItem.noticeTime);
            noticeLayout.setVisibility(View.VISIBLE);
        } else {
            noticeLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            boolean isFinished = savedInstanceState.getBoolean("is_finish");
            String id = savedInstanceState.getString("item_id");
            // The finished flag picks which cache map to look the id up in; both values are
            // written by onSaveInstanceState.
            todoItem = (isFinished ? FollowCache.finishedById : FollowCache.unfinishedById).get(id);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so items from the host or an earlier inflation don't stack up; getItem(0)
        // expects edit to be the first item in R.menu.edit.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.edit, menu);
        editMenuItem = menu.getItem(0);
        editMenuItem.setVisible(!todoItem.finished);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one_todo, container, false);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(getActivity(), toolbar, R.drawable.action_back,
                R.string.tab_label_todo);
        ((ImageView)view.findViewById(R.id.iv_todo_virtue_icon)).
                setImageResource(VirtueData.getInstance().getIconRes(todoItem.virtueIndex));
        ((TextView)view.findViewById(R.id.tv_todo_seed_time)).setText(DateUtils.formatDate(todoItem.date));
        ((TextView)view.findViewById(R.id.tv_todo_seed_content)).setText(todoItem.badContent);
        ImageView imageView = view.findViewById(R.id.imageViewPhoto);
        if (!todoItem.photo.isEmpty()) {
            Glide.with(imageView.getContext()).load(AppUtils.toAbsoluteFileUrl(todoItem.photo)).centerCrop().dontAnimate().into(imageView);
            ((View)imageView.getParent()).setVisibility(View.VISIBLE);
            ((ImageView)view.findViewById(R.id.iv_photo_virtue)).
                    setImageResource(VirtueData.getInstance().getWhiteIcon(todoItem.virtueIndex));
            ((TextView)view.findViewById(R.id.tv_photo_time)).setText(DateUtils.formatDateTime(todoItem.date));
        } else {
            ((View)imageView.getParent()).setVisibility(View.GONE);
        }
        // For refresh notice
        contentView = view.findViewById(R.id.tv_todo_action_content);
        noticeLayout = view.findViewById(R.id.relativeLayoutNotice);
        noticePeriodView = view.findViewById(R.id.tv_todo_notice_period_label);
        noticeTimeView = view.findViewById(R.id.tv_todo_notice_time);
        refreshNotice();
        Button btn = view.findViewById(R.id.btn_todo_finish);
        // A null transformation method shows the label as written instead of forcing it to upper
        // case.
        btn.setTransformationMethod(null);
        if (todoItem.finished) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    AlertDialog dialog = builder.setMessage(getString(R.string.todo_confirm_finish))
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancel the notice
                                    AppUtils.cancelNotice(todoItem.itemId);
                                    // Delete the item from prefs
                                    AppPrefs.getInstance().removeTodo(AppUtils.toTodoKey(todoItem.itemId));
                                    if (finishTask == null) {
                                        finishTask = new FinishTodoTask();
                                        // Passes the token and id as params[0] and params[1]; the
                                        // thread pool executor keeps it from waiting behind other
                                        // AsyncTasks on the default serial executor.
                                        finishTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, AppPrefs.getInstance().getToken(), todoItem.itemId);
                                    }
                                }
                            })
                            .create();
                    dialog.show();
                }
            });

        }
        setHasOptionsMenu(true);
        // The menu can already exist when the view is recreated; otherwise setHasOptionsMenu leads
        // to onCreateOptionsMenu, which sets the visibility there.
        if (editMenuItem != null)
            editMenuItem.setVisible(!todoItem.finished);
        return view;
    }

    @Override
    public void onDestroyView() {
        if (finishTask != null) {
            finishTask.progressDialog.dismiss();
            // Passing false lets a running request finish without interruption; AsyncTask then
            // calls onCancelled instead of onPostExecute, and that clears finishTask.
            finishTask.cancel(false);
            finishTask = null;
        }
        super.onDestroyView();
        listener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager manager;
        FragmentTransaction transaction;
        switch (item.getItemId()) {
            case android.R.id.home:
                getFragmentManager().popBackStack();
                break;
            case R.id.action_edit:
                manager = getFragmentManager();
                // Hides this page rather than replacing it, so its view and state survive; popping
                // the entry shows it again.
                transaction = manager.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).addToBackStack(null).hide(this);
                SeedTodoFragment previous = (SeedTodoFragment)manager.findFragmentByTag("seed_todo");
                if (previous == null) {
                    transaction.add(R.id.realtabcontent, SeedTodoFragment.createWithSeed(todoItem, this), "seed_todo");
                } else {
                    previous.setSeed(todoItem);
                    previous.setChangeListener(this);
                    transaction.show(previous);
                }
                transaction.commit();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTodoChanged() {
        // The top back-stack entry is the edit transaction, so popping it removes or hides the
        // editor and shows this page again.
        getFragmentManager().popBackStack();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("item_id", todoItem.itemId);
        outState.putBoolean("is_finish", todoItem.finished);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Notify the listener and leave the detail page when the check fails
        if (!OfflineSyncManager.isNetworkAvailable()) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null)
                        listener.onChanged();
                    FragmentManager manager = getFragmentManager();
                    if (manager != null && manager.getBackStackEntryCount() > 0)
                        manager.popBackStack();
                }
            });
        }
    }

    public void setItem(FollowCache.TodoItem item) {
        this.todoItem = item;
    }

    /**
     * An inner class, so it uses the fragment's resources, listener and finishTask field directly.
     */
    class FinishTodoTask extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        private AppSingleton client;

        public FinishTodoTask() {
            client = new AppSingleton();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                JSONObject json = new JSONObject();
                json.put("token", params[0]);
                json.put("id", params[1]);
                JSONObject result = client.requestJson("https://todo-server.example:8080/todo/finish", "POST", json);
                // A null response gets the generic try-again message.
                if (result == null)
                    return getString(R.string.error_try_again_later);
                // A missing errcode or an errcode of 0 counts as success.
                if (result.has("errcode") && result.getInt("errcode") != 0) {
                    if (!isAdded())
                        return "";
                    return AppUtils.getErrorMessage(getActivity(), result);
                }
                return null;
            } catch (JSONException e) {
                e.printStackTrace();
                return getString(R.string.error_try_again_later);
            }
        }

        @Override
        protected void onCancelled(String s) {
            super.onCancelled(s);
            finishTask = null;
        }

        @Override
        protected void onPostExecute(String result) {
            // Cleared first, so a later confirmation can start a new request.
            finishTask = null;
            if (!isCancelled())
                progressDialog.dismiss();
            // On success the listener hears of the change and the page pops; on error the message
            // is shown as a long toast and the page stays open.
            if (result == null) {
                if (listener != null)
                    listener.onChanged();
                if (isCancelled())
                    return;
                // Remove the current detail page
                getFragmentManager().popBackStack();
            } else {
                if (isCancelled())
                    return;
                Toast.makeText(getActivity().getBaseContext(), result, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is not cancelable, so the user cannot dismiss it while the request runs;
            // onPostExecute or onDestroyView closes it.
            if (!isCancelled()) {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setIndeterminate(false);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.text_waiting));
                progressDialog.show();
            }
        }
    }
}
