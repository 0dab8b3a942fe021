/*
 * Shows the energy list of locally measured apps in a RecyclerView and asks LocalCdfTask to fill
 * it. onCreateView builds the view and starts a load. loadData may show a progress dialog kept in
 * a static field of LocalTabsActivity. onWindowReady, the WindowListener callback, dismisses that
 * dialog, swaps the results into apps, binds a fresh adapter and toggles the empty-state layout.
 * Sorting rearranges apps in place and then refreshes the adapter, so it only changes what is
 * shown when the adapter wraps that same list.
 */
package com.brisatix.estar.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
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
import com.brisatix.estar.listener.WindowListener;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.request.LocalCdfTask;
import com.brisatix.estar.utility.EnergyComparator;

import java.util.ArrayList;
import java.util.Collections;

public class LocalTabFragment extends Fragment implements WindowListener
{
    EstarApplication app;
    View rootView;
    LayoutInflater inflater;
    ViewGroup container;
    SharedPreferences prefs;
    ArrayList apps;
    ArrayList items;


    /**
     * Placeholder rows carry their meaning only in the link field; onCreateView treats a single
     * row whose link is "nolocal" the same as an empty list.
     */
    AppInfo noLocalEntry = new AppInfo("", "", "", "", "nolocal", -1d, "", -1d);
    AppInfo stopServiceEntry = new AppInfo("", "", "", "", "stopservice", -1d, "", -1d);

    private RecyclerView recyclerView;
    private AppListAdapter adapter;

    int sortOrder = 2;
    boolean loading = false;
    String sortKey = null;
    String filter = "ALL";
    boolean autoRefresh = true;

    int remainBattery = -1;
    float fgAvgPower = -1;
    float avgPower = -1;
    int batteryCapacity = -1;

    /**
     * 2 × 60 × 60 × 1000 = 7,200,000 milliseconds.
     */
    long maxIntervalMs = 2 * 60 * 60 * 1000; // 2h
    // 1: no local data, 0: no warnings
    int noDataType = 1;

    private void setupRecyclerView(View rootView)
    {
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerViewAllApps);
        // The adapter keeps whichever list apps holds at this moment, so once apps is assigned a
        // new list this adapter no longer reflects it; onWindowReady builds a replacement for that
        // reason.
        adapter = new AppListAdapter(apps, app, getContext(), false);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private String sortField = "lastcharge_energy";

    private void loadData(boolean dialog, String sortField)
    {
        loading = false;
        Context context = getContext();
        if (context != null)
        {
            // The preference defaults to true, so the warning appears only when false was stored;
            // the load below runs whether or not the user turns the service back on.
            if (!prefs.getBoolean("start-service", true))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(LocalTabsActivity.getContext());
                builder.setMessage(R.string.stopservice_message);
                builder.setPositiveButton(R.string.setting_start_summary, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        // commit writes synchronously, so the flag is stored before the dialog
                        // closes.
                        prefs.edit().putBoolean("start-service", true).commit();
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
            if (dialog && isAdded())
            {
                // Kept in a static field so onWindowReady can dismiss it; the isAdded check guards
                // getResources, which needs an attached fragment.
                LocalTabsActivity.progressDialog = ProgressDialog.show(context, null, getResources().getString(R.string.loading_text), true);
                LocalTabsActivity.progressDialog.setCancelable(true);
            }
            // The fragment passes itself as the listener, together with the sort field the caller
            // chose.
            LocalCdfTask task = new LocalCdfTask(this, sortField, context);
            task.execute();
        }
    }

    private void showNoLocalView()
    {
        if (rootView == null)
        {
            return;
        }
        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0f);
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 0f);
        rootView.findViewById(R.id.noLocalLayout).setVisibility(View.VISIBLE);
        ImageView noLocalImageView = (ImageView) rootView.findViewById(R.id.noLocalImageView);
        TextView noLocalTextView = (TextView) rootView.findViewById(R.id.noLocalTextView);

        // Only types 1 and 0 set an image and a text; any other value makes the layout visible
        // with whatever it held before.
        if (noDataType == 1)
        {
            noLocalImageView.setImageResource(R.drawable.no_local);
            if (isAdded())
            {
                noLocalTextView.setText(getResources().getString(R.string.no_local_text));
            }
        }
        else if (noDataType == 0)
        {
            noLocalImageView.setImageResource(R.drawable.no_warning);
            if (isAdded())
            {
                noLocalTextView.setText(getResources().getString(R.string.no_warning_text));
            }
        }
    }

    private void hideNoLocalView()
    {
        if (rootView == null) return;
        rootView.findViewById(R.id.noLocalLayout).setVisibility(View.GONE);
    }

    protected void loadBatteryPrefs()
    {
        remainBattery = prefs.getInt("remain-battery", -1);
        // These defaults apply when nothing was stored: 25 and 230 for the two power averages,
        // 1800000 for capacity and -1 for remaining battery.
        avgPower = prefs.getFloat("avg-power", 25);
        fgAvgPower = prefs.getFloat("fg-avg-power", 230);
        batteryCapacity = prefs.getInt("battery-capacity", 1800000);
    }

    public void sortApps(int app_filter, int sortMode, int order, String applist)
    {
        Collections.sort(apps, new EnergyComparator(app_filter, sortMode, order));
    }

    public void reloadWithSortField(String sortField)
    {
        // Until results arrive, apps is a new empty list that the current adapter does not hold.
        this.sortField = sortField;
        apps = new ArrayList<>();
        items = new ArrayList<>();
        loadData(true, this.sortField);
    }

    @Override
    public void onWindowReady(ArrayList myApps, long start, long end)
    {
        apps = myApps;
        if (LocalTabsActivity.progressDialog != null)
        {
            LocalTabsActivity.progressDialog.dismiss();
        }

        // A new adapter is needed because apps now refers to a different list than the old adapter
        // wraps; recyclerView must already exist, so this relies on onCreateView having run.
        adapter = new AppListAdapter(apps, app, getContext(), false);
        recyclerView.setAdapter(adapter);
        recyclerView.setVisibility(View.VISIBLE);

        if (apps.size() == 0)
        {
            showNoLocalView();
        }
        else
        {
            hideNoLocalView();
        }
    }

    public void sortDescending()
    {
        // Both directions pass app filter -1 and order 1 and differ only in sort mode, 6 here and
        // 1 in sortAscending; notifyDataSetChanged redraws the rows after the in-place sort.
        sortApps(-1, 6, 1, filter);
        adapter.notifyDataSetChanged();
    }

    public void sortAscending()
    {
        sortApps(-1, 1, 1, filter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        apps = new ArrayList();
        items = new ArrayList();
        this.inflater = inflater;
        this.container = container;
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        app = LocalTabsActivity.app;

        rootView = inflater.inflate(R.layout.fragment_local_app, container, false);

        setupRecyclerView(rootView);

        // An empty list, or a lone "nolocal" placeholder, counts as nothing to show: the empty
        // state appears at once and a load with a progress dialog starts. Otherwise only the
        // battery preferences are read.
        if(apps.size() == 0 || (apps.size() == 1 && ((AppInfo) apps.get(0)).getLink().equals("nolocal")))
        {
            showNoLocalView();
            loadData(true, sortField);
        }
        else
        {
            hideNoLocalView();
            loadBatteryPrefs();
        }
        return rootView;
    }

    public void sort(boolean descending)
    {
        if (descending)
        {
            // sortKey records the direction as "5" or "1"; the mode actually given to the
            // comparator comes from sortDescending or sortAscending.
            sortKey = "5";
            sortDescending();
        } else
        {
            sortKey = "1";
            sortAscending();
        }
    }
}
