/*
 * Shows a two-page app store with Recommended at position 0 and Top Free at position 1. The
 * pager's scroll callback tracks the current page, logs an analytics event on each change and
 * invalidates the options menu. onCreateOptionsMenu then inflates that page's menu and wires the
 * search view. Submitting a search hides the keyboard and opens SearchActivity with the query.
 * sort toggles the Top Free order and remembers a key that the overflow refresh action reuses.
 */
package com.brisatix.estar.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.brisatix.estar.EstarApplication;
import com.brisatix.estar.R;
import com.brisatix.estar.fragments.RecommendFragment;
import com.brisatix.estar.fragments.TopFreeFragment;
import com.brisatix.estar.utility.Logger;

public class MarketActivity extends AppCompatActivity{

    /**
     * Static, so onCreate resets it to 0 before the pager is built.
     */
    public static int tabIndex = 0;
    ViewPager pager;
    private String tag = "MarketActivity";
    private Toolbar toolbar;
    /**
     * The two tab fragments, kept by setupViewPager for refresh and sort.
     */
    TopFreeFragment topFreeTab;
    RecommendFragment recommendTab;
    public static ProgressDialog progressDialog;
    private static Context context;
    public static EstarApplication app;
    PopupMenu popupMenu;
    SharedPreferences preferences;
    Menu menu;
    Bundle savedState;
    SearchView searchView;
    Toast toast;
    /**
     * Null until the first sort, then "5" when sorting descending and "1" otherwise; the refresh
     * action passes it to topFreeTab.reloadWithFlag.
     */
    String sortKey = null;
    /**
     * Flipped by each sort call; it also decides the sort icon whenever the menu is rebuilt.
     */
    boolean sortDescending = false;

    public static int refreshCount=0;
    public static Context getContext(){
        return context;
    }

    private TabLayout tabLayout;

    boolean flagN = false;

    /**
     * The recommend fragment is added first, so it is position 0 and Top Free is 1.
     */
    private void setupViewPager(ViewPager viewPager) {
        MarketTabsPagerAdapter adapter = new MarketTabsPagerAdapter(this, getSupportFragmentManager(), context,app);
        recommendTab = new RecommendFragment();
        topFreeTab = new TopFreeFragment();
        adapter.addPage(recommendTab, "Recommended");
        adapter.addPage(topFreeTab, "Top Free");
        viewPager.setAdapter(adapter);
        // tabIndex is updated in onPageScrolled, not onPageSelected, so it follows the left page
        // during a swipe; the analytics event is logged when it changes.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrolled(int position, float arg1, int arg2) {
                // For example, while settled on page 1, starting a drag back toward page 0 reports
                // position 0, so tabIndex becomes 0, "recommend_tab" is logged and the menu is
                // rebuilt.
                int previousTab = tabIndex;
                if (position == 0) {
                    tabIndex = 0;
                    if (previousTab != tabIndex) FlurryAgent.logEvent("recommend_tab");
                }
                else{
                    tabIndex = 1;
                    if (previousTab != tabIndex) FlurryAgent.logEvent("topfree_tab");
                }
                // The menu belongs to the tab, so it is rebuilt when the tab changes.
                if (previousTab != tabIndex) {
                    supportInvalidateOptionsMenu();
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }




    private void setupToolbar()
    {
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white_opaque));
        if(toolbar!=null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setTitle("Energy App Store");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * Runs from onCreateOptionsMenu after searchView is taken from the menu, so the listeners are
     * attached again on every menu rebuild. onQueryTextChange returns false and leaves typing to
     * the default handling, while submit returns true to consume the query.
     */
    private void setupSearch()
    {
        searchView.setIconifiedByDefault(true);
        searchView.setQueryHint(getString(R.string.search_query_hint));
        searchView.setOnQueryTextListener(new android.support.v7.widget.SearchView.OnQueryTextListener()
        {
            @Override
            public boolean onQueryTextChange(String query)
            {
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query)
            {
                // The soft keyboard is hidden before SearchActivity starts.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(),0);
                Intent i = new Intent (getApplicationContext(), SearchActivity.class);
                i.putExtra("search",query);
                startActivity(i);
                return true;
            }
        });
        searchView.setOnCloseListener(new android.support.v7.widget.SearchView.OnCloseListener()
        {
            @Override
            public boolean onClose()
            {
                return false;
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        savedState = savedInstanceState;
        super.onCreate(savedInstanceState);
        Logger.log(tag, "onCreate");

        app = (EstarApplication) getApplication();

        app.initImageFetcher(300,getSupportFragmentManager());
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        context = this;

        setContentView(R.layout.activity_market);
        setupToolbar();


        pager = (ViewPager) findViewById(R.id.pager);
        tabIndex = 0;
        setupViewPager(pager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;


        if (tabIndex == 1) {
            getMenuInflater().inflate(R.menu.menu_bar, menu);
            if(tabIndex==1) {
                // The icon reflects sortDescending, e when descending and p otherwise, so a
                // rebuilt menu keeps showing the current order.
                if(sortDescending)
                    menu.findItem(R.id.menu_sort).setIcon(R.drawable.e);
                else
                    menu.findItem(R.id.menu_sort).setIcon(R.drawable.p);
            }



        } else if (tabIndex == 0){
            getMenuInflater().inflate(R.menu.recommend_menu_bar, menu);
        }
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        setupSearch();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        Logger.log(tag, "onDestroy");
        super.onDestroy();

        // progressDialog is static, so a dialog still showing when this activity goes away is
        // dismissed here.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware menu key opens the overflow item and consumes the event; the search key
        // triggers the search item and then falls through.
        if (keyCode == KeyEvent.KEYCODE_MENU && menu != null) {
            menu.performIdentifierAction(R.id.menu_overflow, 0);
            return true;
        } else {
            if (keyCode == KeyEvent.KEYCODE_SEARCH && menu != null) {
                menu.performIdentifierAction(R.id.menu_search, 0);
            }
        }

        return super.onKeyDown(keyCode, event);
    }



    @Override
    public void onResume() {
        super.onResume();
        Logger.log(tag, "onResume");

    }
    /**
     * Handles the overflow popup's items and returns false for any id it does not handle.
     */
    PopupMenu.OnMenuItemClickListener menuClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            boolean isItemSelected = true;
            Intent i ;
            switch (item.getItemId()) {
                case R.id.action_setting:
                    i = new Intent(getApplicationContext(), SettingActivity.class);
                    startActivity(i);
                    break;
                case R.id.action_help:
                    i = new Intent(getApplicationContext(), HelpActivity.class);
                    startActivity(i);
                    break;
                case R.id.action_about:
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/about.php"));
                    startActivity(i);
                    break;
                case R.id.action_refresh:

                    // On Top Free, refresh reloads with the saved sortKey and flag true and resets
                    // the icon to p without changing sortDescending; on Recommended it loads
                    // category null.
                    if (tabIndex == 1) {
                        if(topFreeTab!=null) {
                            topFreeTab.reloadWithFlag(sortKey,true);
                            if(menu!=null)
                                menu.findItem(R.id.menu_sort).setIcon(R.drawable.p);

                        }
                    }
                    else if(tabIndex==0)
                    {
                        if(recommendTab!=null){
                            recommendTab.loadCategory(null);
                        }
                    }
                    break;
                default:
                    isItemSelected = false;
            }
            return isItemSelected;
        }
    };

    /**
     * Builds a new popup on each call, anchored to the overflow item's view; both tabs inflate the
     * same overflow resource.
     */
    public void openPopup(MenuItem item)
    {
        popupMenu = new PopupMenu(this,findViewById(R.id.menu_overflow));
        popupMenu.setOnMenuItemClickListener(menuClickListener);
        if(tabIndex==0) {
            popupMenu.inflate(R.menu.overflow);
        }
        else
            popupMenu.inflate(R.menu.overflow);
        popupMenu.show();
    }
    /**
     * Acts only on page 1. The first call flips false to true, sorts descending, sets icon e and
     * key "5" and shows the energy toast; the next call returns to icon p and key "1". The flag
     * flips even if topFreeTab is null.
     */
    public void sort(MenuItem item) {

        if(tabIndex==1){
            sortDescending= !sortDescending;
            if (topFreeTab != null) {
                topFreeTab.sort(sortDescending);
                if(sortDescending){

                    if(menu!=null)
                        menu.findItem(R.id.menu_sort).setIcon(R.drawable.e);
                    sortKey = "5";
                    // The previous toast is cancelled, so rapid taps show only the latest sort
                    // message.
                    if(toast!=null)
                        toast.cancel();
                    toast = Toast.makeText(this, getString(R.string.sort_by_energy) , Toast.LENGTH_SHORT);
                    toast.show();

                }
                else  {
                    if(menu!=null)
                        menu.findItem(R.id.menu_sort).setIcon(R.drawable.p);
                    sortKey = "1";

                    if(toast!=null)
                        toast.cancel();
                    toast = Toast.makeText(this, getString(R.string.sort_by_pop) , Toast.LENGTH_SHORT);
                    toast.show();

                }
            }
        }
    }

}
