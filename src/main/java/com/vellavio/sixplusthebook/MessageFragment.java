/*
 * A plant tab of -1, the default for newInstanceWithoutPlant or a missing argument, means there is
 * no plant: the plant image is hidden and no tab is requested. The text comes from setMessage,
 * otherwise from one of two default strings chosen by whether there is a plant tab. A set message
 * survives recreation through the saved state, but the finish listener does not and must be set
 * again.
 */
package com.vellavio.sixplusthebook;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The "done" overlay shown in llMainOverlay after a seed, a todo or a session. Its OK button calls
 * the FinishListener (or just closes the overlay when there is none). Made with newInstance(tab)
 * it shows the planted seed and, when closed, asks the activity (PlantListener) to show that tab.
 */
public class MessageFragment extends Fragment {

    public interface FinishListener {
        void onFinished();
    }

    public interface PlantListener {
        void onResult(int tabId);
    }

    private static final String ARG_TAB = "plant_tab";

    private String message = null;
    private FinishListener finishListener = null;
    private PlantListener plantListener = null;
    private int plantTab = -1;

    public static MessageFragment newInstance(int tabId) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_TAB, tabId);
        fragment.setArguments(args);
        return fragment;
    }

    public static MessageFragment newInstanceWithoutPlant() {
        return new MessageFragment();
    }

    public MessageFragment() {
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setFinishListener(FinishListener listener) {
        this.finishListener = listener;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The activity becomes the PlantListener only if it implements the interface; otherwise no
        // tab is requested when the overlay closes.
        if (context instanceof PlantListener)
            plantListener = (PlantListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            plantTab = getArguments().getInt(ARG_TAB, -1);
        // A message set before onCreate wins over the saved one.
        if (savedInstanceState != null && message == null)
            message = savedInstanceState.getString("message");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_message, container, false);
        ImageView plantView = view.findViewById(R.id.iv_finish_plant);
        plantView.setVisibility(plantTab >= 0 ? View.VISIBLE : View.GONE);
        TextView messageView = view.findViewById(R.id.tv_finish_message);
        if (message != null)
            messageView.setText(message);
        else
            messageView.setText(plantTab >= 0 ? R.string.seed_planted_message : R.string.finish_done_message);
        view.findViewById(R.id.btn_finish_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // the overlay takes the touches of the screen under it
        view.setClickable(true);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("message", message);
    }

    @Override
    public void onDetach() {
        // Cleared so that a later finish does not call an activity the fragment has left.
        plantListener = null;
        super.onDetach();
    }

    private void finish() {
        // Copied first because the finish listener or popBackStack may detach the fragment, and
        // onDetach clears the field.
        PlantListener plant = plantListener;
        // A finish listener takes over closing the overlay; only without one does the fragment pop
        // the back stack itself, and only while it is added.
        if (finishListener != null) {
            finishListener.onFinished();
        } else if (isAdded()) {
            getParentFragmentManager().popBackStack();
        }
        // Runs after the close step, so the activity is asked to show the tab once the overlay is
        // dismissed.
        if (plantTab >= 0 && plant != null)
            plant.onResult(plantTab);
    }
}
