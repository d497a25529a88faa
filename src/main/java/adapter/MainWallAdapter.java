/*
 * Shows the wall's posts, with a full layout for posts that have an image and a lite layout
 * otherwise. onBindViewHolder sends the holder and its position to a worker Handler on a
 * HandlerThread. The worker loads the avatar with Glide, stores it in the holder and posts back to
 * the main Handler, which sets it only if the holder still shows that position. Taps on a row, its
 * like, share and per-network share buttons all go to one listener with the post and the tapped
 * view, which tells them apart. release ends the worker thread.
 */
package adapter;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.helper.AppUtils;
import app.helper.DateUtils;

import com.bumptech.glide.Glide;
import com.vellavio.sixplusthebook.R;
import com.vellavio.sixplusthebook.WallFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import app.prefs.VirtueData;
import model.PostStore;

public class MainWallAdapter extends RecyclerView.Adapter<MainWallAdapter.WallViewHolder> {

    private final List<PostStore.ThingItem> items;
    private final WallFragment.OnItemClickListener listener;
    /**
     * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
     * builds the adapter; the adapter must be built on the main thread for these messages to touch
     * views safely.
     */
    private Handler handler = null;
    private WallIconHandler iconHandler = null;
    private int maxImageHeight = 0;

    public MainWallAdapter(List<PostStore.ThingItem> items, int maxImageHeight,
                        WallFragment.OnItemClickListener listener) {
        this.items = items;
        this.listener = listener;
        this.maxImageHeight = maxImageHeight;

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                final WallViewHolder holder = (WallViewHolder)msg.obj;
                // msg.what is the position the load was requested for; if the holder has since
                // been rebound to another row, the bitmap belongs to the old post and is dropped.
                if (holder.position == msg.what) {
                    holder.icon.setImageBitmap(holder.bitmap);
                }
            }
        };

        // One worker thread per adapter, so avatar loads run one at a time in the order they were
        // requested.
        HandlerThread thread = new HandlerThread("WallIconThread");
        thread.start();
        iconHandler = new WallIconHandler(thread.getLooper());
    }

    /** Ends the avatar worker thread; called when the list that shows this adapter is gone. */
    public void release() {
        // After the looper quits, pending loads are dropped and later messages to iconHandler are
        // not handled.
        iconHandler.getLooper().quit();
    }

    private class WallIconHandler extends Handler {
        public WallIconHandler(Looper looper) {
            super(looper);
        }

        // Executed in background
        @Override
        public void handleMessage(Message msg) {
            WallViewHolder holder = (WallViewHolder)msg.obj;
            holder.bitmap = null; // a failed load shows no icon, not the one this holder showed before
            try {
                // get() blocks this worker thread until Glide has the bitmap or fails.
                holder.bitmap = Glide
                        .with(holder.icon.getContext())
                        .load("http://api.example/sixbook/frontend/web/files/" + holder.post.avatar)
                        .asBitmap()
                        .into(-1, -1)
                        .get();
            } catch (InterruptedException e) {
                // Restores the interrupt flag; holder.bitmap stays null and the reply below is
                // still sent.
                Thread.currentThread().interrupt();
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }

            // send the data to UI for displaying
            Message message = handler.obtainMessage();
            message.what = msg.what;
            message.obj = holder;
            handler.sendMessage(message);
        }

    }



    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 means the post has an image; onCreateViewHolder maps it to fragment_thing, the
        // only layout whose holder has the seed overlay views.
        boolean fullWidth = items.get(position).image.isEmpty() == false;

        return fullWidth ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(final WallViewHolder holder, int position) {
        final PostStore.ThingItem item = items.get(position);

        // Stored for the main Handler's check that a finished avatar load still matches this row.
        holder.position = position;
        holder.post = item;

        holder.timeText.setText(DateUtils.formatTimeOrDate(item.time));
        holder.nameText.setText(item.name);
        holder.contentText.setMaxLines(3);
        holder.contentText.setEllipsize(TextUtils.TruncateAt.END);

        String content = item.content;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            // Below Android 6.0, keep only the first four lines of longer content
            String[] contents = content.split("\n");
            // Only content with four or more lines is cut: "a\nb\nc\nd\ne" becomes "a\nb\nc\nd",
            // and three lines pass unchanged.
            if (contents.length > 3) {
                content = contents[0] + "\n" + contents[1] + "\n" + contents[2] + "\n" + contents[3];
            }
        }

        holder.contentText.setText(content);

        String city;

        // An empty city becomes text_no_location, and that same text also fills the image
        // overlay's location below.
        if (item.city.isEmpty()) {
            Resources resources = holder.timeText.getContext().getResources();
            city = resources.getString(R.string.text_no_location);
        } else {
            city = item.city;
        }

        holder.cityText.setText(city);

        holder.likeCountText.setText(String.valueOf(item.likeCount));
        holder.likeButton.setActivated(item.liked);

        // The default avatar is set right away with no worker request; a load still pending from
        // this holder's earlier position is dropped by the position check.
        if (item.avatar.isEmpty()) {
            Bitmap bitmap = BitmapFactory.decodeResource(holder.icon.getResources(), R.drawable.user_default);
            holder.icon.setImageBitmap(bitmap);
        } else {
            Message message = iconHandler.obtainMessage();
            message.what = position;
            message.obj = holder;
            iconHandler.sendMessage(message);
        }

        // Only image posts reach here, and they use the type 1 layout, so the seed fields read
        // below are not null.
        if (item.image.isEmpty() == false) {
            // Clears the image a recycled view showed before Glide loads the new one.
            holder.postImage.setImageResource(0);

            // Apply the fixed image height when one was given
            if (maxImageHeight > 0) {
                // A maxImageHeight of zero or less leaves the height the layout sets.
                holder.postImage.getLayoutParams().height = maxImageHeight;
            }

            Glide.with(holder.postImage.getContext())
                    .load(AppUtils.toAbsoluteFileUrl(item.image))
                    .centerCrop().dontAnimate().into(holder.postImage);
            holder.postImage.setVisibility(View.VISIBLE);

            holder.seedTimeText.setText(DateUtils.formatDateTime(item.time));
            holder.seedLocationText.setText(city);
            int iconId = VirtueData.getInstance().getWhiteIcon(item.virtue);
            // A positive resource id means the virtue has a white icon; INVISIBLE keeps the icon's
            // space, so the overlay layout does not shift.
            if (iconId > 0) {
                holder.seedVirtueIcon.setVisibility(View.VISIBLE);
                holder.seedVirtueIcon.setImageResource(iconId);
            } else {
                holder.seedVirtueIcon.setVisibility(View.INVISIBLE);
            }
        }
    }


    @Override
    public WallViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        int layout = viewType == 1 ? R.layout.fragment_thing : R.layout.fragment_thing_lite;
        View rootView = mInflater.inflate(layout, parent, false);
        WallViewHolder holder = new WallViewHolder(rootView);

        // Without a listener no click handlers are installed at all.
        if (listener != null) {
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The holder comes from the view's tag, so a handler set once at creation
                    // serves every later binding, and holder.post is whatever the last bind
                    // stored.
                    WallViewHolder holder = (WallViewHolder) v.getTag();
                    listener.onItemClick(holder.post, v);
                }
            });

            holder.likeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WallViewHolder holder = (WallViewHolder) v.getTag();
                    listener.onItemClick(holder.post, v);
                }
            });

            holder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WallViewHolder holder = (WallViewHolder) v.getTag();
                    listener.onItemClick(holder.post, v);
                }
            });

            List<ImageButton> shareButtons = holder.shareButtons;
            // The per-network share buttons report to the same listener; the tapped view tells the
            // listener which one was used.
            for (int i = 0; i < shareButtons.size(); i++) {
                ImageButton thisButton = shareButtons.get(i);
                thisButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        WallViewHolder holder = (WallViewHolder) v.getTag();
                        listener.onItemClick(holder.post, v);
                    }
                });
            }
        }

        return holder;
    }

    public class WallViewHolder extends RecyclerView.ViewHolder  {
        public final View rootView;
        public final ImageView icon;
        public final TextView timeText;
        public final TextView nameText;
        public final TextView contentText;
        public final TextView cityText;
        public final TextView likeCountText;
        public final ImageButton likeButton;
        public final ImageButton shareButton;
        public final ImageView postImage;
        public final List<ImageButton> shareButtons;

        public final View seedImageLayout;
        public final TextView seedLocationText;
        public final TextView seedTimeText;
        public final ImageView seedVirtueIcon;

        public int position;
        public PostStore.ThingItem post;
        /**
         * Written by the worker thread and read by the main Handler when it applies the avatar.
         */
        public Bitmap bitmap = null;


        public WallViewHolder(View v) {
            super(v);
            rootView = v;
            icon = v.findViewById(R.id.iv_thing_icon);
            timeText = v.findViewById(R.id.tv_thing_time);
            nameText = v.findViewById(R.id.tv_thing_name);
            contentText = v.findViewById(R.id.content);
            cityText = v.findViewById(R.id.tv_thing_city);
            likeCountText = v.findViewById(R.id.tv_like_count);
            postImage = v.findViewById(R.id.ivThingImage);
            likeButton = v.findViewById(R.id.ibtn_like);
            shareButton = v.findViewById(R.id.ibtn_share);

            shareButtons = new ArrayList<>();
            shareButtons.add(v.findViewById(R.id.ibtnWallShareTwitter));
            shareButtons.add(v.findViewById(R.id.ibtnWallShareFb));

            seedImageLayout = v.findViewById(R.id.rl_thing_image);
            // Only fragment_thing has rl_thing_image, so in the lite layout these three stay null.
            if (seedImageLayout != null) {
                seedLocationText = seedImageLayout.findViewById(R.id.tv_seed_image_loc);
                seedTimeText = seedImageLayout.findViewById(R.id.tv_seed_image_time);
                seedVirtueIcon = seedImageLayout.findViewById(R.id.iv_seed_virtue);
            } else {
                seedLocationText = null;
                seedTimeText = null;
                seedVirtueIcon = null;
            }

            // Sets the tags that the click handlers in onCreateViewHolder use to find this holder.
            v.setTag(WallViewHolder.this);
            likeButton.setTag(WallViewHolder.this);
            shareButton.setTag(WallViewHolder.this);
            for (ImageButton thisButton: shareButtons) {
                thisButton.setTag(WallViewHolder.this);
            }
        }

        @Override
        public String toString() {
            return super.toString() + " '" + nameText.getText() + "'";
        }

    }

}
