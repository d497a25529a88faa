/*
 * Binds notice entries to RecyclerView rows, showing a date, a type title, the sender's name
 * followed by a type description, and an avatar. Avatars that have a path load off the main
 * thread. onBindViewHolder queues the holder and its position on a HandlerThread.
 * NoticeIconHandler then blocks on a Glide load, stores the bitmap in the holder and posts back to
 * the handler on the constructing thread, which puts it on the ImageView. The holder's bitmap
 * field is the state the two threads share, and release() stops the worker.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import model.MessageCache;

import com.bumptech.glide.Glide;
import com.vellavio.sixplusthebook.FragmentPersonNotice;
import com.vellavio.sixplusthebook.R;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class NoticeAdapter extends RecyclerView.Adapter<NoticeAdapter.NoticeViewHolder> {

    private final List<MessageCache.NoticeItem> items;
    private final FragmentPersonNotice.OnNoticeSelectedListener listener;
    /**
     * Indexed by NoticeItem.type, where 1 is follow, 2 is like and 3 is activity. Slot 0 holds no
     * resource. A type outside 0 to 3 throws ArrayIndexOutOfBoundsException in onBindViewHolder.
     */
    public int[] titles = {
            0,
            R.string.text_follow,
            R.string.text_like,
            R.string.text_activity,
    };
    /**
     * Parallel to titles: the same type index picks the description that is appended after the
     * sender's name.
     */
    public int[] descriptions = {
            0,
            R.string.person_notice_start_follow,
            R.string.person_notice_like_your_shared_seed,
            R.string.person_notice_activity_update,
    };
    /**
     * Built with no Looper argument, so it runs on the Looper of the thread that constructs the
     * adapter. That thread must be able to touch the views.
     */
    private android.os.Handler handler = null;
    /**
     * Runs on its own HandlerThread, so the blocking avatar downloads never stall the thread that
     * owns the views. Messages are handled one at a time, in queue order.
     */
    private NoticeIconHandler iconHandler = null;

    public NoticeAdapter(List<MessageCache.NoticeItem> items, FragmentPersonNotice.OnNoticeSelectedListener listener) {
        this.items = items;
        this.listener = listener;
        handler = new android.os.Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {

                NoticeViewHolder view = (NoticeViewHolder) msg.obj;
                // A holder can be rebound while its avatar loads, so the bitmap is applied only
                // when view.getAdapterPosition() equals the position the load was queued for.
                if (view.getAdapterPosition() == msg.what) {
                    view.avatar.setImageBitmap(view.bitmap);

                }
            }
        };
        // Each adapter starts its own worker thread, and release() quits this thread's Looper.
        HandlerThread handlerThread = new HandlerThread("NoticeIconThread");
        handlerThread.start();
        iconHandler = new NoticeIconHandler(handlerThread.getLooper());
    }

    /** Ends the avatar worker thread; called when the list that shows this adapter is gone. */
    public void release() {
        iconHandler.getLooper().quit();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final NoticeViewHolder holder, int position) {
        holder.position = position;
        holder.item = items.get(position);
        holder.date.setText(holder.item.date);
        int type = holder.item.type;
        // setText with an int treats the value as a string resource id, not as a number to print.
        holder.type.setText(titles[type]);
        Context context = holder.content.getContext();
        // The name and the description are joined directly, with nothing added between them.
        holder.content.setText(holder.item.name + context.getString(descriptions[type]));
        // Only the first row gets its top margin set equal to its bottom margin, so a bottom
        // margin of 8 also gives it a top margin of 8. The casts require the date view's parent to
        // be a RelativeLayout inside a FrameLayout.
        if (position == 0) {
            RelativeLayout rl = (RelativeLayout) holder.date.getParent();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rl.getLayoutParams();
            params.topMargin = params.bottomMargin;
            rl.setLayoutParams(params);
        }
        // An empty avatar path shows the bundled default image at once and queues no load.
        if (holder.item.avatar.isEmpty()) {
            Resources res = holder.avatar.getResources();
            @SuppressLint("UseCompatLoadingForDrawables") Bitmap bitmap =
                    BitmapFactory.decodeResource(res, R.drawable.user_default);
            holder.avatar.setImageBitmap(bitmap);
        } else {
            // what carries the bound position and obj carries the holder. Both are passed back
            // unchanged to the main handler for its position check.
            android.os.Message icon_message = iconHandler.obtainMessage();
            icon_message.what = position;
            icon_message.obj = holder;
            iconHandler.sendMessage(icon_message);
        }

        // A new listener is set on every bind and captures this holder, so a click reports the
        // item the holder was last bound to. A null listener makes clicks do nothing.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onNoticeClick(holder.item);
                }

            }
        });
    }

    @Override
    public NoticeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notice, parent, false);
        return new NoticeViewHolder(v);
    }

    public class NoticeViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final ImageView avatar;
        public final TextView date;
        public final TextView type;
        public final TextView content;
        public MessageCache.NoticeItem item;

        public int position;
        /**
         * Written by the worker thread after a load and read by the main handler when it applies
         * the result.
         */
        public Bitmap bitmap;

        public NoticeViewHolder(View v) {
            super(v);
            root = v;
            avatar = v.findViewById(R.id.iv_notice_avatar);
            date = v.findViewById(R.id.tv_notice_date);
            type = v.findViewById(R.id.tv_notice_type);
            content = v.findViewById(R.id.tv_notice_content);
        }
    }

    /**
     * Runs on the worker Looper, so Glide's blocking get() is allowed here.
     */
    private class NoticeIconHandler extends android.os.Handler {
        public NoticeIconHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            NoticeViewHolder view = (NoticeViewHolder) msg.obj;
            // The holder may have been rebound to an item without an avatar since the message was
            // queued, so the path is checked again before loading.
            if (!view.item.avatar.isEmpty()) {

                view.bitmap = null;
                try {
                    // Appends the avatar path to a fixed base file address, then blocks until the
                    // bitmap arrives or the load fails.
                    view.bitmap = Glide
                            .with(view.avatar.getContext())
                            .load("http://cdn.example/frontend/web/files/" + view.item.avatar)
                            .asBitmap()
                            .into(-1, -1).get();

                } catch (InterruptedException e) {
                    // Restores the interrupt flag that was cleared when InterruptedException was
                    // thrown, so the thread's owner can still see it.
                    Thread.currentThread().interrupt();
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            // Posted even when the load failed. view.bitmap is then null, so no earlier avatar is set.
            android.os.Message m = handler.obtainMessage();
            // The original position goes back unchanged, so a result for a holder that has since
            // moved to another row is dropped.
            m.what = msg.what;
            m.obj = view;
            handler.sendMessage(m);
        }
    }
}
