/*
 * Binds wall posts to rows with the poster's avatar, time, name, text, city, like count and like
 * state. Posts that have an image path use a larger layout that also shows the image, its date and
 * place, and a virtue icon. Avatars come from a worker HandlerThread: onBindViewHolder queues the
 * holder with its position, and WallIconHandler blocks on a Glide load into the holder's bitmap
 * and posts back. The main handler applies the bitmap only if the holder still has that position.
 * Click listeners are attached once per holder and reach the current item through the view tag.
 */
package adapter;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.helper.DateUtils;
import model.PostStore;
import app.prefs.VirtueData;

import com.bumptech.glide.Glide;
import com.vellavio.sixplusthebook.FragmentPersonShared;
import com.vellavio.sixplusthebook.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class WallAdapter extends RecyclerView.Adapter<WallAdapter.WallViewHolder> {

    private final List<PostStore.ThingItem> items;
    private final FragmentPersonShared.ItemClickListener listener;
    /**
     * A value above 0 replaces the image view's layout height on each bind, while 0 or less keeps
     * the layout's own height.
     */
    int imageHeight = 0;
    /**
     * Built with no Looper argument, so it is tied to the constructing thread and sets avatars
     * there.
     */
    private Handler handler = null;
    /**
     * Serves queued avatar loads one at a time on the worker thread.
     */
    private WallIconHandler iconHandler = null;

    public WallAdapter(List<PostStore.ThingItem> items, int imageHeight, FragmentPersonShared.ItemClickListener listener) {
        this.items = items;
        this.listener = listener;
        this.imageHeight = imageHeight;
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                WallViewHolder view = (WallViewHolder) msg.obj;
                // A holder rebound after the request has a new position, so a late bitmap is not
                // shown on the wrong post.
                if (view.position == msg.what) {
                    view.avatar.setImageBitmap(view.bitmap);

                }
            }
        };
        // One worker thread per adapter. release() quits its Looper.
        HandlerThread handlerThread = new HandlerThread("WallIconThread");
        handlerThread.start();
        iconHandler = new WallIconHandler(handlerThread.getLooper());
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
     * 0 selects the layout without an image and 1 the layout with one. onCreateViewHolder inflates
     * by this value, so a post with an image never gets a holder made for a text-only post.
     */
    @Override
    public int getItemViewType(int position) {
        PostStore.ThingItem item = items.get(position);
        return item.image.isEmpty() ? 0 : 1;
    }

    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(final WallViewHolder holder, @SuppressLint("RecyclerView") int position) {
        PostStore.ThingItem item = items.get(position);

        // Stored before the avatar request is queued, so the main handler compares against this
        // bind.
        holder.position = position;
        holder.item = item;
        // The list row shows time or date via formatTimeOrDate, while the image overlay uses
        // formatDateTime.
        holder.time.setText(DateUtils.formatTimeOrDate(item.time));
        holder.name.setText(item.name);
        holder.content.setText(item.content);
        holder.city.setText(item.city);
        holder.likeCount.setText(String.valueOf(item.likeCount));
        holder.likeButton.setActivated(item.liked);
        // With no avatar nothing is queued and the default avatar is shown.
        if (!item.avatar.isEmpty()) {
            Message icon_message = iconHandler.obtainMessage();
            icon_message.what = position;
            icon_message.obj = holder;
            iconHandler.sendMessage(icon_message);
        } else {
            holder.avatar.setImageResource(R.drawable.user_default);
        }
        // Only posts with an image path fill the image fields, matching the viewType 1 layout.
        if (!item.image.isEmpty()) {
            // Clears any earlier picture before the new load starts, so a reused holder does not
            // briefly show another post's image.
            holder.image.setImageResource(0);
            if (imageHeight > 0) {
                // Changes the existing LayoutParams in place, and the new height takes effect on
                // the next layout pass.
                holder.image.getLayoutParams().height = imageHeight;
            }
            // Glide loads the image asynchronously into the view, cropped to fill it, without a
            // fade-in.
            Glide.with(holder.image.getContext())
                    .load("http://cdn.example/frontend/web/files/" + item.image)
                    .centerCrop()
                    .dontAnimate()
                    .into(holder.image);
            holder.image.setVisibility(View.VISIBLE);

            holder.imageTime.setText(DateUtils.formatDateTime(item.time));
            holder.imageLocation.setText(item.city);

            // A result of 0 or less means no icon for this virtue. INVISIBLE keeps the icon's
            // space in the layout, unlike GONE.
            int icon = VirtueData.getInstance().getWhiteIcon(item.virtue);
            if (icon > 0) {
                holder.virtueIcon.setVisibility(View.VISIBLE);
                holder.virtueIcon.setImageResource(icon);
            } else {
                holder.virtueIcon.setVisibility(View.INVISIBLE);
            }
        }

    }

    @Override
    public WallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // viewType comes from getItemViewType: 1 inflates the layout with an image and 0 the
        // lighter one.
        final View v = inflater.inflate(viewType == 1 ? R.layout.fragment_thing : R.layout.fragment_thing_lite, parent, false);
        WallViewHolder holder = new WallViewHolder(v);
        // With a null listener no click handlers are set, so the row, like, share and platform
        // buttons do nothing.
        if (null != listener) {
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The tag set in the holder constructor leads back to the holder, whose item
                    // is replaced on every bind.
                    WallViewHolder holder = (WallViewHolder) view.getTag();
                    listener.onItemClick(holder.item, view);
                }
            });

            // Every button sends the same callback. The listener tells them apart by the view
            // passed in.
            holder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WallViewHolder holder = (WallViewHolder) view.getTag();
                    listener.onItemClick(holder.item, view);
                }
            });
            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    WallViewHolder holder = (WallViewHolder) view.getTag();
                    listener.onItemClick(holder.item, view);
                }
            });
            // Wires each platform share button the same way, through its tag.
            for (ImageButton button : holder.shareButtons) {
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        WallViewHolder holder = (WallViewHolder) view.getTag();
                        listener.onItemClick(holder.item, view);
                    }
                });
            }
        }
        return holder;
    }

    public class WallViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final ImageView avatar;
        public final TextView time;
        public final TextView name;
        public final TextView content;
        public final TextView city;
        public final TextView likeCount;
        public final ImageView image;
        public final ImageButton likeButton;
        public final ImageButton shareButton;
        public final List<ImageButton> shareButtons;
        public final View imageContainer;
        public final TextView imageLocation;
        public final TextView imageTime;
        public final ImageView virtueIcon;
        public PostStore.ThingItem item;
        public int position;
        /**
         * Written on the worker thread and read by the main handler when the result arrives.
         */
        public Bitmap bitmap = null;

        @SuppressLint("WrongViewCast")
        public WallViewHolder(View v) {
            super(v);
            View virtueView = null;
            root = v;
            avatar = v.findViewById(R.id.iv_thing_icon);
            time = v.findViewById(R.id.tv_thing_time);
            name = v.findViewById(R.id.tv_thing_name);
            content = v.findViewById(R.id.content);
            city = v.findViewById(R.id.tv_thing_city);
            likeCount = v.findViewById(R.id.tv_like_count);
            image = v.findViewById(R.id.ivThingImage);
            likeButton = v.findViewById(R.id.ibtn_like);
            shareButton = v.findViewById(R.id.ibtn_share);
            // Holds the two platform share buttons, which are tagged and wired like the other
            // buttons.
            shareButtons = new ArrayList<>();

            shareButtons.add(v.findViewById(R.id.ibtnWallShareTwitter));
            shareButtons.add(v.findViewById(R.id.ibtnWallShareFb));

            imageContainer = v.findViewById(R.id.rl_thing_image);
            // The image container exists only in some layouts. Without it, the image detail views
            // stay null.
            if (imageContainer != null) {
                imageLocation = imageContainer.findViewById(R.id.tv_seed_image_loc);
                imageTime = imageContainer.findViewById(R.id.tv_seed_image_time);
                virtueView = imageContainer.findViewById(R.id.iv_seed_virtue);
            } else {
                imageLocation = null;
                imageTime = null;
            }
            // Cast after the branch so that virtueIcon stays null when there is no container.
            virtueIcon = (ImageView) virtueView;


            // Tags each clickable view with this holder, so the click handlers set once in
            // onCreateViewHolder can find it.
            v.setTag(this);
            likeButton.setTag(this);
            shareButton.setTag(this);
            for (ImageButton button : shareButtons) {
                button.setTag(this);
            }
        }

        @Override
        public String toString() {
            // Appends the shown name in quotes to the default holder description.
            return super.toString() + " '" + name.getText() + "'";
        }
    }

    /**
     * Runs on the worker Looper, so the blocking Glide call never runs on the UI thread.
     */
    private class WallIconHandler extends Handler {
        public WallIconHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            WallViewHolder view = (WallViewHolder) msg.obj;
            // Reset before loading, so a failure leaves null rather than a previous post's avatar.
            view.bitmap = null;
            try {
                // The avatar path is appended to a fixed base file address, and get() waits for
                // the bitmap or throws.
                view.bitmap = Glide
                        .with(view.avatar.getContext())
                        .load("http://cdn.example/frontend/web/files/" + view.item.avatar)
                        .asBitmap()
                        .into(-1, -1).get();

            } catch (InterruptedException e) {
                // Puts back the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
            // Sent even after a failure, with view.bitmap null, so no earlier avatar is shown.
            Message m = handler.obtainMessage();
            // Carries the queued position back for the main handler's stale-result check.
            m.what = msg.what;
            m.obj = view;
            handler.sendMessage(m);
        }
    }
}
