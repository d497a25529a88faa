/*
 * Shows a list of to-do items in a RecyclerView, one row per item with a virtue icon, a formatted
 * time or date and the item text. Tapping a row hands the bound item and the tapped view to the
 * listener. The first row gets its own view type so only it receives a top margin equal to the
 * row's bottom padding. The list is stored as passed, not copied, so the owner must notify the
 * adapter after changing it.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.helper.DateUtils;

import com.vellavio.sixplusthebook.R;
import com.vellavio.sixplusthebook.TodoTabsFragment;

import java.util.List;

import app.prefs.VirtueData;
import model.FollowCache;

public class TodoAdapter extends RecyclerView.Adapter<TodoAdapter.TodoViewHolder> {

    /**
     * Read on every bind and count.
     */
    private final List<FollowCache.TodoItem> items;
    private final TodoTabsFragment.OnTodoClickListener listener;


    public TodoAdapter(List<FollowCache.TodoItem> items, TodoTabsFragment.OnTodoClickListener listener,
                       int maxImageWidth) {
        this.items = items;
        this.listener = listener;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 gets type 0 and all others type 1. RecyclerView reuses holders per type, so
        // the extra top margin made for type 0 never shows up on a later row.
        return position == 0 ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(final TodoViewHolder holder, int position) {
        FollowCache.TodoItem item = items.get(position);

        // Kept on the holder so the click listener reports the item the holder shows at tap time.
        holder.item = item;

        VirtueData virtueData = VirtueData.getInstance();
        // The icon resource comes from the shared VirtueData singleton, keyed by the item's virtue
        // index.
        int iconId = virtueData.getIconRes(item.virtueIndex);
        holder.icon.setImageResource(iconId);

        holder.timeText.setText(DateUtils.formatTimeOrDate(item.date));
        holder.contentText.setText(item.content);

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTodoClick(holder.item, v);
                }
            }
        });
    }


    @Override
    public TodoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View rootView = mInflater.inflate(R.layout.todo_item, parent, false);
        if (viewType == 0) {
            RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams)rootView.getLayoutParams();
            // The first row's top margin copies its bottom padding, so 8px of padding gives an 8px
            // gap above the first row.
            layoutParams.topMargin = rootView.getPaddingBottom();
        }

        return new TodoViewHolder(rootView);
    }

    public class TodoViewHolder extends RecyclerView.ViewHolder  {
        public final View rootView;
        public final ImageView icon;
        public final TextView timeText;
        public final TextView contentText;

        public FollowCache.TodoItem item;


        public TodoViewHolder(View v) {
            super(v);
            rootView = v;
            icon = v.findViewById(R.id.iv_todo_item_virtue);
            timeText = v.findViewById(R.id.tv_todo_item_time);
            contentText = v.findViewById(R.id.tv_todo_item_content);
        }

    }

}
