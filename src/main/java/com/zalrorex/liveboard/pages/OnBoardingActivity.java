/*
 * Runs a three-page intro in a ViewPager with a matching row of page indicators. One button
 * advances a page at a time; on the last page it sets the on-boarding preference, opens
 * SignInActivity carrying the launching intent's data, and finishes. PageChangeHandler keeps the
 * indicator, the animated page fragment and the button label in step with the selected page.
 */
package com.zalrorex.liveboard.pages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zalrorex.liveboard.R;
import com.zalrorex.liveboard.adapter.OnBoardingPagerAdapter;
import com.zalrorex.liveboard.adapter.PageIndicatorAdapter;
import com.zalrorex.liveboard.pages.activities.SignInActivity;
import com.zalrorex.liveboard.persistence.GeneralPreferences;
import com.zalrorex.liveboard.util.IntentUtils;

import java.util.ArrayList;
import java.util.List;

public class OnBoardingActivity extends AppCompatActivity {
    private OnBoardingPagerAdapter mOnBoardingPagerAdapter;
    private PageIndicatorAdapter mPageIndicatorAdapter;
    private PageChangeHandler mPageChangeHandler = new PageChangeHandler();
    private OnBoardingFragment mCurrentOnBoardingFragment;
    /**
     * Last page reported by onPageSelected; written out in onSaveInstanceState.
     */
    private int mSelectedItemPosition;
    private Button mButtonGetStarted;
    private ViewPager mViewPager;

    public static Intent makeIntent(Context context) {
        return new Intent(context, OnBoardingActivity.class);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_boarding);

        // Each item holds a title, a description and an asset path to an animation JSON; list
        // order is page order.
        List<OnBoardingPagerAdapter.OnBoardingItem> items = new ArrayList<>();
        items.add(new OnBoardingPagerAdapter.OnBoardingItem
                (getString(R.string.intro_activity_first_page_title),
                getString(R.string.intro_activity_first_page_desc),
                "json-animation/on-boarding-page-1.json"));
        items.add(new OnBoardingPagerAdapter.OnBoardingItem
                (getString(R.string.intro_activity_second_page_title),
                getString(R.string.intro_activity_second_page_desc),
                "json-animation/on-boarding-page-2.json"));
        items.add(new OnBoardingPagerAdapter.OnBoardingItem
                (getString(R.string.intro_activity_third_page_title),
                getString(R.string.intro_activity_third_page_desc),
                "json-animation/on-boarding-page-3.json"));

        RecyclerView pageIndicatorRecyclerView = findViewById(R.id.pager_indicator);
        pageIndicatorRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The indicator is sized from the item count, so it shows one entry per page.
        mPageIndicatorAdapter = new PageIndicatorAdapter(this, items.size());
        pageIndicatorRecyclerView.setAdapter(mPageIndicatorAdapter);

        mViewPager = findViewById(R.id.view_pager);
        mOnBoardingPagerAdapter = new OnBoardingPagerAdapter(getSupportFragmentManager());
        mOnBoardingPagerAdapter.setItems(items);
        mViewPager.setAdapter(mOnBoardingPagerAdapter);
        mViewPager.addOnPageChangeListener(mPageChangeHandler);

        mButtonGetStarted = findViewById(R.id.button_get_started);
        mButtonGetStarted.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With 3 pages the last index is 2, so only a click on page 2 leaves the intro.
                if (mViewPager.getCurrentItem() == mOnBoardingPagerAdapter.getCount() - 1) {
                    GeneralPreferences.INSTANCE.getSHOW_ON_BOARDING_ENABLED().set(OnBoardingActivity.this, true);
                    // Copies the launching intent's data into an intent for SignInActivity; when
                    // there is no launching intent, a plain SignInActivity intent is used.
                    Intent intent = getIntent() != null
                            ? IntentUtils.copyIntentData(getIntent(), OnBoardingActivity.this, SignInActivity.class)
                            : SignInActivity.Companion.makeIntent(OnBoardingActivity.this);
                    startActivity(intent);
                    // Finishing removes the intro from the back stack, so pressing back from
                    // sign-in does not return here.
                    finish();
                } else {
                    mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
                }
            }
        });

        // ViewPager does not report its initial page as selected, so this call, posted to run
        // after layout, animates the first page and sets the button label.
        mViewPager.post(new Runnable() {
            @Override
            public void run() {
                mPageChangeHandler.onPageSelected(mViewPager.getCurrentItem());
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selectedItemPosition", mSelectedItemPosition);
    }

    private class PageChangeHandler implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageSelected(int position) {
            // The previous page's content is hidden before the new page animates, so only one page
            // animates at a time.
            mPageIndicatorAdapter.selectItem(position);

            if (mCurrentOnBoardingFragment != null) {
                mCurrentOnBoardingFragment.hideContent();
            }

            // instantiateItem yields the fragment for this position; the cast requires the adapter
            // to produce OnBoardingFragment instances.
            mCurrentOnBoardingFragment = (OnBoardingFragment) mOnBoardingPagerAdapter.instantiateItem(mViewPager, position);
            mCurrentOnBoardingFragment.animateContent();
            mSelectedItemPosition = position;

            // The last page shows the get-started label and earlier pages show next; with 3 pages,
            // positions 0 and 1 show next.
            int buttonTextResId = position == mOnBoardingPagerAdapter.getCount() - 1
                    ? R.string.intro_activity_button_get_started
                    : R.string.intro_activity_button_next;
            mButtonGetStarted.setText(buttonTextResId);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}
    }
}
