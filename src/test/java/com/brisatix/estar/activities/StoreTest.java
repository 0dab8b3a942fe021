/*
 * Robolectric tests of the store screens on a 1000dp-tall screen, each run against
 * TestSupport.server() with seeded runs. Each test builds an activity with setup(), uses
 * TestSupport.waitFor to let the lists fill, then compares text flattened by rows() or
 * TestSupport.text(), in which each shown text is followed by "|". Sorting is driven by calling
 * the activity's sort method with a RoboMenuItem, and navigation by reading the intents recorded
 * by the activity's shadow and building the next activity from them.
 */
package com.brisatix.estar.activities;

import static com.brisatix.estar.TestSupport.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.brisatix.estar.R;
import com.brisatix.estar.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class StoreTest {

    @Before
    public void phone() throws Exception {
        TestSupport.server();
        TestSupport.storedRuns();
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putInt("guidepage-version", 1).commit();
        // tabIndex is static and the Top Free tests move it to 1, so it is put back to 0 before
        // each test rather than left to whichever test ran last.
        MarketActivity.tabIndex = 0;
    }

    private String rows(ExpandableListView list) {
        // Joins only the group rows, each built fresh with no convert view and collapsed, skipping
        // children; e.g. one group may give "Photo Share|Social Co|3,000,000|Free|".
        StringBuilder rows = new StringBuilder();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            rows.append(TestSupport.text(adapter.getGroupView(i, false, null, list)));
        }
        return rows.toString();
    }

    @Test
    public void theStoresHomeScanFillsItsGridAndGauge() {
        EstarMainActivity home = Robolectric.buildActivity(EstarMainActivity.class).setup().get();
        // Waits for all three results at once, since grid and gauge fill after setup returns;
        // position 2 of the four items is a header, not an app.
        TestSupport.waitFor(() -> home.appAdapter != null && home.appAdapter.getItemCount() == 4 && home.batteryGauge.getValue() == 80);
        assertEquals(4, home.appAdapter.getItemCount());
        assertTrue(home.appAdapter.isHeaderPosition(2));
        assertEquals(80, home.batteryGauge.getValue());
        // 31 minutes in the foreground since the last charge
        TestSupport.waitFor(() -> home.foregroundTimeView.getText().toString().equals("31 : 00"));
        assertEquals("31 : 00", home.foregroundTimeView.getText().toString());
    }

    @Test
    public void aRelatedListKeepsItsAppInTheHeaderInEitherOrder() {
        RelatedDetailActivity related = Robolectric.buildActivity(RelatedDetailActivity.class,
                new Intent(context(), RelatedDetailActivity.class).putExtra("category", "com.example.chat")
                        .putExtra("app-name", "Chat Now")).setup().get();
        ExpandableListView list = (ExpandableListView) related.findViewById(R.id.appEntryList);
        TestSupport.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        // Each assert passes the flattened rows as its message, so a failure shows the list as it
        // was.
        assertTrue(rows(list), rows(list).startsWith("Friend Finder|"));
        // Sorting twice tries both orders; in each, no group row shows the app the list was opened
        // for, and the count stays at two.
        related.sort(new RoboMenuItem(R.id.menu_sort));
        assertFalse(rows(list), rows(list).contains("Chat Now"));
        related.sort(new RoboMenuItem(R.id.menu_sort));
        assertFalse(rows(list), rows(list).contains("Chat Now"));
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void recommendedShowsCategoriesOfThreeAndShowMoreOpensTheCategory() {
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
        ListView covers = (ListView) market.recommendTab.getView().findViewById(R.id.recommendEntryList);
        TestSupport.waitFor(() -> covers.getAdapter().getCount() == 3);
        String first = TestSupport.text(covers.getAdapter().getView(0, null, covers));
        assertTrue(first, first.startsWith("Games|MORE|Puzzle Quest|"));
        assertTrue(TestSupport.text(covers.getAdapter().getView(2, null, covers)).startsWith("Tools|"));

        // A fresh cover view is clicked; its show-more handler starts the next screen, captured
        // from the shadow with the category GAME.
        covers.getAdapter().getView(0, null, covers).findViewById(R.id.showmoreLayout).performClick();
        Intent more = shadowOf(market).getNextStartedActivity();
        assertEquals("GAME", more.getStringExtra("category"));
        RecommendDetailActivity games = Robolectric.buildActivity(RecommendDetailActivity.class, more).setup().get();
        ExpandableListView list = (ExpandableListView) games.findViewById(R.id.appEntryList);
        // Five groups: the category's apps followed by a Show more row, which is group 4.
        TestSupport.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 5);
        assertTrue(rows(list), rows(list).startsWith("Chess Master|Board Makers|50,000|$1.99|Puzzle Quest|"));
        assertTrue(rows(list), rows(list).endsWith("Show more|"));

        View showMore = list.getExpandableListAdapter().getGroupView(4, false, null, list);
        // The row view is clicked on its own, not through the list, so this relies on the
        // adapter's handler on the view; the list then settles at four groups ending with Card
        // Table.
        showMore.performClick();
        TestSupport.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 4);
        assertTrue(rows(list), rows(list).endsWith("Card Table|Board Makers|100,000|Free|"));
    }

    @Test
    public void topFreeListsACategoryPagesInstallsAndFindsSimilarApps() {
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
        ((ViewPager) market.findViewById(R.id.pager)).setCurrentItem(1, false);
        TestSupport.idle();
        // The page change alone updates the static tabIndex, once idle() has run.
        assertEquals(1, MarketActivity.tabIndex);
        ExpandableListView list = (ExpandableListView) market.topFreeTab.getView().findViewById(R.id.appEntryList);
        TestSupport.waitFor(() -> rows(list).contains("Show more"));
        // Top Free rows carry an empty price text, which shows as "||".
        assertTrue(rows(list), rows(list).startsWith("Chat Now|Social Co|5,000,000||Photo Share|"));

        ((Spinner) market.topFreeTab.getView().findViewById(R.id.categorySpinner)).setSelection(7);
        // Position 7 of the spinner switches the list to another category; the full flattened text
        // is compared, Show more row included.
        TestSupport.waitFor(() -> rows(list).startsWith("Puzzle Quest"));
        assertEquals("Puzzle Quest|Example Games|1,000,000||Street Racer|Example Games|500,000||Card Table|Board Makers|100,000||Show more|", rows(list));

        list.getExpandableListAdapter().getGroupView(3, false, null, list).performClick();
        // Pressing Show more (group 3) removes that row; Card Table stays last.
        TestSupport.waitFor(() -> !rows(list).contains("Show more"));
        assertTrue(rows(list), rows(list).endsWith("Card Table|Board Makers|100,000||"));

        // Child 0 of group 0 (Puzzle Quest) holds the install and similar buttons.
        View buttons = list.getExpandableListAdapter().getChildView(0, 0, true, null, list);
        buttons.findViewById(R.id.installButton).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=com.example.puzzle", shadowOf(market).getNextStartedActivity().getDataString());
        buttons.findViewById(R.id.similarButton).performClick();
        // Similar apps open RelatedDetailActivity with the package under the "category" extra, the
        // same extra the related-list test passes.
        Intent similar = shadowOf(market).getNextStartedActivity();
        assertEquals(RelatedDetailActivity.class.getName(), similar.getComponent().getClassName());
        assertEquals("com.example.puzzle", similar.getStringExtra("category"));
    }

    @Test
    public void topFreeSortsByEnergyAndByPopularity() {
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
        ((ViewPager) market.findViewById(R.id.pager)).setCurrentItem(1, false);
        TestSupport.idle();
        ExpandableListView list = (ExpandableListView) market.topFreeTab.getView().findViewById(R.id.appEntryList);
        TestSupport.waitFor(() -> rows(list).contains("Show more"));

        // the menu of the Top Free tab has the sort item
        assertTrue(market.menu.findItem(R.id.menu_sort) != null);
        // Each call toggles the order: the first puts Torch Light first, the second brings back
        // the order seen on load, led by Chat Now.
        market.sort(new RoboMenuItem(R.id.menu_sort));
        assertTrue(rows(list), rows(list).startsWith("Torch Light|Handy Tools|2,000,000||Quick Notes|"));
        market.sort(new RoboMenuItem(R.id.menu_sort));
        assertTrue(rows(list), rows(list).startsWith("Chat Now|Social Co|5,000,000||Photo Share|"));
    }

    @Test
    public void searchListsMatchesAndSaysWhenThereAreNone() {
        SearchActivity found = Robolectric.buildActivity(SearchActivity.class,
                new Intent(context(), SearchActivity.class).putExtra("search", "photo")).setup().get();
        ExpandableListView list = (ExpandableListView) found.findViewById(R.id.appEntryList);
        TestSupport.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 1);
        assertEquals("Photo Share|Social Co|3,000,000|Free|", rows(list));
        found.sort(new RoboMenuItem(R.id.menu_sort));
        // With a single match, sorting leaves the text unchanged.
        assertEquals("Photo Share|Social Co|3,000,000|Free|", rows(list));

        SearchActivity none = Robolectric.buildActivity(SearchActivity.class,
                new Intent(context(), SearchActivity.class).putExtra("search", "zzz")).setup().get();
        // Waits on visibility, since an empty result shows noAppLayout rather than rows; after
        // sorting, the list itself holds one "No app found" group.
        TestSupport.waitFor(() -> none.findViewById(R.id.noAppLayout).getVisibility() == View.VISIBLE);
        assertEquals("No app matches your search.|", TestSupport.text(none.findViewById(R.id.noAppLayout)));
        none.sort(new RoboMenuItem(R.id.menu_sort));
        ExpandableListView empty = (ExpandableListView) none.findViewById(R.id.appEntryList);
        assertEquals("No app found|", rows(empty));
    }
}
