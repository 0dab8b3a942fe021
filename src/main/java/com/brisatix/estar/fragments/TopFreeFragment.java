/*
 * Shows a paged, category-filtered list of apps from the shared EstarApplication in an expandable
 * list, with a spinner for choosing the category. Requests go out through requestApps or the
 * show-more row. Their results come back as messages to handler, which either rebuilds the apps
 * list from app.getAppsForType and notifies the adapter, or shows a retry dialog. The adapter
 * calls back into bindAppView and bindChildView to draw rows. resetApps replaces the list object,
 * so initList must follow it to give a fresh adapter the new list. sortKey, category and
 * pageOffset are kept in fields and reused by every request.
 */
package com.brisatix.estar.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.brisatix.estar.EstarApplication;
import com.brisatix.estar.R;
import com.brisatix.estar.activities.MarketActivity;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.utility.BatteryUtils;
import com.brisatix.estar.utility.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("ValidFragment")
public class TopFreeFragment extends Fragment {
	
	/**
	 * Rows currently shown, as AppInfo objects; after a load the last row may be showMoreEntry.
	 * resetApps replaces this list instead of clearing it.
	 */
	ArrayList apps;
	ExpandableListView appList;
	TopFreeAdapter adapter;
	SharedPreferences prefs;
    View rootView;
    EstarApplication app;
    String[] categoryTitles;
    String[] categoryKeys;
    // Placeholder entry rendered as the "show more" row
    AppInfo showMoreEntry = new AppInfo("", "", "", "", "showmore",
            -1.0, "", -1.0);
    /**
     * True while a show-more page request is pending; it blocks further show-more taps and changes
     * how a server error is handled.
     */
    boolean loadingMore = false;
    
    String sortKey = null;
    String category = "ALL";
    /**
     * Makes the spinner listener ignore one selection event; see onCreateView.
     */
    boolean skipSelection = true;
    /**
     * Page index passed to every request and model lookup; loadTopRated, loadTopFree and
     * updateList treat the values 1 and 2 differently from others.
     */
    int pageOffset = 0;
    
	/**
	 * Handles request results and row actions on the looper of the thread that created the
	 * fragment. A negative arg2 marks a failed request: -1 means no network, and any other
	 * negative value means a server error. Otherwise, what selects the action: 1 requests energy
	 * data, 2 rebuilds the list with a show-more row, 3 opens the tapped app's URL and 13 loads
	 * the next 20 apps.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.arg2 < 0) {
				if (msg.arg2 == -1) { // No network
					AlertDialog.Builder builder = new AlertDialog.Builder(MarketActivity.getContext());
					builder.setMessage(R.string.network_error_message);
					builder.setPositiveButton(R.string.refresh, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Retrying rebuilds the list from scratch for the current sort key and
							// category, rather than repeating only the failed request.
							refreshCategory(sortKey, category, true);
							dialog.cancel();
						}
					});
					builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
					if(MarketActivity.progressDialog != null && MarketActivity.progressDialog.isShowing()) {
						MarketActivity.progressDialog.dismiss();
					}
				} else { // server error
					// A failed show-more page gets no dialog: the rows already held are redrawn
					// without a show-more row, and loadingMore is cleared.
					if(!loadingMore) {
						AlertDialog.Builder builder = new AlertDialog.Builder(MarketActivity.getContext());
						builder.setMessage(R.string.server_error_message);
						builder.setPositiveButton(R.string.refresh, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								refreshCategory(sortKey, category, true);
								dialog.cancel();
							}
						});
						builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
						if(MarketActivity.progressDialog != null && MarketActivity.progressDialog.isShowing()) {
							MarketActivity.progressDialog.dismiss();
						}
					} else {
						if(MarketActivity.progressDialog != null && MarketActivity.progressDialog.isShowing()) {
							MarketActivity.progressDialog.dismiss();
						}
						updateList(false);
						loadingMore = false;
					}					
				}
			} else {
				switch (msg.what) {
					case 1:
						app.requestEnergyCdf(handler, pageOffset, false, category);
						break;
					case 2:
						updateList(true);
						loadingMore = false;
						break;
					case 3:
						// arg1 is the row position sent with the message; rows with a null or
						// empty URL are ignored.
						if (((AppInfo) apps.get(msg.arg1)).getUrl() != null && !((AppInfo) apps.get(msg.arg1)).getUrl().isEmpty()) { 
							Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(((AppInfo) apps.get(msg.arg1)).getUrl()));
							startActivity(marketIntent);
						}
						break;
					case 13:
						// The next page starts after the apps already held for this page and
						// category; for example, 40 held apps gives a request for the range 40 to
						// 60.
						int offset = app.getAppsForType(pageOffset, category).size(); 
						Context context = MarketActivity.getContext();
						if (context != null && !((Activity) context).isFinishing()) {
					    	MarketActivity.progressDialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.loading_text), true);
					    	MarketActivity.progressDialog.setCancelable(true);
						    app.requestAppInfo(handler, pageOffset, 20, true, 
									null, category, offset, offset + 20);
						}
						loadingMore = true;
						break;
				}
			}
			return true;
		}
	});
	
	/**
	 * Requests the first 20 apps (range 0 to 20) for the given sort key and category, with the
	 * result arriving at handler. The progress dialog is shown only when asked for and only while
	 * MarketActivity.tabIndex is 1. Nothing is requested if the activity context is missing or
	 * finishing.
	 */
	private void requestApps(boolean offline, boolean showProgressDialog, String sortKey, String category) {
	    Context context = MarketActivity.getContext();
		if (context != null && !((Activity) context).isFinishing()) {
			if (showProgressDialog && MarketActivity.tabIndex == 1) {
		    	MarketActivity.progressDialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.loading_text), true);
		    	MarketActivity.progressDialog.setCancelable(true);
			}
		    app.requestAppInfo(handler, pageOffset, 20, offline, sortKey, category, 
					0, 20);
		}
	}
	
	/**
	 * Callers follow this with initList so that a fresh adapter is built on the new list.
	 */
	private void resetApps() {
		apps = new ArrayList();
	}
	
	/**
	 * Called by the adapter for each group row. A new row is inflated each time rather than
	 * reusing rowView. When the host is not a MarketActivity, rowView is returned unchanged.
	 */
	public View bindAppView(int position, ArrayList apps, Context context, View rowView, ViewGroup parent, LayoutInflater inflater, boolean showEnergy, boolean hideCommentButton) {
		if (MarketActivity.class.isInstance(getActivity())) {
			if (((AppInfo) apps.get(position)).getUrl().equals("showmore")) {
				rowView = inflater.inflate(R.layout.showmore_app_entry, parent, false);
				rowView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Ignoring taps while a page is loading keeps two overlapping requests
							// from computing the same offset.
							if (!loadingMore) {
								Message m = handler.obtainMessage();
								m.what = 13;
								m.arg1 = position;
								handler.sendMessage(m);
								v.setSelected(true);
							}
						}
					});
			} else {
				rowView = inflater.inflate(R.layout.app_entry, parent, false);
				BatteryUtils.bindAppEntryFull(context, (AppInfo) apps.get(position),
						((LinearLayout) rowView), position, 0, 
						handler, app.getImageFetcher(), showEnergy, false, "topfree_app");
			}
		}
		return ((View) rowView);
	}
	
	/**
	 * Inflates the expanded area under a row and has BatteryUtils fill in the buttons for that
	 * app, using the current sortKey and prefs.
	 */
	public View bindChildView(Context context, int position, View rowView, ViewGroup parent, ArrayList apps, LayoutInflater inflater) {
		rowView = inflater.inflate(R.layout.market_child_entry, parent, false);
		rowView = BatteryUtils.bindMarketButtons(context, (AppInfo) apps.get(position), ((LinearLayout) rowView), app.getImageFetcher(), sortKey, prefs, "topfree_app");
		return rowView;
	}	
	
	/**
	 * Rebuilds the rows from the model after calling updateModel with 5, where loadTopFree passes
	 * 1; these are the same values that sort stores in sortKey.
	 */
	public void loadTopRated() {
		apps.clear();
		app.updateModel(pageOffset, 5, 1, category);
		for (AppInfo obj: app.getAppsForType(pageOffset, category)) {
			apps.add(obj);
		}
		// Pages 1 and 2 get no show-more row; any other page, including the default 0, gets one.
		if (pageOffset != 2 && pageOffset != 1) {
			apps.add(showMoreEntry);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Builds a new adapter over the current apps list and attaches it; this must run after each
	 * resetApps.
	 */
	protected void initList(View v) {
		appList = (ExpandableListView) v.findViewById(R.id.appEntryList);
	    adapter = new TopFreeAdapter(this, MarketActivity.getContext(), apps, handler);
	    appList.setAdapter(adapter);
	}
	
	public void reloadWithSort(String sortKey) {
		applyFilter(sortKey, category);
	}
	
	/**
	 * Stores the filter. When no rows are held, including when the list is null, it loads from
	 * scratch; otherwise it attaches a new adapter over the existing rows without making a
	 * request.
	 */
	public void applyFilter(String sortKey, String category) {
		this.sortKey = sortKey;
		this.category = category;
		if (apps == null || apps.size() == 0) {
			resetApps();
			if (rootView != null) {
				initList(rootView);
			}
			requestApps(true, true, sortKey, category);
		} else {
			appList.setAdapter(adapter);
			if (rootView != null) {
				initList(rootView);
			}
			adapter.notifyDataSetChanged();
		}
	}
	
	public void refreshCategory(String sortKey, String category, boolean offline) {
		this.sortKey = sortKey;
		this.category = category;
		resetApps();
		if (rootView != null) {
			initList(rootView);
		}
		requestApps(true, true, sortKey, category);
	}
	
	public void reloadWithFlag(String sortKey, boolean offline) {
		refreshCategory(sortKey, category, offline);
	}
	
	/**
	 * Copies the model's apps for the current page and category into the rows. Only apps with
	 * non-empty details are kept, except on page 2, where all are kept. init decides whether the
	 * show-more row is appended: true after a normal load, false after a failed show-more request.
	 */
	protected void updateList(boolean init) {
		apps.clear();
		for (AppInfo obj: app.getAppsForType(pageOffset, category)) {
			if (pageOffset == 2 || !obj.getDetails().isEmpty()) {
				apps.add(obj);
			}
		}
		if (init) {
			apps.add(showMoreEntry);
		}
		adapter.notifyDataSetChanged();
		if(MarketActivity.progressDialog != null && MarketActivity.progressDialog.isShowing()) {
			MarketActivity.progressDialog.dismiss();
		}
	}
	
	public void loadTopFree() {
		apps.clear();
		app.updateModel(pageOffset, 1, 1, category);
		for (AppInfo obj: app.getAppsForType(pageOffset, category)) {
			apps.add(obj);
		}
		if (pageOffset != 2 && pageOffset != 1) {
			apps.add(showMoreEntry);
		}
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reads shared state from MarketActivity, so that activity's static context and app must
		// be set before this view is created.
		prefs = PreferenceManager.getDefaultSharedPreferences(MarketActivity.getContext());
		app = MarketActivity.app;
		Context context = MarketActivity.getContext();
		Logger.log("TopFreeFragment","onCreateView");

		rootView = inflater.inflate(R.layout.app_category_list, container, false);

		Spinner spinner = (Spinner) rootView.findViewById(R.id.categorySpinner);
		categoryTitles = new String[] { 
			context.getResources().getString(R.string.category_all_title),
			context.getResources().getString(R.string.category_book_and_reference_title),
			context.getResources().getString(R.string.category_comics_title),
			context.getResources().getString(R.string.category_communication_title),
			context.getResources().getString(R.string.category_education_title),
			context.getResources().getString(R.string.category_entertainment_title),
			context.getResources().getString(R.string.category_finance_title),
			context.getResources().getString(R.string.category_game_title),
			context.getResources().getString(R.string.category_health_and_fitness_title),
			context.getResources().getString(R.string.category_libraries_and_demo_title),
			context.getResources().getString(R.string.category_lifestyle_title),
			context.getResources().getString(R.string.category_media_and_video_title),
			context.getResources().getString(R.string.category_medical_title),
			context.getResources().getString(R.string.category_music_and_audio_title),
			context.getResources().getString(R.string.category_news_and_magazines_title),
			context.getResources().getString(R.string.category_personalization_title),
			context.getResources().getString(R.string.category_photography_title),
			context.getResources().getString(R.string.category_productivity_title),
			context.getResources().getString(R.string.category_shopping_title),			
			context.getResources().getString(R.string.category_social_title),
			context.getResources().getString(R.string.category_sports_title),
			context.getResources().getString(R.string.category_tools_title),
			context.getResources().getString(R.string.category_transportation_title),
			context.getResources().getString(R.string.category_travel_and_local_title),
			context.getResources().getString(R.string.category_weather_title) 
		};
		// Parallel to categoryTitles: the spinner position indexes both arrays, so a new category
		// needs an entry at the same index in each.
		categoryKeys = new String[] {
			"ALL", "BOOKS_AND_REFERENCE", "COMICS", "COMMUNICATION", "EDUCATION",
			"ENTERTAINMENT", "FINANCE", "GAME", "HEALTH_AND_FITNESS", "LIBRARIES_AND_DEMO",
			"LIFESTYLE", "MEDIA_AND_VIDEO", "MEDICAL", "MUSIC_AND_AUDIO", "NEWS_AND_MAGAZINES",
			"PERSONALIZATION", "PHOTOGRAPHY", "PRODUCTIVITY", "SHOPPING", "SOCIAL",
			"SPORTS", "TOOLS", "TRANSPORTATION", "TRAVEL_AND_LOCAL", "WEATHER"
		};
		
		// Both the closed spinner and its drop-down list use light sans-serif at text size 20.
		spinner.setAdapter(new ArrayAdapter(MarketActivity.getContext(), android.R.layout.simple_spinner_item, categoryTitles) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v =  super.getDropDownView(position, convertView, parent);
				((TextView) v).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
				((TextView) v).setTextSize(20);
				return v;
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				((TextView) v).setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
				((TextView) v).setTextSize(20);
				return v;
			}
		});
		// each new spinner fires its first selection again
		skipSelection = true;
		// Every selection after the ignored first one logs a category_choose event with the
		// category key. It then reloads from scratch for that category, keeping the current
		// sortKey.
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView parent, View view, int position,
					long id) {
				if (skipSelection) {
					skipSelection = false;
				} else {
					Map<String, String> flurryParams = new HashMap<String, String>();
					flurryParams.put("category", categoryKeys[position]);
					FlurryAgent.logEvent("category_choose", flurryParams);
					refreshCategory(sortKey, categoryKeys[position], false);
				}
			}

			@Override
			public void onNothingSelected(AdapterView parent) {
				// Do nothing.
			}
		});
		// Loads the initial rows, or attaches a new adapter over the existing rows if this view is
		// recreated while rows are still held.
		reloadWithSort(sortKey);

		return rootView;
	}
	
	/**
	 * Switches between the two model orderings. true stores sortKey "5" and loads through
	 * loadTopRated; false stores "1" and loads through loadTopFree.
	 */
	public void sort(boolean rating) {
		if (rating) {
			sortKey = "5";
			loadTopRated();
		} else {
			sortKey = "1";
			loadTopFree();
		}
	}
	
}
