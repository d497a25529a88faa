package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.vellavio.sixplusthebook.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link RandomSeedFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class RandomSeedFragment extends Fragment {

    private String content = "";
    private String photoUrl = "";

    private TextView contentView = null;
    private ImageView photoView = null;

    public RandomSeedFragment() {
        // Required empty public constructor
    }

    /**
     * Content and photo URL are kept in fields, not in arguments. An instance created through the
     * empty constructor starts with empty strings.
     */
    public static RandomSeedFragment newInstance(String content, String photoUrl) {
        RandomSeedFragment fragment = new RandomSeedFragment();
        fragment.setContent(content, photoUrl);

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_random_seed, container, false);

        ImageView iv = rootView.findViewById(R.id.iv_close_x);
        contentView = rootView.findViewById(R.id.iv_random_content);
        photoView = rootView.findViewById(R.id.iv_random_photo);
        // Refreshing right after the view lookup shows the values set by newInstance.
        refreshViews();

        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getParentFragmentManager().popBackStack();
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * This only stores the values. Once the views exist, refreshViews must follow for the change
     * to appear.
     */
    public void setContent(String content, String photoUrl){
        this.content = content;
        this.photoUrl = photoUrl;
    }

    /**
     * Requires the views from onCreateView. An empty photo URL hides the photo view, and otherwise it stays
     * as the layout defines it, since no image is loaded here.
     */
    public void refreshViews(){
        contentView.setText(content);

        if(photoUrl.isEmpty()){
            photoView.setVisibility(View.GONE);
        }
    }
}
