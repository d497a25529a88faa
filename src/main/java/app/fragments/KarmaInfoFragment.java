/*
 * Shows two grids of karma icons built from VirtueData, plus a single warning image. onCreateView
 * computes the cell size from screen density, assigns each grid and starts one background thread
 * per grid. The seed thread collects category 0, and the flowering thread collects categories 1 to
 * 4 in that order. Each result is posted to the handler as message 1 or 2, and the handler
 * installs an ItemAdapter on the matching grid. Each item shows a remote image when it has a file
 * name, and otherwise a bundled icon chosen from its category and position.
 */
package app.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.helper.AppUtils;
import app.prefs.VirtueData;

import com.bumptech.glide.Glide;
import com.vellavio.sixplusthebook.R;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Use the {@link KarmaInfoFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class KarmaInfoFragment extends Fragment {

    /**
     * Cell size in pixels. It is set in onCreateView before either loader starts, and read when
     * the adapter creates cells.
     */
    private int itemWidth = 0;
    private int itemHeight = 0;

    private GridView seedGrid = null;
    private GridView floweringGrid = null;

    /**
     * Both grid fields must be assigned before a message arrives. onCreateView assigns each grid just before
     * starting the thread that fills it.
     */
    private Handler handler = new Handler(){
        // A no-argument Handler binds to the looper of the thread that creates the fragment, so
        // adapters are installed on that thread.
        @Override
        public void handleMessage(Message msg) {

            // what 1: seed items, what 2: flowering items
            if(msg.obj instanceof List){
                if (msg.what == 1) {
                    seedGrid.setAdapter(new ItemAdapter((List<KarmaItem>) msg.obj));
                }else if (msg.what == 2){
                    floweringGrid.setAdapter(new ItemAdapter((List<KarmaItem>) msg.obj));
                }
            }
            // The superclass call comes after the grids are updated, and messages that are not
            // lists are simply ignored.
            super.handleMessage(msg);
        }
    };

    /**
     * Each run of onCreateView starts these on a new Thread, since a Thread can be started only once.
     */
    private Runnable seedThread = new Runnable() {

        @Override
        public void run() {
            Message seedMsg = new Message();
            seedMsg.what = 1;
            seedMsg.obj = loadSeedItems();
            handler.sendMessage(seedMsg);
        }
    };
    private Runnable floweringThread = new Runnable() {

        @Override
        public void run() {
            Message flowerMsg = new Message();
            flowerMsg.what = 2;
            flowerMsg.obj = loadFloweringItems();
            handler.sendMessage(flowerMsg);
        }
    };

    private List<KarmaItem> loadSeedItems(){
        List<KarmaItem> seeds = new ArrayList<>();
        addItemsForType(seeds, 0);
        return seeds;
    }

    private List<KarmaItem> loadFloweringItems(){
        List<KarmaItem> temp = new ArrayList<>();

        // Flowering items are concatenated in type order 1 to 4. Their index restarts at 0 within
        // each category.
        int[] types = new int[]{1, 2, 3, 4};

        // load flowering items
        for(int type : types){
            addItemsForType(temp, type);
        }
        return temp;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment KarmaInfoFragment.
     */
    public static KarmaInfoFragment newInstance() {
        return new KarmaInfoFragment();
    }

    /**
     * The index counts positions in ascending key order, not key values. For example, keys 3, 7
     * and 9 give indices 0, 1 and 2. A null map adds nothing.
     */
    private void addItemsForType(List<KarmaItem> items, int category){
        int index = 0;
        TreeMap<Integer, String> descriptions = VirtueData.getInstance().getDescriptions(category);
        if(descriptions != null) {
            for (Integer key : descriptions.keySet()) {
                // The description text becomes the item's file name. This decides between the
                // remote image and the bundled icon.
                items.add(new KarmaItem(category, index++, descriptions.get(key)));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.fragment_karma_info, container, false);

        mainView.findViewById(R.id.iv_karma_info_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FragmentManager transManager = getParentFragmentManager();

                int count = transManager.getBackStackEntryCount();
                // Pops only when there is a back stack entry. Otherwise the close icon does
                // nothing.
                if(count > 0){
                    transManager.popBackStack();
                }
            }
        });

        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Converts 54 by 64 density-independent units to pixels. At density 2.0 this gives 108 by
        // 128 pixels.
        itemWidth = Math.round(54 * dm.density);
        itemHeight = Math.round(64 * dm.density);

        seedGrid = mainView.findViewById(R.id.gv_karma_seed);
        new Thread(seedThread).start();
        floweringGrid = mainView.findViewById(R.id.gv_karma_flowering);
        new Thread(floweringThread).start();

        ImageView wilt = mainView.findViewById(R.id.iv_wilt);
        // Category 5 carries the warning image. Its value with the lowest key is taken as the file
        // name appended to the content path.
        TreeMap<Integer, String> warning = VirtueData.getInstance().getDescriptions(5);
        if (warning != null) {
            String imgPath = warning.firstEntry().getValue();
            // An empty name leaves the image view as the layout defines it.
            if(!imgPath.isEmpty()){
                Glide.with(this.getContext())
                        .load("http://content.example/frontend/web/files/" + imgPath)
                        .dontAnimate()
                        .into(wilt);
            }
        }

        return mainView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    private class ItemAdapter extends BaseAdapter {

        List<KarmaItem> items = null;

        public ItemAdapter(List<KarmaItem> items){
            this.items= items;
        }

        @Override
        public int getCount() {
            // A null list is shown as an empty grid.
            return items != null ? items.size() : 0;
        }

        @Override
        public Object getItem(int i) {
            // The grid draws through getView alone, which reads the list directly, so no item
            // object or stable id is provided.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ImageView view;
            // Recycled cells keep their size and scale type. Only newly created cells need them
            // set.
            if(convertView == null){
                view = new ImageView(getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(itemWidth, itemHeight));
                view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }else{
                view = (ImageView) convertView;
            }

            KarmaItem item = items.get(i);
            String iUrl = item.getImageUrl();
            // An item without a file name falls back to the bundled icon for its category and
            // index.
            if(iUrl == null || iUrl.isEmpty()){
                view.setImageResource(item.getDrawableId());
            }else{
                Glide.with(getContext())
                        .load(iUrl)
                        .dontAnimate()
                        .into(view);
            }

            return view;
        }

    }

    private class KarmaItem{

        public int category;
        public int index;
        public String fileName = "";

        public KarmaItem(int cat, int ind, String fileName){
            category = cat;
            index = ind;
            this.fileName = fileName;
        }

        public int getDrawableId(){
            return AppUtils.getKamaIcon(category, index);
        }

        public String getImageUrl(){
            // An empty name yields an empty URL, which getView treats as "use the bundled icon".
            return fileName.isEmpty() ? "" : "http://content.example/frontend/web/files/" + fileName;
        }
    }
}
