/*
 * Binds people found by a search to rows showing an avatar, a name, a location or a no-location
 * text, and a fan count. A click hands the person to the listener. Avatar paths are queued with
 * the holder on a worker HandlerThread. UserIconHandler blocks on a Glide load into the holder's
 * bitmap field and posts back to the main handler. That handler applies the bitmap when the
 * holder's position still equals the queued one. release() ends the worker thread.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellavio.sixplusthebook.model.PersonCache;

import com.bumptech.glide.Glide;
import com.vellavio.sixplusthebook.R;
import com.vellavio.sixplusthebook.SearchFragment;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class UserAdapter extends RecyclerView.Adapter<UserAdapter.UserViewHolder> {

    private final List<PersonCache.PersonInfo> items;
    private final SearchFragment.PersonListener listener;

    /**
     * Built with no Looper argument, so it runs on the constructing thread's Looper, where views
     * can be updated.
     */
    private android.os.Handler handler = null;
    /**
     * Handles queued avatar loads one after another on the worker thread.
     */
    private UserIconHandler iconHandler = null;

    public UserAdapter(List<PersonCache.PersonInfo> items, SearchFragment.PersonListener listener) {
        this.items = items;
        this.listener = listener;
        handler = new android.os.Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                UserViewHolder view = (UserViewHolder) msg.obj;
                // A holder rebound since the request carries a new position, and the late bitmap
                // is then ignored.
                if (view.position == msg.what) {
                    view.avatar.setImageBitmap(view.bitmap);

                }
            }
        };
        // Started per adapter. release() quits its Looper.
        HandlerThread handlerThread = new HandlerThread("ResultIconThread");
        handlerThread.start();
        iconHandler = new UserIconHandler(handlerThread.getLooper());
    }

    /** Ends the avatar worker thread; called when the list that shows this adapter is gone. */
    public void release() {
        iconHandler.getLooper().quit();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Each position gets its own view type, so a holder is only reused for the same position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        final PersonCache.PersonInfo info = items.get(position);
        holder.item = info;
        // An empty avatar path shows the default drawable directly and queues no load.
        if (info.avatar.isEmpty()) {
            Resources res = holder.avatar.getResources();
            @SuppressLint("UseCompatLoadingForDrawables") Bitmap bitmap =
                    BitmapFactory.decodeResource(res, R.drawable.user_default);
            holder.avatar.setImageBitmap(bitmap);
        } else {
            android.os.Message icon_message = iconHandler.obtainMessage();
            // Recorded only when a load is queued. It is the value the main handler compares with
            // msg.what.
            holder.position = position;
            icon_message.what = position;
            icon_message.obj = holder;
            iconHandler.sendMessage(icon_message);
        }
        holder.name.setText(info.name);
        // An empty location shows the text_no_location string instead.
        if (info.location.isEmpty()) {
            holder.location.setText(R.string.text_no_location);
        } else {
            holder.location.setText(info.location);
        }
        // The wall_fans string is used as a format pattern, with the fan count as its argument.
        holder.fans.setText(String.format(holder.fans.getContext().getString(R.string.wall_fans), info.fans));

            // Captures info from this bind, so the click reports that person. A null listener
            // makes the click do nothing.
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != listener) {
                        listener.onPersonSelected(info);
                    }
                }
            });

    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_user, parent, false);
        return new UserViewHolder(v);
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final ImageView avatar;
        public final TextView name;
        public final TextView location;
        public final TextView fans;
        public PersonCache.PersonInfo item;

        /**
         * Position of the last queued avatar load, read by the main handler.
         */
        public int position;
        /**
         * Written on the worker thread and read on the main thread when the result arrives.
         */
        public Bitmap bitmap;

        public UserViewHolder(View v) {
            super(v);
            root = v;
            avatar = v.findViewById(R.id.iv_thing_icon);
            name = v.findViewById(R.id.tv_name);
            location = v.findViewById(R.id.tv_location);
            fans = v.findViewById(R.id.tv_fans_count);
        }
    }

    /**
     * Runs on the worker Looper, so the blocking Glide call stays off the UI thread.
     */
    private class UserIconHandler extends android.os.Handler {
        public UserIconHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            UserViewHolder view = (UserViewHolder) msg.obj;
            // Reset first, so a failed load leaves null instead of an earlier bitmap.
            view.bitmap = null;
            try {
                // Appends the avatar path to a fixed base file address and waits until the bitmap
                // is ready or the load fails.
                view.bitmap = Glide
                        .with(view.avatar.getContext())
                        .load("http://cdn.example/frontend/web/files/" + view.item.avatar)
                        .asBitmap()
                        .into(-1, -1).get();

            } catch (InterruptedException e) {
                // Re-sets the interrupt flag that InterruptedException cleared.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            // Posted even when loading failed, with view.bitmap null.
            android.os.Message m = handler.obtainMessage();
            // Returns the queued position, so the main handler can reject a result for a rebound
            // holder.
            m.what = msg.what;
            m.obj = view;
            handler.sendMessage(m);
        }
    }
}
