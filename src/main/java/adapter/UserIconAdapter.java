/*
 * Shows users as avatar, name and location, with a default image for users without an icon file.
 * Avatars that have a file are downloaded one at a time on a dedicated HandlerThread and posted
 * back to a UI Handler that sets the bitmap. Each bind stamps the holder with its position and
 * sends that position as the message's what. The result is applied only if the holder still has
 * that position, so a recycled holder never shows an older row's picture. The holder's bitmap
 * field is the state passed between the two threads. release must be called to stop the worker.
 */
package adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.github.siyamed.shapeimageview.ShapeImageView;
import com.vellavio.sixplusthebook.R;

import app.fragments.UserListFragment;

import java.util.List;
import java.util.concurrent.ExecutionException;

import model.LikeCache;

public class UserIconAdapter extends RecyclerView.Adapter<UserIconAdapter.UserIconViewHolder> {

    private final List<LikeCache.UserItem> users;
    private final UserListFragment.UserClickListener listener;
    /**
     * Created with no Looper argument, so it runs on the thread that built the adapter.
     * Construction must happen on the UI thread for the views to be touched there.
     */
    private Handler handler = null;
    private UserIconHandler iconHandler = null;

    public UserIconAdapter(List<LikeCache.UserItem> users,
                           UserListFragment.UserClickListener listener) {
        this.users = users;
        this.listener = listener;
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final UserIconViewHolder holder = (UserIconViewHolder)msg.obj;
                // A stale result is dropped when the holder was rebound to another position while
                // its download ran.
                if (holder.position == msg.what) {
                    holder.avatar.setImageBitmap(holder.bitmap);
                }
            }
        };

        // A single worker, so downloads queue up and finish in bind order.
        HandlerThread thread = new HandlerThread("UserIconThread");
        thread.start();
        iconHandler = new UserIconHandler(thread.getLooper());
    }

    /** Ends the avatar worker thread; called when the list that shows this adapter is gone. */
    public void release() {
        // Quitting the looper discards messages still queued, so pending downloads never start.
        iconHandler.getLooper().quit();
    }

    @Override
    public UserIconViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View rootView = mInflater.inflate(R.layout.item_user_icon, parent, false);
        return new UserIconViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final UserIconViewHolder holder, int position) {
        // Recorded before any download is requested so the UI handler can compare it with the
        // result's position.
        holder.position = position;
        holder.user = users.get(position);

        holder.nameText.setText(users.get(position).name);

        String city = users.get(position).location.isEmpty() ?
                holder.locationText.getContext().getResources().getString(R.string.text_no_location)
                : users.get(position).location;
        holder.locationText.setText(city);

        // No message is sent here. A download still in flight for this holder's old position will
        // fail the position check and be ignored.
        if (holder.user.iconFile.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeResource(holder.avatar.getResources(), R.drawable.user_default);
            holder.avatar.setImageBitmap(bitmap);
        } else {
            Message message = iconHandler.obtainMessage();
            message.what = position;
            message.obj = holder;
            iconHandler.sendMessage(message);
        }

        // Reads holder.user at tap time, so the user reported is the one currently bound.
        holder.avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onUserClicked(holder.user);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }

    public class UserIconViewHolder extends RecyclerView.ViewHolder {
        public final ShapeImageView avatar;
        public final TextView nameText;
        public final TextView locationText;

        public int position;
        public LikeCache.UserItem user;
        /**
         * Written by the worker thread and read by the UI handler after the message arrives.
         */
        public Bitmap bitmap = null;

        public UserIconViewHolder(View itemView) {
            super(itemView);
            this.avatar = itemView.findViewById(R.id.iv_icon);
            this.nameText = itemView.findViewById(R.id.tv_user_name);
            this.locationText = itemView.findViewById(R.id.tv_user_loc);
        }
    }

    private class UserIconHandler extends Handler {
        public UserIconHandler(Looper looper) {
            super(looper);
        }

        // Executed in background
        @Override
        public void handleMessage(Message msg) {
            // Runs on the worker thread, so the blocking get below does not stall the UI.
            UserIconViewHolder holder = (UserIconViewHolder)msg.obj;
            holder.bitmap = null; // a failed load shows no icon, not the one this holder showed before
            try {
                // get blocks until Glide finishes the load. On failure an exception is caught and
                // bitmap stays null.
                holder.bitmap = Glide
                        .with(holder.avatar.getContext())
                        .load("http://api.example/sixbook/frontend/web/files/" + holder.user.iconFile)
                        .asBitmap()
                        .into(-1, -1)
                        .get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            // send the data to UI for displaying
            Message message = handler.obtainMessage();
            // Sent back even when the load failed, carrying the original position for the
            // staleness check.
            message.what = msg.what;
            message.obj = holder;
            handler.sendMessage(message);
        }

    }
}
