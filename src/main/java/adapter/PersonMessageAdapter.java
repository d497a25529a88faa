/*
 * Binds private message entries to RecyclerView rows, each with a name, a formatted date, a
 * location or a no-location text, the message content and an avatar. Avatar images load on a
 * worker HandlerThread. onBindViewHolder records the position in the holder and queues the holder.
 * PersonMessageIconHandler fetches the bitmap with a blocking Glide call into the holder and posts
 * back to the main handler. That handler sets the image only if the holder's position field still
 * matches. release() quits the worker.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.helper.DateUtils;
import model.MessageRepository;

import com.bumptech.glide.Glide;
import com.vellavio.sixplusthebook.FragmentPersonMessage;
import com.vellavio.sixplusthebook.R;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class PersonMessageAdapter extends RecyclerView.Adapter<PersonMessageAdapter.PersonMessageViewHolder> {

    private final List<MessageRepository.MessageItem> items;
    private final FragmentPersonMessage.OnMessageClickListener listener;
    /**
     * Built with no Looper argument, so it is tied to the thread that constructs the adapter and
     * applies bitmaps there.
     */
    private android.os.Handler handler = null;
    /**
     * Processes one avatar request at a time on its own thread, in the order the binds queued
     * them.
     */
    private PersonMessageIconHandler iconHandler = null;

    public PersonMessageAdapter(List<MessageRepository.MessageItem> items, FragmentPersonMessage.OnMessageClickListener listener) {
        this.items = items;
        this.listener = listener;
        handler = new android.os.Handler() {
            @Override
            public void handleMessage(android.os.Message msg) {
                PersonMessageViewHolder view = (PersonMessageViewHolder) msg.obj;
                // Compares against the position field written at bind time. A holder rebound in
                // the meantime carries a different value, and the stale bitmap is skipped.
                if (view.position == msg.what) {
                    view.avatar.setImageBitmap(view.bitmap);

                }
            }
        };
        // Started once per adapter. Its Looper is the one that release() ends.
        HandlerThread handlerThread = new HandlerThread("PersonMsgIconThread");
        handlerThread.start();
        iconHandler = new PersonMessageIconHandler(handlerThread.getLooper());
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
    public void onBindViewHolder(final PersonMessageViewHolder holder, int position) {
        holder.item = items.get(position);
        holder.name.setText(holder.item.name);
        // The raw date is passed through DateUtils.formatDate before it is shown.
        holder.date.setText(DateUtils.formatDate(holder.item.date));
        // An empty location falls back to the text_no_location string.
        holder.location.setText(holder.item.location.isEmpty() ?
                holder.location.getContext().getString(R.string.text_no_location) : holder.item.location);
        holder.content.setText(holder.item.content);
        // Set before the avatar request is queued, so the main handler's comparison sees this
        // bind's position.
        holder.position = position;
        // With no avatar path the default drawable is decoded and shown at once, and nothing is
        // queued.
        if (holder.item.avatar.isEmpty()) {
            Resources res = holder.avatar.getResources();
            @SuppressLint("UseCompatLoadingForDrawables") Bitmap bitmap =
                    BitmapFactory.decodeResource(res, R.drawable.user_default);
            holder.avatar.setImageBitmap(bitmap);
        } else {
            android.os.Message icon_message = iconHandler.obtainMessage();
            icon_message.what = position;
            icon_message.obj = holder;
            iconHandler.sendMessage(icon_message);
        }
        // Only position 0 gets a top margin copied from its bottom margin. The casts need a
        // RelativeLayout parent laid out in a FrameLayout.
        if (position == 0) {
            RelativeLayout rl = (RelativeLayout) holder.date.getParent();
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) rl.getLayoutParams();
            params.topMargin = params.bottomMargin;
            rl.setLayoutParams(params);
        }

        // Replaced on every bind. It reads holder.item at click time, so it reports the item
        // currently bound.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != listener) {
                    listener.onItemClick(holder.item);
                }
            }
        });

    }

    @Override
    public PersonMessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_person_msg, parent, false);
        return new PersonMessageViewHolder(v);
    }

    public class PersonMessageViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final ImageView avatar;
        public final TextView name;
        public final TextView date;
        public final TextView location;
        public final TextView content;
        public MessageRepository.MessageItem item;
        /**
         * The position this holder was last bound to, compared with msg.what when a bitmap comes
         * back.
         */
        public int position;
        /**
         * Filled on the worker thread and read on the main thread by the result handler.
         */
        public Bitmap bitmap = null;

        public PersonMessageViewHolder(View v) {
            super(v);
            root = v;
            avatar = v.findViewById(R.id.iv_person_msg_avatar);
            name = v.findViewById(R.id.tv_person_msg_name);
            date = v.findViewById(R.id.tv_person_msg_date);
            location = v.findViewById(R.id.tv_person_msg_location);
            content = v.findViewById(R.id.tv_person_msg);
        }
    }

    /**
     * Its Looper belongs to the worker thread, so the blocking get() never runs on the thread that
     * owns the views.
     */
    private class PersonMessageIconHandler extends android.os.Handler {
        public PersonMessageIconHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message msg) {
            PersonMessageViewHolder view = (PersonMessageViewHolder) msg.obj;
            // Cleared first, so a failed load leaves null here rather than a previous item's
            // bitmap.
            view.bitmap = null;
            try {
                // The avatar path is appended to a fixed base file address. get() waits for the
                // finished bitmap or throws.
                view.bitmap = Glide
                        .with(view.avatar.getContext())
                        .load("http://cdn.example/frontend/web/files/" + view.item.avatar)
                        .asBitmap()
                        .into(-1, -1).get();

            } catch (InterruptedException e) {
                // Sets the interrupt flag again, since catching InterruptedException cleared it.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            // Posted even on failure, with bitmap null, so no earlier avatar is set.
            android.os.Message m = handler.obtainMessage();
            // Echoes the queued position, so the main handler can tell whether the holder has
            // moved on.
            m.what = msg.what;
            m.obj = view;
            handler.sendMessage(m);
        }
    }
}
