/*
 * Base screen that lists apps for a search, a category of recommended apps or apps related to one
 * app, with the behaviour picked by the integer mode. onCreate reads the intent, and loadApps then
 * shows a progress dialog and asks the application object for app data, passing the shared
 * handler. setupAdapter binds the entries list to an expandable list whose adapter calls back into
 * getEntryView and getChildView. Replies arrive as messages on the handler, which fills entries
 * through populateList, pages further results in, opens links or shows error dialogs. The sort
 * menu rebuilds the same entries list by energy or by relevance.
 */
package com.brisatix.estar.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.brisatix.estar.EstarApplication;
import com.brisatix.estar.R;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.utility.BatteryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses set the mode field; a mode value of 1 is search, 4 is a recommended category, 5 is
 * related apps, and 2 renders entries as local usage rows.
 */
public abstract class AppListActivity extends AppCompatActivity {

	ExpandableListView appList;
	SearchView searchView;
	AppListAdapter adapter;
	ProgressDialog progressDialog;
	SharedPreferences preferences;
    PopupMenu overflowMenu;
	EstarApplication app;
	Toast toast;
	Menu menu;
	private Toolbar toolbar;

	/**
	 * Holds AppInfo rows; the adapter keeps a reference to this exact list, so loadApps'
	 * replacement of it only takes effect once setupAdapter builds a new adapter.
	 */
	ArrayList entries;
	int mode = 1;
	/**
	 * Index into the app model used by handler message 3 when arg1 is -1; a value of -1 means
	 * nothing is selected, and the range check in the handler keeps the value inside the model's
	 * size.
	 */
	int selectedPosition = -1;
	String searchQuery = "";
	String category = "ALL";
	/**
	 * True while a request for the next page is pending, which makes a server error repopulate the
	 * list instead of showing an error dialog.
	 */
	boolean loadingMore = false;
	boolean sortByEnergy = false;
	/**
	 * Marker rows told apart from real apps only by their URL, "nosearch" or "showmore", which
	 * getEntryView checks to pick a special layout.
	 */
	AppInfo noSearchEntry = new AppInfo("", "", "", "", "nosearch", -1.0, "", -1.0);
	AppInfo showMoreEntry = new AppInfo("", "", "", "", "showmore", -1.0, "", -1.0);
    /**
     * Tag passed to the BatteryUtils bind methods; onCreate sets it per mode.
     */
    String source = "unknown";
    String appName = "";

	/**
	 * The content view must be set here before setupToolbar and setupAdapter look up their views,
	 * which is why reload calls this first.
	 */
	private void loadApps(String searchQuery, String category) {
		if (mode == 5) {
			setContentView(R.layout.header_app_list);
		} else {
			setContentView(R.layout.app_list);
		}
		app = (EstarApplication) getApplication();
		app.initImageFetcher(300, getSupportFragmentManager());

		// A fresh list is created on every load, so the caller must rebuild the adapter
		// afterwards.
		entries = new ArrayList();
		progressDialog = ProgressDialog.show(this, null, getResources().getString(R.string.loading_text),
				true);
		progressDialog.setCancelable(true);

		// Category mode fetches only the first page of 20 results; the show-more row later
		// requests the next 20. Other modes ask for the whole range up to Integer.MAX_VALUE.
		if (mode == 4) {
			app.requestAppInfo(handler, mode, 20, false, searchQuery, category, 0, 20);
		} else {
			app.requestAppInfo(handler, mode, 20, false, searchQuery, category, 0, Integer.MAX_VALUE);
		}

		setupToolbar();

		if (mode == 1) {
			getSupportActionBar().setTitle(searchQuery);
		} else if (mode == 4) {
			// Maps the category key from the intent to a title string; any key that is not listed
			// keeps the "all" title.
			int title = R.string.category_all_title;
			if (category.equals("BOOKS_AND_REFERENCE"))
				title = R.string.category_book_and_reference_title;
			else if (category.equals("COMICS")) title = R.string.category_comics_title;
			else if (category.equals("COMMUNICATION"))
				title = R.string.category_communication_title;
			else if (category.equals("EDUCATION")) title = R.string.category_education_title;
			else if (category.equals("ENTERTAINMENT"))
				title = R.string.category_entertainment_title;
			else if (category.equals("FINANCE")) title = R.string.category_finance_title;
			else if (category.equals("GAME")) title = R.string.category_game_title;
			else if (category.equals("HEALTH_AND_FITNESS"))
				title = R.string.category_health_and_fitness_title;
			else if (category.equals("LIBRARIES_AND_DEMO")) title = R.string.category_libraries_and_demo_title;
			else if (category.equals("LIFESTYLE")) title = R.string.category_lifestyle_title;
			else if (category.equals("APP_WALLPAPER"))
				title = R.string.category_live_wallpaper_title;
			else if (category.equals("MEDIA_AND_VIDEO"))
				title = R.string.category_media_and_video_title;
			else if (category.equals("MEDICAL")) title = R.string.category_medical_title;
			else if (category.equals("MUSIC_AND_AUDIO"))
				title = R.string.category_music_and_audio_title;
			else if (category.equals("NEWS_AND_MAGAZINES"))
				title = R.string.category_news_and_magazines_title;
			else if (category.equals("PERSONALIZATION"))
				title = R.string.category_personalization_title;
			else if (category.equals("PHOTOGRAPHY")) title = R.string.category_photography_title;
			else if (category.equals("PRODUCTIVITY")) title = R.string.category_productivity_title;
			else if (category.equals("SHOPPING")) title = R.string.category_shopping_title;
			else if (category.equals("SOCIAL")) title = R.string.category_social_title;
			else if (category.equals("SPORTS")) title = R.string.category_sports_title;
			else if (category.equals("TOOLS")) title = R.string.category_tools_title;
			else if (category.equals("TRANSPORTATION"))
				title = R.string.category_transportation_title;
			else if (category.equals("TRAVEL_AND_LOCAL"))
				title = R.string.category_travel_and_local_title;
			else if (category.equals("WEATHER")) title = R.string.category_weather_title;
			else if (category.equals("APP_WIDGETS")) title = R.string.category_widgets_title;
			getSupportActionBar().setTitle(title);

		} else if (mode == 5) {
		    // In related mode the category holds the package of the source app, and the app name
		    // comes from a separate extra used in the title and the empty message.
		    appName = getIntent().getStringExtra("app-name");
			getSupportActionBar().setTitle(getResources().getString(R.string.related_with_text)+" "+appName);
		}
	}

	/**
	 * The empty view is hidden first and is shown again only if no app rows are added, so a stale
	 * empty message does not remain after a later result arrives.
	 */
	final  void populateList(boolean showMoreEntryView) {
		hideEmptyView();

		entries.clear();
		// The model list is fetched again on each pass, so the loop depends on the model not
		// changing size while it runs.
		for (int i = 0; i < app.getAppsForType(mode, category).size(); i++) {
			AppInfo appinfo = (AppInfo) app.getAppsForType(mode, category).get(i);
			// The app the related list was opened for is shown in the header instead of the list
			if (mode == 5)
			if (appinfo.getPackageName().equals(category)){
				appinfo.getAppName();
				// In related mode the source app is bound into the fixed header layout with
				// position 0, so it never appears as a list row.
				LinearLayout header = (LinearLayout) findViewById(R.id.app_entry_layout);
				BatteryUtils.bindAppEntry(AppListActivity.this, appinfo, header, 0, 0,
						handler, app.getImageFetcher(), true, source);
				continue;
			}
			entries.add(appinfo);

		}
		// The emptiness check runs before the show-more row is added, so a category with no
		// results still shows the empty view and also gets a show-more row.
		if (entries.isEmpty()) showEmptyView();
		

		if (mode == 4 && showMoreEntryView) {
			entries.add(showMoreEntry);
		}
		adapter.notifyDataSetChanged();
		// progressDialog is null-checked here.
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
	}

	/**
	 * The toolbar becomes the support action bar here, and loadApps calls getSupportActionBar
	 * right after this to set the title.
	 */
	private void setupToolbar() {
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitleTextColor(getResources().getColor(R.color.white_opaque));
		if (toolbar != null) {
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	/**
	 * Runs after loadApps so that the adapter wraps the newly created entries list and the list
	 * view from the current layout.
	 */
	private void setupAdapter() {
		appList = (ExpandableListView) findViewById(R.id.appEntryList);
		adapter = new AppListAdapter(this, this, entries, handler);
		appList.setAdapter(adapter);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (mode == 4) adapter.notifyDataSetChanged(); // Refresh the adapter for the category list
	}

	/**
	 * Only the search and related modes fill in an image and message; in other modes the layout is
	 * shown as defined. Related mode also hides the header so the list does not show an empty app
	 * row.
	 */
	private void showEmptyView() {
		findViewById(R.id.noAppLayout).setVisibility(View.VISIBLE);
		ImageView imageView = (ImageView) findViewById(R.id.noAppImageView);
		TextView textView = (TextView) findViewById(R.id.noAppTextView);
		if (mode == 1) {
			imageView.setImageResource(R.drawable.no_app);
			textView.setText(getResources().getString(R.string.no_searchapp_message));
		} else if (mode == 5) {
			findViewById(R.id.app_entry_layout).setVisibility(View.GONE);
			imageView.setImageResource(R.drawable.no_app);
			textView.setText(getResources().getString(R.string.nosimilar_error_message)+" "+appName);
		}
	}

	private void hideEmptyView() {
		findViewById(R.id.noAppLayout).setVisibility(View.GONE);

	}

	/**
	 * Submitting a query never filters this list; it hides the keyboard and opens SearchActivity
	 * with the query and app-type 1. Text changes and closing the search field are left to the
	 * default handling.
	 */
	private void setupSearchView() {
		searchView.setIconifiedByDefault(true);
		searchView.setQueryHint(getString(R.string.search_query_hint));

		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                Intent searchActivityIntent = new Intent(getApplicationContext(), SearchActivity.class);
                searchActivityIntent.putExtra("search", query);
                searchActivityIntent.putExtra("app-type", 1);
                startActivity(searchActivityIntent);
                return true;
            }
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				return false;
			}
		});
	}

	 /**
	  * Called by the adapter for each group row and picks the layout from the marker URL, then
	  * from the mode. The show-more row sends message 13 with its position, and the handler pages
	  * in the next 20 apps.
	  */
	 public View getEntryView(int position, ArrayList entries, Context context,
			View v, ViewGroup parent, LayoutInflater inflater, boolean profileMode,
			final boolean boundToEstar) {
		
		if (((AppInfo) entries.get(position)).getUrl().equals("showmore")) {
			v = inflater.inflate(R.layout.showmore_app_entry, parent, false);
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Message message = handler.obtainMessage();
					message.what = 13;
					message.arg1 = position;
					handler.sendMessage(message);
					v.setSelected(true);
				}
			});
		} else if (((AppInfo) entries.get(position)).getUrl().equals("nosearch")) {
			// A nosearch row has a layout only in search and related modes. In any other mode the
			// convert view passed in is returned unchanged.
			if (mode == 1)
				v = inflater.inflate(R.layout.nosearch_app_entry, parent, false);
			else if (mode == 5)
				v = inflater.inflate(R.layout.nosimilar_app_entry, parent, false);
			else return v;
			v.setClickable(false);
		} else if (mode == 2) {
			v = inflater.inflate(R.layout.local_app_entry, parent, false);
			// Mode 2 binds usage data with the stored preferences; every other mode binds a normal
			// app entry that can post messages to the handler.
			BatteryUtils.bindUsageEntry((AppInfo)entries.get(position), (LinearLayout)v, position, 0, app.getImageFetcher(), preferences, -1);
		} else {
			v = inflater.inflate(R.layout.app_entry, parent, false);
			BatteryUtils.bindAppEntry(context, (AppInfo) entries.get(position), (LinearLayout) v, position, 0,
					handler, app.getImageFetcher(), false, source);
		}
		return v;
	}

	/**
	 * A new child view is always inflated, and the convert view is never reused. BatteryUtils
	 * fills it with market buttons for the entry at that position.
	 */
	public View getChildView(Context context, int position, View convertView, ViewGroup parent, ArrayList entries, LayoutInflater inflater) {
		View childView = inflater.inflate(R.layout.market_child_entry, parent, false);
		childView = BatteryUtils.bindMarketButtons(context,  (AppInfo) entries.get(position), (LinearLayout) childView, app.getImageFetcher(), null, preferences, source);
		return childView;
	}

	
	/**
	 * The order matters: loadApps recreates the layout and the entries list before setupAdapter
	 * attaches a new adapter to them.
	 */
	public void reload() {
		loadApps(searchQuery, category);
		setupAdapter();
	}

	/**
	 * Sorting reorders the application's model through updateModel and then copies it into entries
	 * again. An empty model produces a single nosearch row instead of app rows.
	 */
	public void loadSortedByEnergy() {
		entries.clear();
		if (app.getAppsForType(mode, category).isEmpty()) {
			entries.add(noSearchEntry);
		} else {
			if (mode == 2) app.updateModel(mode, 6, -1, category);
			else app.updateModel(mode, 5, 1, category);
			for (AppInfo appinfo : app.getAppsForType(mode, category)) {
				// the app a related list was opened for stays in the header
				if (mode == 5 && appinfo.getPackageName().equals(category)) continue;
				entries.add(appinfo);
			}
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Same rebuild as the energy sort, but updateModel is called with 2 and 1 for every mode.
	 */
	public void loadSortedByRelevance() {
		entries.clear();
		app.updateModel(mode, 2, 1, category);
		if (app.getAppsForType(mode, category).isEmpty()) {
			entries.add(noSearchEntry);
		} else {
			app.updateModel(mode, 2, 1, category);
			for (AppInfo appinfo : app.getAppsForType(mode, category)) {
				if (mode == 5 && appinfo.getPackageName().equals(category)) continue;
				entries.add(appinfo);
			}
		}
		adapter.notifyDataSetChanged();
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		// The search branch logs the query to Flurry as a search_button event and always starts
		// sorted by relevance across all categories.
		if (mode ==  1) { // Search
			searchQuery = intent.getStringExtra("search");

			Map<String, String> params = new HashMap<String, String>();
			params.put("search_query", searchQuery);
			FlurryAgent.logEvent("search_button", params);

			category = "ALL";
			sortByEnergy = false;
			source = "search_app";
		} else if (mode ==  4) {// Recommended
			category = intent.getStringExtra("category");
			source = "recommend_app";
		}  else if (mode ==  5) { // Related

			// The category extra holds the package name of the app the related list was opened
			// for, and populateList compares every row against it.
			category = intent.getStringExtra("category");
        	searchQuery = "5"; // Hard coded to "5"
        	sortByEnergy = true; // Hard coded to be true
			source = "related_app";
		}

		// The menu is not created yet at this point, so the sort icon is set later in
		// onCreateOptionsMenu or onResume.
		loadApps(searchQuery, category);
		setupAdapter();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		this.menu = menu;
		MenuInflater inflater = getMenuInflater();
		if (mode == 1) {
			inflater.inflate(R.menu.search_menu_bar, menu);
			searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
			setupSearchView();
		} else if (mode == 4) {
			inflater.inflate(R.menu.recommend_menu_bar, menu);
			searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
			setupSearchView();
		} else if (mode == 5) {
			inflater.inflate(R.menu.related_menu_bar, menu);
			menu.findItem(R.id.menu_sort).setIcon(R.drawable.e);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Dismissing the dialog here keeps it from staying attached to a destroyed activity.
		if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware menu key opens the overflow and consumes the event. The search key triggers
		// the search item but still passes the event to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU && menu != null) {
			menu.performIdentifierAction(R.id.menu_overflow, 0);
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_SEARCH && menu != null) {
			menu.performIdentifierAction(R.id.menu_search, 0);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		super.onPause();
	}	

	@Override
	public void onResume() {
		super.onResume();
		// Only search mode syncs the sort icon with sortByEnergy when the screen returns to the
		// foreground.
		if (mode == 1 && menu != null) {
			if (sortByEnergy) {
				menu.findItem(R.id.menu_sort).setIcon(R.drawable.e);
			} else {
				menu.findItem(R.id.menu_sort).setIcon(R.drawable.r);
			}
		}
	}
	
	/**
	 * Following methods parse the menu options to call relevant handlers. 
	 */

	PopupMenu.OnMenuItemClickListener overflowListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            switch (menuItem.getItemId()) {
                case R.id.action_setting:
                    startActivity(new Intent(getApplicationContext(), SettingActivity.class));
                    return true;
                case R.id.action_help:
                    startActivity(new Intent(getApplicationContext(), HelpActivity.class));
                    return true;
                case R.id.action_about:
                    Intent about = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://app.example/about.php"));
                    startActivity(about);
                    return true;
                // Refresh reloads the whole screen; in search mode it also sets the sort icon back
                // to the relevance drawable.
                case R.id.action_refresh:
                    reload();
                    if (menu != null) {
                        if (mode == 1)
                            menu.findItem(R.id.menu_sort).setIcon(R.drawable.r);
                    }
                    return true;
                default:
                    return false;
            }
        }
    };

	/**
	 * A new popup is built on each call, anchored to the overflow item's view, and its clicks go
	 * to overflowListener.
	 */
	public void openPopup(MenuItem item) {
		overflowMenu = new PopupMenu(this, findViewById(R.id.menu_overflow));
        overflowMenu.setOnMenuItemClickListener(overflowListener);
        overflowMenu.inflate(R.menu.overflow);
        overflowMenu.show();
	}

	/**
	 * Each call flips the sort order and rebuilds entries. The earlier toast is cancelled so that
	 * quick taps show only the latest message.
	 */
	public void sort(MenuItem item) {
		sortByEnergy = !sortByEnergy;
		if (sortByEnergy) {
			loadSortedByEnergy();
			if (menu != null) menu.findItem(R.id.menu_sort).setIcon(R.drawable.e);
			if (toast != null) {
				toast.cancel();
			}
			toast = Toast.makeText(this, getString(R.string.sort_by_energy), Toast.LENGTH_SHORT);
			toast.show();
		} else {
			loadSortedByRelevance();
			if (menu != null) menu.findItem(R.id.menu_sort).setIcon(R.drawable.r);
			if (toast != null) {
				toast.cancel();
			}
			toast = Toast.makeText(this, getString(R.string.sort_by_rele), Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	/**
	 * Messages with a negative arg2 report failures; otherwise what selects the action. The
	 * handler is created as a field, so it is bound to the looper of the thread that builds the
	 * activity.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			if (message.arg2 < 0) {
				// The value -4 only ends the loading dialog, and -1 is a network error. Other
				// negative values are server errors, which offer the refresh dialog unless a next
				// page was being loaded.
				if (message.arg2 == -4) {
					progressDialog.dismiss();
				} else if (message.arg2 == -1) {

					AlertDialog.Builder builder = new AlertDialog.Builder(AppListActivity.this);
					builder.setMessage(R.string.network_error_message).setTitle(R.string.error_title);
					builder.setPositiveButton(R.string.refresh,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									reload();
									dialog.cancel();
									if (mode == 1 && menu != null)
										menu.findItem(R.id.menu_sort).setIcon(R.drawable.r);
								}
							}
							);
					builder.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							}
							);
					builder.create().show();
					progressDialog.dismiss();

				} else {
					if (!loadingMore) {
						AlertDialog.Builder builder = new AlertDialog.Builder(AppListActivity.this);
						builder.setMessage(R.string.server_error_message).setTitle(R.string.error_title);
						builder.setPositiveButton(R.string.refresh,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										reload();
										dialog.cancel();
										if (mode == 1 && menu != null)
											menu.findItem(R.id.menu_sort).setIcon(R.drawable.r);
									}
								}
								);
						builder.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								}
								);
						builder.create().show();
						progressDialog.dismiss();
					} else {
						progressDialog.dismiss();
						populateList(false);
						loadingMore = false;
					}
				}
			} else {
				switch(message.what) {
					case 1:
						// Message 1 asks the application for the energy distribution across all
						// categories.
						app.requestEnergyCdf(handler, mode, false, "ALL");
						break;
					case 2:
						// Message 2 is a finished page, so it clears loadingMore before it refills
						// the list; message 4 refills without changing that flag.
						loadingMore = false;
						populateList(true);
						break;
					case 4:
						populateList(true);
						break;
					case 13:
						// The next page starts at the current model size. For example, with 40
						// apps loaded the request covers 40 up to 60.
						int currentSize = app.getAppsForType(mode, category).size();
						if(AppListActivity.this != null && !AppListActivity.this.isFinishing()) {
							progressDialog = ProgressDialog.show(AppListActivity.this, null, getResources().getString(R.string.loading_text), true);
		    	            progressDialog.setCancelable(true);
		    				app.requestAppInfo(handler, mode, 20, true, null, category, currentSize, currentSize + 20);
						}
	    	            // This flag is set even when the activity is finishing and no request was
	    	            // made.
	    	            loadingMore = true;
						break;
					case 3:
						// Message 3 opens the URL of the row at arg1 in an ACTION_VIEW intent. An
						// arg1 of -1 uses selectedPosition instead, and if that is out of range
						// the empty URI is opened.
						String uri = "";
						if (message.arg1 >= 0) {
							uri = ((AppInfo)entries.get(message.arg1)).getUrl();
						} else if (message.arg1 == -1){
							if (selectedPosition >= 0 && selectedPosition < app.getAppsForType(mode, category).size())
								uri = ((AppInfo)app.getAppsForType(mode, category).get(selectedPosition)).getUrl();
						}
						Intent mintent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
						startActivity(mintent);
						break;
				}
			}
			return true;
		}
	});
}
