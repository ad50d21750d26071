/*
 * Feeds onboarding pages to a ViewPager, building one OnBoardingFragment per position from an
 * OnBoardingItem's title, description and animation file name. getItemPosition always returns
 * POSITION_NONE, so every notifyDataSetChanged makes the pager rebuild all pages. A list replaced
 * through setItems therefore appears once the caller notifies.
 */
package com.zalrorex.liveboard.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zalrorex.liveboard.pages.OnBoardingFragment;

import java.util.ArrayList;
import java.util.List;

public class OnBoardingPagerAdapter extends FragmentStatePagerAdapter {

    private List<OnBoardingItem> mItems = new ArrayList<>();

    public OnBoardingPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on each call. The pager calls this only when it needs a page it
        // does not already hold.
        OnBoardingItem item = mItems.get(position);
        return OnBoardingFragment.newInstance(item.getTitle(), item.getDesc(), item.getAnimationFileName());
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Treating every page as gone forces recreation instead of keeping fragments built from
        // the previous list.
        return POSITION_NONE;
    }

    public void setItems(List<OnBoardingItem> items) {
        // Only swaps the reference; the pager keeps showing the old pages until
        // notifyDataSetChanged is called.
        this.mItems = items;
    }

    /**
     * Holds the three values passed to OnBoardingFragment.newInstance.
     */
    public static class OnBoardingItem {

        private String title;
        private String desc;
        private String animationFileName;

        public OnBoardingItem(String title, String desc, String animationFileName) {
            this.title = title;
            this.desc = desc;
            this.animationFileName = animationFileName;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getAnimationFileName() {
            return animationFileName;
        }

        public void setAnimationFileName(String animationFileName) {
            this.animationFileName = animationFileName;
        }
    }
}
