/*
 * Runs a six-page intro pager with a row of indicator dots and a start button that appears only on
 * the last page. When the "status" preference in "first" is stored as false, it starts
 * LoginActivity and finishes. If no token is stored, the start button opens LoginActivity;
 * otherwise it goes back. On create it also shows a non-cancelable privacy dialog whose link opens
 * PrivacyPolicyFragment inside FragmentActivity.
 */
package com.vellavio.sixplusthebook;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import app.fragments.PrivacyPolicyFragment;
import app.fragments.ViewListPagerAdapter;
import app.helper.AppUtils;
import app.prefs.AppPrefs;
import text.LinkClickHandler;

public class GuideActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {

    /**
     * Read from the "status" key, which defaults to true, so the guide shows unless false has been
     * stored.
     */
    Boolean introShown;

    private ViewListPagerAdapter guideAdapter;
    private ViewPager pager;
    private Button startButton;
    private int currentPage;
    /**
     * Index i of this array and the three below all describe page i, so each must hold six entries
     * in the same order.
     */
    private int[] backgroundIds = new int[]{R.drawable.intro1bg, R.drawable.intro2bg, R.drawable.intro3bg,
                                    R.drawable.intro4bg, R.drawable.intro5bg, R.drawable.intro6bg};
    private int[] numberIds = new int[]{R.drawable.b1, R.drawable.b2, R.drawable.b3,
                                    R.drawable.b4, R.drawable.b5, R.drawable.b6};
    private int[] titleIds = new int[]{R.string.intro_1_title, R.string.intro_2_title,R.string.intro_3_title,
                                    R.string.intro_4_title,R.string.intro_5_title,R.string.intro_6_title};
    private int[] contentIds = new int[]{R.string.intro_1_content, R.string.intro_2_content,R.string.intro_3_content,
                                    R.string.intro_4_content,R.string.intro_5_content,R.string.intro_6_content};
    private List<View> pages;

    private ImageView[] dots;

    private LinearLayout dotsLayout;

    /**
     * True when no token is stored. It decides both the button label and where the button leads.
     */
    private boolean firstRun;

    /**
     * Builds one dot per page, so pages must already exist. The dot in the layout becomes dot 0,
     * and the rest share its LayoutParams; with six pages, five dots are created.
     */
    private void setupDots() {

        final int count = pages.size();

        dots = new ImageView[count];

        ImageView templateDot;

        this.dotsLayout = this.findViewById(R.id.ll_guide_dots);
        templateDot = dotsLayout.findViewById(R.id.iv_guide_dot);

        this.dots[0] = templateDot;

        ViewGroup.LayoutParams layoutParams = templateDot.getLayoutParams();

        for(int i=1;i<count;i++){

            ImageView dot = new ImageView(this.getBaseContext());

            dot.setImageResource(R.drawable.dot_about_state);
            dotsLayout.addView(dot);

            dot.setLayoutParams(layoutParams);

            this.dots[i] = dot;
        }

        currentPage = 0;
        dots[0].setActivated(true);
    }

    private void setupPages() {

        introShown = getSharedPreferences("first" , MODE_PRIVATE).getBoolean("status", true);

        this.firstRun = AppPrefs.getInstance().getToken().isEmpty();

        if (!introShown) {

            startActivity(new Intent(this, LoginActivity.class));
            this.finish();

        }

        LayoutInflater inflater = LayoutInflater.from(this);

        startButton = this.findViewById(R.id.btn_start_main);

        // Clears the button's text transformation so the label shows exactly as written in the
        // string resource.
        startButton.setTransformationMethod(null);

        if (!this.firstRun) {
            startButton.setText(R.string.text_continue);
        }

        startButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // On first run the button leads to login; otherwise it goes back. The activity
                // finishes in both cases.
                if (firstRun) {
                    startActivity(new Intent(GuideActivity.this, LoginActivity.class));
                }
                else {
                    GuideActivity.this.onBackPressed();
                }

                GuideActivity.this.finish();
            }
        });

        pages = new ArrayList<>();

        // The bound 6 matches the length of the four resource arrays.
        for (int i=0;i<6;i++) {

            View page = inflater.inflate(R.layout.item_guide, null);

            ImageView background = page.findViewById(R.id.iv_guide_bg);
            ImageView number = page.findViewById(R.id.iv_guide_number);
            TextView title = page.findViewById(R.id.tv_guide_title);
            TextView content = page.findViewById(R.id.tv_guide_content);

            Glide.with(this.getBaseContext())
                    .load(backgroundIds[i])
                    .centerCrop()
                    .dontAnimate()
                    .into(background);

            number.setImageResource(numberIds[i]);
            title.setText(titleIds[i]);
            content.setText(contentIds[i]);

            pages.add(page);
        }

        guideAdapter = new ViewListPagerAdapter(pages);
        pager = this.findViewById(R.id.viewpager);
        pager.setAdapter(guideAdapter);
        pager.addOnPageChangeListener(this);
    }

    /**
     * Ignores positions out of range or equal to the current page. It turns off dot 0 when leaving
     * page 0 and the dots on either side of the new position, then lights the new one. Example:
     * moving from page 4 to page 5 turns off dots[4], skips the neighbour on the right because 5+1
     * equals the size 6, and lights dots[5].
     */
    private void updateDots(int position) {

        if(position < 0 || position > this.pages.size() - 1)
            return;

        if(currentPage == position){
            return;
        }

        if (position != 0 && currentPage == 0) {
            dots[0].setActivated(false);
        }

        if (position > 0) {
            dots[position-1].setActivated(false);
        }

        if (position+1 != this.pages.size())
            dots[position+1].setActivated(false);

        dots[position].setActivated(true);

        currentPage = position;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_guide);

        AppUtils.setTranslucentStatus(this);

        // setupPages must run first, because setupDots sizes the dot array from pages.
        this.setupPages();
        this.setupDots();

        // The dialog text is built by hand so a LinkClickHandler can catch link taps. Only a
        // single fixed address opens the privacy screen, and any other link does nothing here.
        TextView content = new TextView(this);
        content.setLinksClickable(true);
        content.setMovementMethod(new LinkClickHandler() {
            @Override
            public void onLinkClick(String uri) {
                if ("https://privacy.com/".equals(uri)) {

                    Intent intent = new Intent(GuideActivity.this, FragmentActivity.class);
                    intent.putExtra("className", PrivacyPolicyFragment.class.getName());
                    startActivity(intent);
                }
            }
        });
        content.setText(Html.fromHtml(getString(R.string.login_privacy_demo)));

        // The dialog cannot be cancelled, so the user must tap the positive button. That button
        // has no listener of its own and only dismisses the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setView(content)
                .setPositiveButton(R.string.login_privacy_demo_button, null)
                .create();
        dialog.show();

        // Sets a 50-pixel margin on every side of the text view inside the dialog.
        FrameLayout.LayoutParams parameters = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        parameters.setMargins(50, 50, 50, 50);
        content.setLayoutParams(parameters);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageSelected(int position) {

        if (currentPage == position)
            return;

        this.updateDots(position);

        // Page 5 is the last of six, and the start button is visible only there.
        if(position == 5)
            this.startButton.setVisibility(View.VISIBLE);
        else
            this.startButton.setVisibility(View.GONE);
    }
}
