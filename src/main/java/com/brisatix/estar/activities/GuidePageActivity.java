/*
 * Hosts the paged guide. On creation it starts an analytics session, puts itself and its pager in
 * static fields that the page listeners use, readies the application's image fetcher and attaches
 * the three-page adapter. The session ends on stop. Destruction clears the statics only while they
 * still point at this instance.
 */
package com.brisatix.estar.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import com.flurry.android.FlurryAgent;
import com.brisatix.estar.EstarApplication;
import com.brisatix.estar.R;
import com.brisatix.estar.image.ImageLoader;

public class GuidePageActivity extends FragmentActivity {

    GuideCollectionPagerAdapter pagerAdapter;
    /**
     * Static so the next and previous listeners can turn pages without holding the activity; it is
     * assigned in onCreate.
     */
    static ViewPager pager;
    EstarApplication application;
    static ImageLoader imageManager;
    static Context activeContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
        // Enable Flurry logs
        FlurryAgent.setLogEnabled(true);
        setContentView(R.layout.demo);
        // The close and finish listeners cast this to an Activity to end the guide.
        activeContext = this;
        if(application == null) {
            application = (EstarApplication) ((Activity) activeContext).getApplication();
        }
        application.initImageFetcher(300, getSupportFragmentManager());
        imageManager = application.getImageFetcher();
        pagerAdapter = new GuideCollectionPagerAdapter( this,  getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // the statics let go of this instance, unless a newer one holds them
        if (activeContext == this) {
            activeContext = null;
            pager = null;
        }
    }
}
