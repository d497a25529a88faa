/*
 * Binds search results for media entries to rows. Each row shows either a Glide-loaded preview
 * image or, when the entry has no image path, a fixed media icon chosen by the adapter's
 * mediaType. Each row also shows the entry's name, its level as minutes and seconds, and its
 * category. A click passes the entry's key to the query listener.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.prefs.VirtueData;

import com.bumptech.glide.Glide;
import com.vellavio.sixplusthebook.R;
import com.vellavio.sixplusthebook.SearchFragment;

import java.util.List;

public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ResultViewHolder> {

    /**
     * Picks the icon for entries without a preview: 1 and 3 have drawables, and any other value
     * hides the icon.
     */
    private final int mediaType;
    private final List<VirtueData.Entry> items;
    private final SearchFragment.QueryListener listener;

    public ResultAdapter(int mediaType, List<VirtueData.Entry> items, SearchFragment.QueryListener listener) {
        this.mediaType = mediaType;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returning the position gives each row its own view type, so a holder is only reused for the
     * same position. Visibility changes made during one bind therefore never carry over to another
     * row.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(ResultViewHolder holder, int position) {
        VirtueData.Entry entry = items.get(position);
        if (entry.text.isEmpty()) {
            // Stays 0 in the default branch, so the later check skips setImageResource.
            int med_res = 0;
            switch (mediaType) {
                case 1:
                    med_res = R.drawable.big_med;
                    break;
                case 3:
                    med_res = R.drawable.big_yoga;
                    break;
                default:
                    holder.mediaIcon.setVisibility(View.GONE);
                    break;
            }
            if (med_res > 0)
                holder.mediaIcon.setImageResource(med_res);
        } else {
            holder.mediaIcon.setVisibility(View.GONE);
            // Glide loads asynchronously into the ImageView, cropped to fill it, with no fade-in
            // animation.
            Glide.with(holder.preview.getContext())
                    .load("http://cdn.example/frontend/web/files/" + entry.text)
                    .centerCrop()
                    .dontAnimate()
                    .into(holder.preview);
        }
        holder.caption.setText(entry.name);
        // level is read as seconds. For 125, 125 / 60 is 2 and 125 % 60 is 5, padded to two
        // digits, giving 2:05.
        holder.length.setText(String.format("%d:%02d", entry.level / 60, entry.level % 60));
        holder.provider.setText(entry.category);

        // The click passes only the key of the entry captured during this bind.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onQuerySelected(entry.key);

            }
        });
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_result_med_yoga, parent, false);
        return new ResultViewHolder(v);
    }

    public class ResultViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final ImageView preview;
        public final ImageView mediaIcon;
        public final TextView caption;
        public final TextView length;
        public final TextView provider;

        public ResultViewHolder(View v) {
            super(v);
            root = v;
            preview = v.findViewById(R.id.iv_result_img_preview);
            mediaIcon = v.findViewById(R.id.iv_media_icon);
            caption = v.findViewById(R.id.tv_caption);
            length = v.findViewById(R.id.tv_length);
            provider = v.findViewById(R.id.tv_provider);
        }
    }
}
