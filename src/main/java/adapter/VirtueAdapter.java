/*
 * Lists virtue names numbered from 1, taken either from VirtueData's extra virtues or from a
 * caller's custom captions. A tap forwards the position and name to the callbacks, and the
 * selected row is drawn green. In custom mode a long press asks for confirmation, then deletes.
 * The server removal runs on a background thread, while the local AppPrefs entry is removed at
 * once and the list is reloaded from prefs. List positions must match AppPrefs custom virtue
 * indices, because deletion looks up the id and removes the entry by position.
 */
package adapter;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.helper.AppSingleton;
import app.prefs.AppPrefs;
import app.prefs.VirtueData;

import com.vellavio.sixplusthebook.FragmentSeedMenuVirtue;
import com.vellavio.sixplusthebook.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VirtueAdapter extends RecyclerView.Adapter<VirtueAdapter.VirtueViewHolder> {

    private final List<String> virtues = new ArrayList<>();
    private final FragmentSeedMenuVirtue.VirtueListCallbacks listener;
    /**
     * Chooses how selection is shown and whether a long press deletes.
     */
    private boolean customMode = false;

    public VirtueAdapter(FragmentSeedMenuVirtue.VirtueListCallbacks listener) {
        customMode = false;
        String[] extraVirtues = VirtueData.getInstance().getExtraVirtues();

        for (int i = 0; i < extraVirtues.length; i++) {
            virtues.add(extraVirtues[i]);
        }

        this.listener = listener;
    }

    public VirtueAdapter(String[] customVirtues, FragmentSeedMenuVirtue.VirtueListCallbacks listener) {
        customMode = true;

        for (int i = 0; i < customVirtues.length; i++) {
            virtues.add(customVirtues[i]);
        }

        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return virtues.size();
    }

    @Override
    public void onBindViewHolder(VirtueViewHolder holder, final int position) {
        final String name = virtues.get(position);

        // Position 2 is shown as "[3] " followed by the name.
        holder.nameText.setText(String.format("[%d] %s", position + 1, name));

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the position captured at bind time. After a reload, notifyDataSetChanged
                // rebinds every row, which refreshes these captures.
                listener.onItemClick(position, name);
            }
        });

        // The colour is set in only two cases: in built-in mode when the index is 0 or more, and
        // in custom mode when it is negative. Otherwise the row keeps whatever colour it last had.
        int idx = listener.getSelectedIndex();

        if (idx >= 0) {
            if (customMode == false) {
                // Both branches set a colour, so a recycled row loses a stale highlight.
                int colorResource = idx == position ? R.color.tabIndicatorGreen : R.color.white;
                holder.nameText.setTextColor(ContextCompat.getColor(holder.nameText.getContext(),
                        colorResource));
            }
        } else if (customMode) {
            // Matching is by caption text, so rows with equal captions are highlighted together.
            int colorResource = name.equals(listener.getSelectedCaption()) ?
                    R.color.tabIndicatorGreen : R.color.white;
            holder.nameText.setTextColor(ContextCompat.getColor(holder.nameText.getContext(),
                    colorResource));
        }

        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Stays false in built-in mode, so the long press is not consumed.
                boolean eventHandle = false;

                if (customMode == true) {
                    eventHandle = true;

                    String prompt = String.format(
                            v.getContext().getString(R.string.seed_virtue_delete_custom_virtue), name);

                    new AlertDialog.Builder(v.getContext())
                            .setMessage(prompt)
                            .setNegativeButton(R.string.text_cancel, null)
                            .setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final AppPrefs prefs = AppPrefs.getInstance();
                                    // The id is read on the UI thread before the entry at this
                                    // position is removed below. The removal does not wait for the
                                    // thread.
                                    final String id = prefs.getCustomVirtueId(position);
                                    // The request runs off the UI thread, and its result is
                                    // neither awaited nor checked. The local deletion goes ahead
                                    // either way.
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // An empty id skips the server call, but the local
                                                // entry is still removed.
                                                if (!id.isEmpty()) {
                                                    JSONObject json = new JSONObject();
                                                    json.put("token", AppPrefs.getInstance().getToken());
                                                    json.put("id", id);
                                                    new AppSingleton().requestJson(
                                                            "https://api.example:8080/virtue_custom/remove",
                                                            "POST", json);
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                    prefs.removeCustomVirtue(position);
                                    reload();
                                }
                            })
                            .show();
                }

                return eventHandle;
            }
        });

    }

    @Override
    public VirtueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater mInflater = LayoutInflater.from(parent.getContext());
        View rootView = mInflater.inflate(R.layout.item_list_virtue, parent, false);
        return new VirtueViewHolder(rootView);
    }

    public class VirtueViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public final TextView nameText;

        public VirtueViewHolder(View rootView) {
            super(rootView);
            this.rootView = rootView;
            this.nameText = rootView.findViewById(R.id.tv_virtue);
        }

    }

    /**
     * Replaces the list with the custom captions from AppPrefs whichever constructor was used, and
     * leaves customMode unchanged. The full rebind afterwards keeps click and delete positions in
     * line with the new order.
     */
    public void reload() {
        virtues.clear();
        String[] customVirtueCaptions = AppPrefs.getInstance().getCustomVirtueCaptions();
        for (int i = 0; i < customVirtueCaptions.length; i++) {
            virtues.add(customVirtueCaptions[i]);
        }
        this.notifyDataSetChanged();
    }

}
