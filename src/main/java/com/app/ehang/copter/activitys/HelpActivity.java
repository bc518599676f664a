/*
 * Shows a two-page help screen, a novice-area page and a customer-service page, in a ViewPager fed
 * by a fixed fragment list. The pager and the RadioGroup tabs are kept in step both ways: swiping
 * checks the matching radio button, and tapping a radio button moves the pager to its page. A back
 * button closes the screen.
 */
package com.app.ehang.copter.activitys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioGroup;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.base.BaseActivity;
import com.app.ehang.copter.activitys.fragments.CustomerServiceFragment;
import com.app.ehang.copter.activitys.fragments.NoviceAreaFragment;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;

import java.util.ArrayList;

public class HelpActivity extends BaseActivity{

    @ViewInject(R.id.vpContact) ViewPager mViewPager;
    @ViewInject(R.id.rgHelp) RadioGroup rgHelp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_help);
        // Injection has to follow setContentView so that mViewPager and rgHelp are bound before
        // initViewPager uses them.
        ViewUtils.inject(this);
        initViewPager();

    }


    private void initViewPager() {

        ArrayList<Fragment> mlist = new ArrayList<>();

        NoviceAreaFragment noviceAreaFragment = new NoviceAreaFragment();
        CustomerServiceFragment customerServiceFragment = new CustomerServiceFragment();

        // The add order fixes the page indexes: novice area is 0 and customer service is 1, the
        // same indexes used in onPageSelected and OnClickEvent.
        mlist.add(noviceAreaFragment);
        mlist.add(customerServiceFragment);

        MyFragmentPagerAdapter adapter = new MyFragmentPagerAdapter(getSupportFragmentManager(), mlist);
        mViewPager.setAdapter(adapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Any position other than 0 selects the customer-service tab, which matches the
                // pages because the adapter holds exactly two.
                if (position == 0) {
                    rgHelp.check(R.id.rbNoviceArea);
                } else {
                    rgHelp.check(R.id.rbCustomService);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        mViewPager.setCurrentItem(0);
    }

    @OnClick({R.id.ibBack, R.id.rbNoviceArea, R.id.rbCustomService})
    @Override
    public void OnClickEvent(View v) {
        super.OnClickEvent(v);
        switch (v.getId()) {
            case R.id.ibBack:
                onBackPressed();
                break;
            case R.id.rbNoviceArea:
                mViewPager.setCurrentItem(0);
                break;
            case R.id.rbCustomService:
                mViewPager.setCurrentItem(1);
                break;
        }


    }

    /**
     * Pages come straight from the list passed in, so getCount and getItem follow that list's size
     * and order.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> list;


        public MyFragmentPagerAdapter(FragmentManager fm,ArrayList<Fragment> list){
            super(fm);
            this.list = list;
        }
        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Fragment getItem(int i) {
            return list.get(i);
        }
    }

}
