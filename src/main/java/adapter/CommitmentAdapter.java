/*
 * Binds a shared list of commitments into item_commitment rows, each showing the commitment's text
 * and its remaining seconds as an optional day count followed by h:mm:ss. The list is kept by
 * reference, so the owner changes it and then calls refresh to redraw every row. A tap hands the
 * row's commitment and the tapped view to the listener.
 */
package adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellavio.sixplusthebook.BookFragment;
import com.vellavio.sixplusthebook.R;

import java.util.List;

import model.CommitmentStore.Commitment;

/**
 * The book's commitments with the time left on each.
 */
public class CommitmentAdapter extends RecyclerView.Adapter<CommitmentAdapter.CommitmentViewHolder> {

    /**
     * Assigned directly from the constructor argument, so the rows show whatever the caller's list
     * holds at bind time.
     */
    private final List<Commitment> items;
    private final BookFragment.CommitmentClickListener listener;

    public CommitmentAdapter(List<Commitment> items, BookFragment.CommitmentClickListener listener) {
        this.items = items;
        this.listener = listener;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public CommitmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_commitment, parent, false);
        return new CommitmentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final CommitmentViewHolder holder, int position) {
        Commitment commitment = items.get(position);
        holder.item = commitment;
        holder.contentText.setText(commitment.content);
        long secs = commitment.remaining;
        // days, then h:mm:ss
        String left = String.format("%d:%02d:%02d", (secs / 3600) % 24, (secs / 60) % 60, secs % 60);
        // Under 86400 seconds the day part is left out, so 3661 shows only 1:01:01.
        if (secs >= 86400)
            left = holder.timeText.getContext().getString(R.string.book_commitment_days, secs / 86400) + " " + left;
        holder.timeText.setText(left);
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener a tap does nothing; holder.item is read at tap time, so a
                // recycled row reports the commitment it shows now.
                if (listener != null)
                    listener.onCommitmentClick(holder.item, v);
            }
        });
    }

    public class CommitmentViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView contentText;
        public final TextView timeText;
        public Commitment item;

        public CommitmentViewHolder(View v) {
            super(v);
            rootView = v;
            contentText = v.findViewById(R.id.tv_commitment_content);
            timeText = v.findViewById(R.id.tv_commitment_time);
        }
    }
}
