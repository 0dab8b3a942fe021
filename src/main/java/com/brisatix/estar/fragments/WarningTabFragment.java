/*
 * Shows the apps that EstarService lists as warnings in a RecyclerView, with an empty-state panel
 * when there are none. onAttach keeps the host context and application, and onCreateView shows the
 * service's current list. reload runs two background tasks that report back through the
 * DataListener and WindowListener callbacks. Each callback stores the list it receives on
 * AppDataHolder but always displays EstarService.warningApps, building a new adapter each time
 * unless that list is empty.
 */
package com.brisatix.estar.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.estar.EstarApplication;
import com.brisatix.estar.R;
import com.brisatix.estar.adapters.AppListAdapter;
import com.brisatix.estar.activities.LocalTabsActivity;
import com.brisatix.estar.listener.DataListener;
import com.brisatix.estar.listener.WindowListener;
import com.brisatix.estar.request.LocalCdfTask;
import com.brisatix.estar.request.RecentCdfTask;
import com.brisatix.estar.services.EstarService;
import com.brisatix.estar.utility.AppDataHolder;
import com.brisatix.estar.utility.Logger;

import java.util.ArrayList;

public class WarningTabFragment extends Fragment implements DataListener, WindowListener {
	
	SharedPreferences prefs;
	EstarApplication app;
	ArrayList apps;
    View rootView;
    LayoutInflater inflater;
    ViewGroup container;
    
    int sortMode = 2;
    boolean loading = false;
    boolean firstLoad = true;
    String category = "ALL";
    
    int offset = 0;
    
    Context context;
	private RecyclerView recyclerView;

	private AppListAdapter adapter;
    
    /**
     * The context is the activity the fragment is attached to, also when the system recreates the
     * fragment with this constructor.
     */
    public WarningTabFragment() {
		super();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
		// The application is fetched and its image fetcher set up only once per fragment instance,
		// even if the fragment is attached again.
		if (app == null) {
			app = (EstarApplication) ((Activity) context).getApplication();
			app.initImageFetcher(300, ((FragmentActivity) context).getSupportFragmentManager());
		}
	}
    
	/**
	 * A new adapter is built over whatever apps holds at that moment, so this must run again
	 * whenever apps is reassigned.
	 */
	private void initRecyclerView(View rootView) {
		recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewAllApps);

		adapter = new AppListAdapter(apps, app, getContext(), true);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(adapter);
	}
    
    private void loadApps(boolean showDialog, String cat) {
    	loading = false;
    	FragmentActivity c = getActivity();
		// When the start-service preference is off, the user is asked to turn it on. Accepting
		// only stores the preference, and the load below runs either way.
		if (!prefs.getBoolean("start-service", true)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(LocalTabsActivity.getContext());
			builder.setMessage(R.string.stopservice_message);
			builder.setPositiveButton(R.string.setting_start_summary, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					prefs.edit().putBoolean("start-service", true).commit();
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
		}
		// isAdded guards the getResources call, which needs the fragment to be attached.
		if (showDialog && isAdded()) {
			LocalTabsActivity.progressDialog = ProgressDialog.show(c, null, getResources()
					.getString(R.string.loading_text), true);
			LocalTabsActivity.progressDialog.setCancelable(true);
		}
		
		// Both tasks report back to this fragment, and each callback dismisses the progress dialog
		// shown above.
		LocalCdfTask reposnse = new LocalCdfTask(this, category, getContext());
	    reposnse.execute();
	    RecentCdfTask recentTask = new RecentCdfTask(this, getContext());
	    recentTask.execute();
	}
    
    /**
     * Shows the no-warnings panel and its icon; the text is set only while the fragment is
     * attached.
     */
    private void showEmptyState() {
    	if (rootView != null) {
			LinearLayout.LayoutParams emptyParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 0f);
			LinearLayout.LayoutParams listParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0, 0f);
			rootView.findViewById(R.id.noLocalLayout).setVisibility(View.VISIBLE);
			ImageView emptyIcon = (ImageView) rootView.findViewById(R.id.noLocalImageView);
			TextView emptyText = (TextView) rootView.findViewById(R.id.noLocalTextView);
			emptyIcon.setImageResource(R.drawable.no_warning);
			if (isAdded()) {
				emptyText.setText(getResources().getString(
						R.string.no_warning_text));
			}
		}
	}
	
	private void hideEmptyState() {
		if (rootView != null) {
			rootView.findViewById(R.id.noLocalLayout).setVisibility(View.GONE);
		}
	}
	
	public void reload() {
		loadApps(true, category);
	}
    
    @Override
	public void onDataReady(ArrayList apps) {
		if (AppDataHolder.getInstance() != null) {
			AppDataHolder.getInstance().recentApps = apps;
		}
		// The received list is kept for other screens, while what is shown always comes from the
		// service. A null service list takes the else branch, not the empty state.
		this.apps = EstarService.warningApps;
		if (this.apps != null && this.apps.size() == 0) {
			showEmptyState();
		} else {
			initRecyclerView(rootView);
			hideEmptyState();
		}
		if(LocalTabsActivity.progressDialog != null) {
			LocalTabsActivity.progressDialog.dismiss();
		}
	}

	@Override
	public void onWindowReady(ArrayList apps, long startA,
			long endA) {
		if (AppDataHolder.getInstance() != null) {
			AppDataHolder.getInstance().unusedApps = apps;
		}
		// Handled the same way as onDataReady, except that the received list is stored as
		// unusedApps.
		this.apps = EstarService.warningApps;
		if (this.apps != null && this.apps.size() == 0) {
			showEmptyState();
		} else {
			initRecyclerView(rootView);
			hideEmptyState();
		}
		if(LocalTabsActivity.progressDialog != null) {
			LocalTabsActivity.progressDialog.dismiss();
		}
	}
	
	@Override
	public void onFinished() {
		if(LocalTabsActivity.progressDialog != null) {
			LocalTabsActivity.progressDialog.dismiss();
		}
		showEmptyState();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		this.container = container;
		// context was set in onAttach, which runs before onCreateView.
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Logger.log("WarningTabFragment","onCreateView");
		rootView = inflater.inflate(R.layout.fragment_local_app, container, false);
		// While the service is running, its shared warning list is shown directly, and an empty
		// list leaves the panel as inflated. When the service is not running, an empty list and
		// the empty state are shown.
		if (EstarService.running) {
			apps = EstarService.warningApps;
			if (apps != null && apps.size() > 0) {
				hideEmptyState();
			}
		} else {
			apps = new ArrayList();
			showEmptyState();
		}
		
		initRecyclerView(rootView);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// adapter is created in onCreateView, which runs before onResume, so it is set here; the
		// refresh picks up changes made to the list while the fragment was paused.
		adapter.notifyDataSetChanged();
	}
}
