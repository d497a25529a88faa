/*
 * Shows stored about entries as swipeable pager pages with one indicator dot per page.
 * onCreateView builds a main-thread Handler, then starts a background thread that reads the
 * "abouts" preference string, parses it as a JSON array and posts it as message 107. The handler
 * turns each entry into an inflated page via loadAbouts, installs the adapter and registers this
 * fragment as the page listener. If any page exists, it creates the dots. After that, each page
 * selection moves the active dot through selectDot, which depends on the currentPage value that
 * initDots sets.
 */
package app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.helper.AppUtils;
import app.helper.SharedPrefs;

import com.vellavio.sixplusthebook.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutFragment extends Fragment implements ViewPager.OnPageChangeListener {

    private List<View> pages;
    private ViewPager pager;
    private ImageView dots[];
    private LinearLayout dotsContainer;
    private int currentPage;
    private ViewListPagerAdapter pagerAdapter;

    private Handler handler = null;

    public AboutFragment() {
        // Required empty public constructor
    }

    // Activates the dot of the given page and deactivates its neighbours
    private void selectDot(int page) {
        // Returns early for an index outside the page list or for the page already shown. This
        // also keeps every array access below in bounds.
        if(page < 0 || page > pages.size() - 1 || currentPage == page)
            return;

        // Handles a jump from the first page to a page that is not its neighbour, for example from
        // 0 to 3. The neighbour checks below would only clear dots 2 and 4, so dot 0 is switched
        // off here.
        if(page != 0 && currentPage == 0)
            dots[0].setActivated(false);

        // Page 0 has no left neighbour, so this is skipped there to avoid dots[-1].
        if(page > 0)
            dots[page-1].setActivated(false);

        // On the last page, page + 1 equals pages.size() and would index past the array.
        if(page + 1 != pages.size())
            dots[page + 1].setActivated(false);

        dots[page].setActivated(true);
        currentPage = page;
    }

    /**
     * Requires at least one page, because dots[0] is always read. The layout's own dot is reused
     * as the first one, and the other count - 1 dots are created in code.
     */
    private void initDots() {
        int count = pages.size();
        dots = new ImageView[count];

        ImageView firstDot = dotsContainer.findViewById(R.id.iv_about_dot);
        dots[0] = firstDot;
        ViewGroup.LayoutParams vlp = firstDot.getLayoutParams();

        for (int i = 1; i < count; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageResource(R.drawable.dot_about_state);
            dotsContainer.addView(dot);
            // Every added dot shares the first dot's LayoutParams object, so all dots get its size
            // and margins.
            dot.setLayoutParams(vlp);

            dots[i] = dot;
        }

        // Matches the pager, which starts on its first page. Without this, selectDot's currentPage
        // check would compare against a stale value.
        currentPage = 0;
        dots[0].setActivated(true);
    }

    private void loadAbouts(JSONArray abouts){
        pages = new ArrayList<>();

        LayoutInflater inflater = getActivity().getLayoutInflater();
        TextView pageCounter, aboutTitle, aboutContent;

        for (int i = 0, count = abouts.length(); i < count; i++) {
            // Inflated without a parent; the adapter attaches the view when the pager needs it.
            View view = inflater.inflate(R.layout.fragment_about, null, false);

            pageCounter = view.findViewById(R.id.tv_person_about_counter);
            aboutTitle = view.findViewById(R.id.tv_about_title);
            aboutContent = view.findViewById(R.id.tv_about_content);
            // Shown 1-based, so the third entry displays "3".
            pageCounter.setText(String.valueOf(i+1));

            JSONObject item;
            try{
                item = (JSONObject) abouts.get(i);
                item.length();
                aboutTitle.setText(item.getString("caption"));
                aboutContent.setText(item.getString("content"));
            }catch (JSONException e){
                e.printStackTrace();
            }

            pages.add(view);
        }

        pagerAdapter = new ViewListPagerAdapter(pages);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(this);
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment AboutFragment.
     */
    public static AboutFragment newInstance() {
        return new AboutFragment();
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
        View mainView = inflater.inflate(R.layout.fragment_person_about_pager, container, false);

        Toolbar toolbar = mainView.findViewById(R.id.toolbar);
        AppUtils.setupToolbar(getActivity(), toolbar, R.drawable.action_back, R.string.nav_about);

        pager = mainView.findViewById(R.id.fragment_person_about_pager);
        dotsContainer = mainView.findViewById(R.id.ll_person_about_dots);

        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 107: the stored about entries have been parsed
                if(msg.what == 107 && msg.obj instanceof JSONArray){
                    loadAbouts((JSONArray) msg.obj);
                    // initDots would fail on an empty array, so an empty JSON list gives a pager
                    // with no dots.
                    if (!pages.isEmpty()) initDots();
                }
            }
        };

        // Reading and parsing happen off the main thread. The handler must already exist at this
        // point, because the thread uses the field.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String jsonText = (String) SharedPrefs.getValue("abouts", "");
                if(jsonText == null || jsonText.isEmpty()){
                    return;
                }
                Message message = new Message();
                try{
                    message.obj = new JSONArray(jsonText);
                    message.what = 107;

                    // Sent only after a successful parse. An empty or invalid preference therefore
                    // sends nothing and leaves the pager empty.
                    handler.sendMessage(message);
                }catch (JSONException e){
                    e.printStackTrace();
                }
            }
        }).start();

        // menu
        setHasOptionsMenu(true);

        return mainView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Removes items already placed in the menu, so this screen shows no option items.
        menu.clear();

        // and call super
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Called for swipes and for programmatic page changes alike, which keeps the dots in step
        // with the pager.
        selectDot(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle the selection of ActionBar back button
        int id = item.getItemId();
        if(id == android.R.id.home){
            // The up arrow is handled as a back press. The superclass result is still returned, so
            // the item is not reported as consumed here.
            getActivity().onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
