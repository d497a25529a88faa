/*
 * Binds chat messages from a shared list into item_message rows. An empty sender name marks the
 * user's own message, which is aligned to the end on lightGreen; other messages sit at the start
 * on gray1. Under each message one info line joins the sender name, formatted time and city,
 * leaving out the parts that are empty.
 */
package adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vellavio.sixplusthebook.R;

import java.util.List;

import app.helper.DateUtils;
import model.ThingCache;

/**
 * The chat lines, newest at index 0 (the list is laid out reversed). My lines (no name) sit on the
 * right, the peer's on the left.
 */
public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    private final List<ThingCache.MessageItem> items;

    public MessageAdapter(List<ThingCache.MessageItem> items) {
        this.items = items;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false);
        return new MessageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int position) {
        ThingCache.MessageItem item = items.get(position);
        // The name is the only mark of ownership here, so any message with an empty name is drawn
        // as the user's own.
        boolean mine = item.name.isEmpty();
        holder.rootView.setGravity(mine ? Gravity.END : Gravity.START);
        holder.msgText.setBackgroundResource(mine ? R.color.lightGreen : R.color.gray1);
        holder.msgText.setText(item.msg);
        // An empty time is left out rather than formatted.
        String info = item.time.isEmpty() ? "" : DateUtils.formatTimeOrDate(item.time);
        if (!mine)
            info = item.name + " " + info;
        if (!item.city.isEmpty())
            info = info + " " + item.city;
        // The trim drops the spaces left by empty parts: an own message with no time and city C
        // builds " C" and shows "C".
        holder.infoText.setText(info.trim());
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        public final LinearLayout rootView;
        public final TextView msgText;
        public final TextView infoText;

        public MessageViewHolder(View v) {
            super(v);
            rootView = (LinearLayout) v;
            msgText = v.findViewById(R.id.tv_message_msg);
            infoText = v.findViewById(R.id.tv_message_info);
        }
    }
}
