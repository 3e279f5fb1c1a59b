/*
 * Keeps a swipeable pager and the action-bar tabs in step. Swiping a page selects the tab with the
 * same index. Selecting a tab, by a tap or by that swipe, moves the pager and stores the index in
 * Prefs, which onCreate reads to select the saved tab at the next launch. The pager's fragments
 * are also kept in mTabs, so results that reach the activity can be passed on to them. While
 * resumed, the activity listens for push broadcasts.
 */
package im.onetoone.android.onetoone.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.facebook.FacebookException;
import com.parse.ParseInstallation;

import im.onetoone.android.R;
import im.onetoone.android.onetoone.fragments.ChatListFragment;
import im.onetoone.android.onetoone.fragments.FriendListFragment;
import im.onetoone.android.onetoone.fragments.SettingFragment;
import im.onetoone.android.onetoone.fragments.ShareAndRateFragment;
import im.onetoone.android.onetoone.services.OneToOneService;
import im.onetoone.android.push.XmppAndParsePushReceiver;
import im.onetoone.android.settings.Prefs;

/**
 * Main screen: tabs for chats, friends, settings and share, the last one chosen kept in Prefs.
 */
public class OneToOneActivity extends Activity implements ActionBar.TabListener {
    /**
     * The order here fixes the tab indices that getItem, the saved index and mTabs all use.
     */
    private static final int[] TAB_TITLES = {R.string.tab_chats, R.string.tab_friends,
            R.string.tab_settings, R.string.tab_share};

    /**
     * Filled by instantiateItem as pages are attached; an entry stays null until the pager has
     * built that page.
     */
    private final Fragment[] mTabs = new Fragment[TAB_TITLES.length];
    private final Prefs mPrefs = new Prefs();
    private XmppAndParsePushReceiver mXmppParseReceiver = new XmppAndParsePushReceiver(false);
    private ViewPager mPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_one_to_one);
        mPager = (ViewPager) findViewById(R.id.pager);
        mPager.setAdapter(new FragmentPagerAdapter(getFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0: return new ChatListFragment();
                    case 1: return FriendListFragment.getInstance(true);
                    case 2: return new SettingFragment();
                    // The default case serves index 3, the fourth title.
                    default: return new ShareAndRateFragment();
                }
            }

            @Override
            public Object instantiateItem(android.view.ViewGroup container, int position) {
                // FragmentPagerAdapter returns an already attached fragment here, including after
                // the activity is recreated, while getItem runs only for new fragments. This is
                // therefore the one place where every live tab fragment can be captured.
                mTabs[position] = (Fragment) super.instantiateItem(container, position);
                return mTabs[position];
            }

            @Override
            public int getCount() {
                return TAB_TITLES.length;
            }
        });
        mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Selecting the tab runs onTabSelected, which also saves this index.
                getActionBar().setSelectedNavigationItem(position);
            }
        });

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        int lastTab = mPrefs.getLastTabIndex();
        for (int i = 0; i < TAB_TITLES.length; i++) {
            // Passing true for the saved index selects that tab, and onTabSelected then moves the
            // pager there as well.
            actionBar.addTab(actionBar.newTab().setText(TAB_TITLES[i]).setTabListener(this), i == lastTab);
        }

        // Runs on every onCreate until Prefs reports the installation saved; the service receives
        // the Parse installation id.
        if (!mPrefs.isParseInstallationSaved()) {
            OneToOneService.saveParseInstallation(
                    ParseInstallation.getCurrentInstallation().getInstallationId(), this);
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        mPager.setCurrentItem(tab.getPosition());
        mPrefs.setLastTabIndex(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    /**
     * Shares the invitation through the Facebook app; without it a FacebookException is thrown.
     */
    public void showFacebookDialog() {
        Intent intent = new Intent(Intent.ACTION_SEND).setPackage("com.facebook.katana")
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, getString(R.string.join_1to1_and_chat_with_me));
        // setPackage limits the intent to that one app, so a null resolution means the app is not
        // installed.
        if (intent.resolveActivity(getPackageManager()) == null) {
            // FacebookException is unchecked, so callers must catch it themselves to show the
            // message.
            throw new FacebookException(getString(R.string.error_facebook_is_not_installed));
        }
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // results of the service's pending intents, made with this activity, go to the tabs
        for (Fragment tab : mTabs) {
            if (tab != null) tab.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceiver(mXmppParseReceiver, XmppAndParsePushReceiver.getFilter());
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mXmppParseReceiver);
    }
}
