/*
 * Shows one wall post in a detail pane and keeps its like state in step with the list row it was
 * opened from. The caller passes the post, and optionally that row's view holder, through setItem.
 * refreshViews fills the views only once both the post and the views exist, so setItem may come
 * before or after onCreateView. Like and share clicks go to the listener. The close button, taps
 * outside the card, and returning from the person screen all pop the pane through a posted task.
 * The post's fields and the listener's fragment tag are written to the saved state bundle and read
 * back in onCreate.
 */
package com.vellavio.sixplusthebook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;
import com.lyft.android.scissors.CropView;

import java.util.ArrayList;
import java.util.List;

import adapter.MainWallAdapter;
import app.helper.AppUtils;
import app.helper.DateUtils;
import app.prefs.VirtueData;
import model.PostStore;

public class OneGoodFragment extends Fragment {
    /**
     * Stays null until setItem runs or onCreate rebuilds it from saved state; refreshViews does
     * nothing while it is null.
     */
    private PostStore.ThingItem item = null;
    private TextView timeView;
    private TextView nameView;
    private TextView contentView;
    private TextView likeCountView;
    private TextView cityView;
    private ImageView iconView;
    private ImageView photoView;
    private ImageView virtueIconView;
    private TextView seedTimeView;
    private TextView seedLocationView;
    /**
     * Holder of the list row the post came from. When it is set, its avatar drawable is reused and
     * refreshLikes copies like changes back into that row.
     */
    private MainWallAdapter.WallViewHolder itemHolder = null;
    private OnGoodActionListener listener;
    private ImageButton likeButton;
    /**
     * Used as the avatar only when no holder was given and the post has an avatar; it must be set
     * through setPhotoBitmap before setItem to take effect.
     */
    private Bitmap photoBitmap = null;
    /**
     * Screen width in pixels, measured in onCreateView and applied as the photo height, so a
     * 1080-pixel-wide screen gets a 1080-pixel-high photo box; while it is 0 the height is left
     * alone.
     */
    private int photoWidth = 0;

    /**
     * The implementer must also be a Fragment, because onSaveInstanceState casts the listener to
     * read its tag; clicks always pass refresh as true.
     */
    public interface OnGoodActionListener {
        void onActionClick(PostStore.ThingItem post, View view, boolean refresh);
    }

    private void refreshViews() {
        // A non-null iconView shows that onCreateView has run; before that, setItem only stores
        // the post and onCreateView calls this again.
        if (item != null && iconView != null) {
            timeView.setText(DateUtils.formatTimeOrDate(item.time));
            nameView.setText(item.name);
            contentView.setText(item.content);
            cityView.setText(item.city);
            likeCountView.setText(String.valueOf(item.likeCount));
            likeButton.setActivated(item.liked);
            // icon
            Bitmap icon = null;
            // The avatar is picked in order: the row holder's drawable, then photoBitmap, then the
            // default resource; an empty avatar string always gives the default.
            if (!item.avatar.isEmpty()) {
                if (itemHolder != null) {
                    iconView.setImageDrawable(itemHolder.icon.getDrawable());
                } else {
                    icon = photoBitmap == null ?
                            BitmapFactory.decodeResource(getResources(), R.drawable.user_default) :
                            photoBitmap;
                    iconView.setImageBitmap(icon);
                }
            } else {
                icon = BitmapFactory.decodeResource(getResources(), R.drawable.user_default);
                iconView.setImageBitmap(icon);
            }
            if (!item.image.isEmpty()) {
                // Sets the box height before Glide loads, so centerCrop fills a square area the
                // width of the screen.
                if (photoWidth > 0)
                    photoView.getLayoutParams().height = photoWidth;
                Glide.with(photoView.getContext()).load(AppUtils.toAbsoluteFileUrl(item.image)).centerCrop().dontAnimate().into(photoView);
                seedTimeView.setText(DateUtils.formatDateTime(item.time));
                seedLocationView.setText(item.city);
                // A positive resource id means the virtue has a white icon; otherwise the view
                // goes INVISIBLE rather than GONE, so the overlay layout keeps its space.
                int virtueIcon = VirtueData.getInstance().getWhiteIcon(item.virtue);
                if (virtueIcon > 0) {
                    virtueIconView.setVisibility(View.VISIBLE);
                    virtueIconView.setImageResource(virtueIcon);
                } else {
                    virtueIconView.setVisibility(View.INVISIBLE);
                }
                photoView.setVisibility(View.VISIBLE);
            } else {
                photoView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears MainActivity's pending tag and then pops this pane; both steps check isAdded again
     * because the fragment may have left by the time the posted task runs.
     */
    private void closeDetail() {
        // Post the close so it runs after the current event has been handled
        Runnable task = new Runnable() {
            public void run() {
                FragmentActivity activity = getActivity();
                if (OneGoodFragment.this.isAdded() && activity != null && activity instanceof MainActivity) {
                    MainActivity.class.cast(activity).setPendingTag("");
                }
                if (OneGoodFragment.this.isAdded())
                    OneGoodFragment.this.getParentFragmentManager().popBackStack();
            }
        };
        // new Handler() binds to the calling thread's Looper; the click and result callbacks that
        // call this run on the main thread, so the close runs there after the current event.
        new Handler().post(task);

    }

    public OneGoodFragment() {
    }

    /**
     * Takes no arguments; the post must be supplied afterwards with setItem.
     */
    public static OneGoodFragment newInstance() {
        OneGoodFragment fragment = new OneGoodFragment();
        return fragment;
    }

    /**
     * Call after the listener has changed likeCount or liked; it needs both the view and the post,
     * and it updates both this pane and the originating row.
     */
    public void refreshLikes() {
        likeCountView.setText(String.valueOf(item.likeCount));
        if (itemHolder != null) {
            if (itemHolder.likeCountText != null)
                itemHolder.likeCountText.setText(String.valueOf(item.likeCount));
            if (itemHolder.likeButton != null)
                itemHolder.likeButton.setActivated(item.liked);
        }
    }

    public void setPhotoBitmap(Bitmap bitmap) {
        photoBitmap = bitmap;
    }

    /**
     * Safe to call before the view exists; refreshViews skips the work until onCreateView runs.
     */
    public void setItem(PostStore.ThingItem item, MainWallAdapter.WallViewHolder holder) {
        this.item = item;
        itemHolder = holder;
        refreshViews();
    }

    public void setListener(OnGoodActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 4001 is the request code used by the person screen launch, so coming back from it always
        // closes this pane, whatever the resultCode.
        if (requestCode == 4001)
            closeDetail();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restore the data
        if (savedInstanceState != null && item == null) {
            String itemId = savedInstanceState.getString("item_Id");
            String itemAccount = savedInstanceState.getString("item_account");
            String itemName = savedInstanceState.getString("item_name");
            String itemContent = savedInstanceState.getString("content");
            String itemIconUrl = savedInstanceState.getString("icon_url");
            String itemPhotoUrl = savedInstanceState.getString("photo_url");
            String itemLocation = savedInstanceState.getString("location");
            int like = savedInstanceState.getInt("like");
            boolean isLike = savedInstanceState.getBoolean("is_like");
            String time = savedInstanceState.getString("time");
            int virtue = savedInstanceState.getInt("virtue");
            String virtueCaption = savedInstanceState.getString("virtue_caption");
            item = new PostStore.ThingItem(itemId, itemAccount, itemName, itemContent, itemIconUrl, itemPhotoUrl,
                    itemLocation, like, isLike, time, virtue, virtueCaption);
            // Restore the listener
            String tag = savedInstanceState.getString("listener_tag");
            // The listener comes back only if a tag was saved and the fragment found under it
            // implements the interface; otherwise it stays null and the buttons do nothing.
            Fragment fragment = AppUtils.findFragment(getParentFragmentManager(), getActivity(), tag);
            if (fragment != null && fragment instanceof OneGoodFragment.OnGoodActionListener)
                listener = (OnGoodActionListener) fragment;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_one_good, container, false);
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        photoWidth = displaymetrics.widthPixels;

        iconView = view.findViewById(R.id.iv_thing_icon);
        timeView = view.findViewById(R.id.tv_thing_time);
        nameView = view.findViewById(R.id.tv_thing_name);
        contentView = view.findViewById(R.id.content);
        cityView = view.findViewById(R.id.tv_thing_city);
        likeCountView = view.findViewById(R.id.tv_like_count);
        photoView = view.findViewById(R.id.ivThingImage);
        likeButton = view.findViewById(R.id.ibtn_like);
        // Zoomable full view of the photo. Tapping the photo opens it, and the close button hides
        // it before it closes the pane.
        final CropView cropView = view.findViewById(R.id.scale_image);
        List<ImageButton> buttons = new ArrayList<>();
        buttons.add(likeButton);
        buttons.add(view.findViewById(R.id.ibtn_share));
        buttons.add(view.findViewById(R.id.ibtnWallShareTwitter));
        buttons.add(view.findViewById(R.id.ibtnWallShareFb));
        // Show the seed of the photo
        View seedLayout = view.findViewById(R.id.rl_thing_image);
        // When the layout has no seed container, the seed views stay null.
        if (seedLayout != null) {
            seedLocationView = seedLayout.findViewById(R.id.tv_seed_image_loc);
            seedTimeView = seedLayout.findViewById(R.id.tv_seed_image_time);
            virtueIconView = seedLayout.findViewById(R.id.iv_seed_virtue);
        } else {
            virtueIconView = null;
            seedLocationView = null;
            seedTimeView = null;
        }
        // Set the actions of the buttons
        for (int i = 0; i < buttons.size(); i++) {
            ImageButton btn = buttons.get(i);
            // Each button carries photoView as its tag, so the listener can reach the photo from
            // the clicked view.
            btn.setTag(photoView);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Like and share actions are handled by the listener
                    if (listener != null)
                        listener.onActionClick(item, v, true);
                }
            });
        }
        View layout = view.findViewById(R.id.linearLayoutThing);
        // Stop event flow
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Close the detail pane
        view.findViewById(R.id.ibtnOneGoodClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing takes two presses when the zoom view is open: the first hides it, the
                // second pops the pane.
                if (cropView.getVisibility() == View.VISIBLE) {
                    cropView.setVisibility(View.GONE);
                } else {
                    closeDetail();
                }
            }
        });
        // Clicks on the first child close the detail pane
        ViewGroup root = (ViewGroup)view;
        // Taps on the root's first child that the card does not consume close the pane.
        root.getChildAt(0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDetail();
            }
        });
        // Show person
        View.OnClickListener showPerson = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ActivityPersonInfo.class);
                intent.putExtra("id", item.account);
                intent.putExtra("name", item.name);
                intent.putExtra("icon_url", item.avatar);
                // The result comes back to onActivityResult under the same code, 4001, which
                // closes this pane.
                startActivityForResult(intent, 4001);
            }
        };
        iconView.setOnClickListener(showPerson);
        nameView.setOnClickListener(showPerson);
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Takes the bitmap already drawn by photoView, so the zoom view shows the image
                // Glide loaded without fetching it again.
                Bitmap bitmap = AppUtils.getBitmapFromImageView(photoView);
                cropView.setImageBitmap(bitmap);
                cropView.setVisibility(View.VISIBLE);
            }
        });
        refreshViews();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so button clicks can no longer reach the listener once the view is gone.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys must stay in sync with the ones read in onCreate.
        if (item != null) {
            outState.putString("item_Id", item.id);
            outState.putString("item_account", item.account);
            outState.putString("item_name", item.name);
            outState.putString("content", item.content);
            outState.putString("icon_url", item.avatar);
            outState.putString("photo_url", item.image);
            outState.putString("location", item.city);
            outState.putInt("like", item.likeCount);
            outState.putBoolean("is_like", item.liked);
            outState.putString("time", item.time);
            outState.putInt("virtue", item.virtue);
            outState.putString("virtue_caption", item.virtueCaption);
        }
        // Save the listener
        if (listener != null) {
            // A null or empty tag is not saved, so after recreation the listener stays null.
            String tag = ((Fragment) listener).getTag();
            if (tag != null && !tag.isEmpty())
                outState.putString("listener_tag", tag);
        }
    }

}
