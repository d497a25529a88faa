/*
 * Keeps two lists: dates in the given order and shownDates, the same dates reversed with "-"
 * replaced by "/", which backs the list view directly. Taps only record selectedIndex, a position
 * in shownDates; the OK and today buttons map it back to an index in dates and report it through
 * the listener. Dates and the selection are saved in the instance state, while the listener is
 * looked up again from the fragment tagged "book".
 */
package com.vellavio.sixplusthebook;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The book's date overlay: the dates that have seeds, listed in reverse of the given order. The
 * selected index is a position in that reversed list; onDateChosen answers with the index of the
 * picked date in the given list.
 */
public class DatePickerDialog2 extends Fragment {

    public interface DatePickerListener {
        void onDateChosen(View v, int index);
    }

    private final List<String> dates = new ArrayList<String>();
    private final List<String> shownDates = new ArrayList<String>();
    private int selectedIndex = 0;
    private DatePickerListener listener = null;
    private ListView listView = null;
    private ArrayAdapter<String> adapter = null;

    public static DatePickerDialog2 newInstance(List<String> dates, int selected) {
        DatePickerDialog2 fragment = new DatePickerDialog2();
        fragment.setDates(dates);
        fragment.setSelectedIndex(selected);
        return fragment;
    }

    public DatePickerDialog2() {
    }

    public void setDates(List<String> dates) {
        this.dates.clear();
        this.dates.addAll(dates);
        shownDates.clear();
        // Reversal example: given [A, B, C], the list shows [C, B, A], so shown position 0 is
        // given index 2.
        for (int i = dates.size() - 1; i >= 0; --i)
            shownDates.add(dates.get(i).replace("-", "/"));
        // The adapter wraps shownDates itself, so a notify is enough for the list to show the new
        // dates.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        // Before the view exists, or for an index out of range, the index is only stored;
        // onCreateView applies it later.
        if (listView != null && index >= 0 && index < shownDates.size()) {
            listView.setItemChecked(index, true);
            listView.setSelection(index);
        }
    }

    public void setListener(DatePickerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores only when no dates were set, as when the system recreates the fragment without
        // going through newInstance.
        if (savedInstanceState != null && dates.isEmpty()) {
            ArrayList<String> saved = savedInstanceState.getStringArrayList("dates");
            if (saved != null)
                setDates(saved);
            selectedIndex = savedInstanceState.getInt("selected", 0);
        }
        // The listener is not saved, so after recreation it is taken from the fragment tagged
        // "book" when that fragment implements DatePickerListener.
        if (listener == null && getActivity() != null) {
            Fragment book = getParentFragmentManager().findFragmentByTag("book");
            if (book instanceof DatePickerListener)
                listener = (DatePickerListener) book;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_date_picker2, container, false);
        listView = view.findViewById(R.id.lv_date_picker);
        adapter = new ArrayAdapter<String>(inflater.getContext(),
                android.R.layout.simple_list_item_single_choice, shownDates);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A tap only records the choice; nothing is reported until a button is pressed.
                selectedIndex = position;
            }
        });
        setSelectedIndex(selectedIndex);
        View.OnClickListener onButton = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null && !dates.isEmpty()) {
                    // Clamped into the range of dates: with 3 dates, selectedIndex 0 reports 2,
                    // and a stale selectedIndex of 5 becomes 2, which reports 0.
                    int picked = Math.max(0, Math.min(selectedIndex, dates.size() - 1));
                    // back from the reversed list to the index in the given dates
                    listener.onDateChosen(v, dates.size() - 1 - picked);
                }
            }
        };
        view.findViewById(R.id.btn_date_ok).setOnClickListener(onButton);
        // Both buttons share this handler, so each reports the current selection.
        view.findViewById(R.id.btn_date_today).setOnClickListener(onButton);
        // the overlay takes the touches of the screen under it
        view.setClickable(true);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("dates", new ArrayList<String>(dates));
        outState.putInt("selected", selectedIndex);
    }
}
