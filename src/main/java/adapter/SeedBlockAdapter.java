/*
 * Lists one day of the book as a single run of rows: the given seeds, then DraftCache.meditations,
 * then DraftCache.yogas, all drawn with item_seed_block. Only seed rows get a holder.seed and a
 * visible delete view. Meditation and yoga rows reuse the layout with the virtue icon, mood and
 * photo cleared or hidden. The row count reads the static DraftCache lists on every call, so the
 * owner calls refresh after any of the three lists change.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.vellavio.sixplusthebook.R;

import java.util.List;

import app.helper.AppConstants;
import app.helper.AppUtils;
import app.helper.DateUtils;
import app.prefs.VirtueData;
import model.DraftCache;
import model.NoticeCache;

/**
 * The book's day: the seeds (swipeable, to edit) first, then the day's meditations and yogas.
 */
public class SeedBlockAdapter extends RecyclerView.Adapter<SeedBlockAdapter.SeedBlockViewHolder> {

    // Whether the book has a day before / after the shown one.
    public static boolean hasPrevious = false;
    /**
     * Static, so the values are shared by every instance; nothing here reads them.
     */
    public static boolean hasNext = false;

    private final List<NoticeCache.Seed> seeds;
    /**
     * Photos are drawn at half this width in pixels: 1080 gives a 540-pixel-high photo.
     */
    private final int photoWidth;
    private final View.OnClickListener listener;

    public SeedBlockAdapter(List<NoticeCache.Seed> seeds, int widthPx, View.OnClickListener listener) {
        this.seeds = seeds;
        this.photoWidth = widthPx;
        this.listener = listener;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With 2 seeds, 3 meditations and 1 yoga there are 6 rows.
        return seeds.size() + DraftCache.meditations.size() + DraftCache.yogas.size();
    }

    @Override
    public SeedBlockViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_seed_block, parent, false);
        return new SeedBlockViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final SeedBlockViewHolder holder, int position) {
        // A swipe can leave itemLayout shifted, so a recycled row is put back in place before it
        // is bound.
        holder.itemLayout.setTranslationX(0);
        if (position < seeds.size()) {
            NoticeCache.Seed seed = seeds.get(position);
            holder.seed = seed;
            holder.deleteView.setVisibility(View.VISIBLE);
            // Type 1 is a good seed; any other value is shown as a bad one.
            holder.typeText.setText(seed.type == 1 ? R.string.book_seed_good : R.string.book_seed_bad);
            holder.virtueIcon.setImageResource(VirtueData.getInstance().getIconRes(seed.virtueIndex));
            holder.captionText.setText(seed.virtueCaption);
            holder.timeText.setText(seed.localTime);
            holder.contentText.setText(seed.content);
            // The mood indexes AppConstants.emojiIcons; a negative or too large value hides the
            // icon instead of failing.
            if (seed.mood >= 0 && seed.mood < AppConstants.emojiIcons.length) {
                holder.moodIcon.setVisibility(View.VISIBLE);
                holder.moodIcon.setImageResource(AppConstants.emojiIcons[seed.mood]);
            } else {
                holder.moodIcon.setVisibility(View.GONE);
            }
            if (seed.photoUrl.isEmpty()) {
                holder.photo.setVisibility(View.GONE);
            } else {
                holder.photo.setVisibility(View.VISIBLE);
                holder.photo.getLayoutParams().height = photoWidth / 2;
                Glide.with(holder.photo.getContext()).load(AppUtils.toAbsoluteFileUrl(seed.photoUrl))
                        .centerCrop().into(holder.photo);
            }
        } else {
            // With 2 seeds and 3 meditations, position 5 gives index 3, which is not below 3, so
            // the row shows yogas.get(0).
            int index = position - seeds.size();
            boolean meditation = index < DraftCache.meditations.size();
            DraftCache.MeditationEntry entry = meditation ? DraftCache.meditations.get(index)
                    : DraftCache.yogas.get(index - DraftCache.meditations.size());
            // Null marks the row as not a seed, so code reading holder.seed can tell these rows
            // apart.
            holder.seed = null;
            holder.deleteView.setVisibility(View.GONE);
            holder.typeText.setText(meditation ? R.string.seed_meditation : R.string.seed_yoga);
            holder.virtueIcon.setImageDrawable(null);
            holder.captionText.setText(entry.caption);
            holder.timeText.setText(DateUtils.formatTimeOrDate(entry.time));
            // The length is shown as minutes and zero-padded seconds: 125 gives 2:05.
            holder.contentText.setText(String.format("%d:%02d", entry.length / 60, entry.length % 60));
            holder.moodIcon.setVisibility(View.GONE);
            holder.photo.setVisibility(View.GONE);
        }
        // The same listener serves every row and receives itemLayout, so it has to find out for
        // itself which row was tapped.
        if (listener != null)
            holder.itemLayout.setOnClickListener(listener);
    }

    public class SeedBlockViewHolder extends RecyclerView.ViewHolder {
        public final ConstraintLayout itemLayout;
        public final View deleteView;
        public final TextView typeText;
        public final ImageView virtueIcon;
        public final TextView captionText;
        public final TextView timeText;
        public final TextView contentText;
        public final ImageView moodIcon;
        public final ImageView photo;
        public NoticeCache.Seed seed;

        public SeedBlockViewHolder(View v) {
            super(v);
            itemLayout = v.findViewById(R.id.cl_seed_block_item);
            deleteView = v.findViewById(R.id.tv_seed_block_edit);
            typeText = v.findViewById(R.id.tv_seed_block_type);
            virtueIcon = v.findViewById(R.id.iv_seed_block_virtue);
            captionText = v.findViewById(R.id.tv_seed_block_caption);
            timeText = v.findViewById(R.id.tv_seed_block_time);
            contentText = v.findViewById(R.id.tv_seed_block_content);
            moodIcon = v.findViewById(R.id.iv_seed_block_mood);
            photo = v.findViewById(R.id.iv_seed_block_photo);
        }
    }
}
