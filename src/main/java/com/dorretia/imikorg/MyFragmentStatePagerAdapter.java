/*
 * Feeds the main screen's pager four fixed pages, Latest, Ranking, Contribution and My Page, each
 * being the shared instance returned by that fragment's getInstance(). As a FragmentPagerAdapter
 * it leaves created fragments in the FragmentManager, so instantiateItem and
 * findFragmentByPosition return the fragment already added for a position. getCurrentFragment
 * skips the pager and returns the same shared instances directly. The static fields record the
 * last instance handed out and are shared by all adapter objects.
 */
package com.dorretia.imikorg;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

public class MyFragmentStatePagerAdapter extends FragmentPagerAdapter {

    static LatestFragment mLatestFragment;
    static RankingFragment mRankingFragment;
    static ContributionFragment mContributionFragment;
    static MyPageFragment mMyPageFragment;

    public MyFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Called by the pager only when no fragment exists yet for a position; any index outside 0 to
     * 3 maps to Latest.
     */
    @Override
    public Fragment getItem(int i) {
        switch (i) {
            case 0:
                mLatestFragment = LatestFragment.getInstance();
                return mLatestFragment;
            case 1:
                mRankingFragment = RankingFragment.getInstance();
                return mRankingFragment;
            case 2:
                mContributionFragment = ContributionFragment.getInstance();
                return mContributionFragment;
            case 3:
                mMyPageFragment = MyPageFragment.getInstance();
                return mMyPageFragment;
            default:
                mLatestFragment = LatestFragment.getInstance();
                return mLatestFragment;
        }
    }

    @Override
    public int getCount() {
        // Fixed at four, matching switch cases 0 to 3 here and footer tags "1" to "4" in
        // MainActivity.
        return 4;
    }

    @Override
    public CharSequence getPageTitle(int i) {
        return "Page " + i;
    }

    public Fragment findFragmentByPosition(ViewPager viewPager, int position) {
        return (Fragment) instantiateItem(viewPager, position);
    }

    /**
     * Unlike findFragmentByPosition, this does not consult the FragmentManager; MainActivity uses
     * it for page 0 in onCreate.
     */
    public Fragment getCurrentFragment(int position) {
        switch (position) {
            case 0:
                mLatestFragment = LatestFragment.getInstance();
                return mLatestFragment;
            case 1:
                mRankingFragment = RankingFragment.getInstance();
                return mRankingFragment;
            case 2:
                mContributionFragment = ContributionFragment.getInstance();
                return mContributionFragment;
            case 3:
                mMyPageFragment = MyPageFragment.getInstance();
                return mMyPageFragment;
            default:
                mLatestFragment = LatestFragment.getInstance();
                return mLatestFragment;
        }
    }
}
