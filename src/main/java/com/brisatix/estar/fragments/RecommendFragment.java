/*
 * Shows recommended apps grouped by category in a ListView, with three apps per category, and
 * opens an app's link when one is picked. loadCategory and switchCategory reset or reuse the
 * entries list, rebind RecommendAdapter to it, and ask the application object for recommendation
 * covers, passing along the handler. The handler drives the rest: negative codes in arg2 dismiss
 * the shared progress dialog held by MarketActivity and may offer a retry, message 2 rebuilds
 * entries from the fetched covers, and message 3 opens the selected link.
 */
package com.brisatix.estar.fragments;

import android.app.Activity;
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
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.brisatix.estar.EstarApplication;
import com.brisatix.estar.R;
import com.brisatix.estar.activities.MarketActivity;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.utility.Logger;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

public class RecommendFragment extends Fragment
{
    EstarApplication app;
    View rootView;
    SharedPreferences prefs;
    ListView listView;
    ArrayList entries;
    RecommendAdapter adapter;
    int type = -1;
    AppInfo showMoreEntry = new AppInfo("", "", "", "", "showmore", -1d, "", -1d);
    boolean refreshing = false;
    String keyword = null;
    String tag = null;

    // Negative arg2 signals an error; otherwise msg.what selects the action
    Handler handler = new Handler(new Handler.Callback()
    {
        public boolean handleMessage(Message msg)
        {
            // The error check comes first, so a message 3 whose item index is negative is handled
            // as an error rather than a selection. -4 only closes the progress dialog, -1 reports
            // a network error, and any other negative value reports a server error.
            if (msg.arg2 < 0)
            {
                if (msg.arg2 == -4)
                {
                    if (MarketActivity.progressDialog != null && MarketActivity.progressDialog.isShowing())
                    {
                        MarketActivity.progressDialog.dismiss();
                    }
                    return true;
                }
                else if (msg.arg2 == -1)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MarketActivity.getContext());
                    builder.setMessage(R.string.network_error_message);
                    builder.setPositiveButton(R.string.refresh, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            // Retry repeats the full load with the last keyword, which resets
                            // entries and shows a new progress dialog.
                            loadCategory(keyword);
                            dialog.cancel();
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
                    try
                    {
                        alertDialog.show();
                    }
                    catch (Exception e)
                    {
                        // ignore failures to show the dialog
                    }
                    // Dismissed after the alert is shown, so the spinner does not stay behind the
                    // error message.
                    if (MarketActivity.progressDialog != null && MarketActivity.progressDialog.isShowing())
                    {
                        MarketActivity.progressDialog.dismiss();
                    }
                    return true;
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MarketActivity.getContext());
                    builder.setMessage(R.string.server_error_message);
                    builder.setPositiveButton(R.string.refresh, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int id)
                        {
                            loadCategory(keyword);
                            dialog.cancel();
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
                    try
                    {
                        alertDialog.show();
                    }
                    catch (Exception e)
                    {
                        // ignore failures to show the dialog
                    }
                    if (MarketActivity.progressDialog != null && MarketActivity.progressDialog.isShowing())
                    {
                        MarketActivity.progressDialog.dismiss();
                    }
                    return true;
                }
            }

            switch (msg.what)
            {
                case 2:
                    updateEntries();
                    refreshing = false;
                    break;
                case 3:
                    // For a selection, arg1 is the category row and arg2 is the position within
                    // that row's three apps. For example, arg1 = 1 and arg2 = 2 opens the third
                    // app of the second category. Taps outside either bound are dropped silently.
                    int idx = msg.arg1;
                    if (idx < entries.size())
                    {
                        int itemIdx = msg.arg2;
                        if (itemIdx < 3)
                        {
                            Map.Entry<String, AppInfo[]> cdfEntry = (Map.Entry<String, AppInfo[]>) entries.get(idx);
                            AppInfo appInfo = cdfEntry.getValue()[itemIdx];
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(appInfo.getLink()));
                            startActivity(intent);
                        }
                    }
                    break;
            }
            return true;
        }
    });

    public RecommendFragment()
    {
        // type is read only by the log line in onCreateView.
        type = 4;
    }

    private void loadEntries(boolean accurate, boolean dialog, String keyword)
    {
        Context context = MarketActivity.getContext();
        // Nothing is requested for an activity that is missing or finishing, which also avoids
        // opening a progress dialog on it.
        if (context == null || ((Activity) context).isFinishing())
        {
            return;
        }
        // The progress dialog is shown only while MarketActivity's first tab is selected, and it
        // is stored statically so the handler can dismiss it.
        if (dialog && MarketActivity.tabIndex == 0)
        {
            MarketActivity.progressDialog = ProgressDialog.show(context, null, context.getResources().getString(R.string.loading_text), true);
            MarketActivity.progressDialog.setCancelable(true);
        }
        app.requestRecommendCover(handler, accurate);
    }

    private void resetEntries()
    {
        // This replaces the list rather than clearing it, so an adapter built earlier keeps the
        // old list; setupListView must run afterwards to bind the new one.
        entries = new ArrayList();
    }

    protected void updateEntries()
    {
        // Cleared in place so that the adapter bound in setupListView, which wraps this same list,
        // sees the rebuilt rows.
        entries.clear();
        ArrayList<Map.Entry<String, ArrayList<AppInfo>>> cdf = app.getRecommendCovers();
        for (Map.Entry<String, ArrayList<AppInfo>> cdfEntry : cdf)
        {
            String category = cdfEntry.getKey();
            ArrayList<AppInfo> cdfData = cdfEntry.getValue();
            // Categories with fewer than three apps are skipped, and longer ones are cut to their
            // first three. For example, a category with 5 apps yields one row holding apps 0 to 2,
            // and one with 2 apps yields none. The fixed length of three is what the itemIdx < 3
            // check in the handler relies on.
            if (cdfData.size() >= 3)
            {
                entries.add(new AbstractMap.SimpleEntry<>(category, new AppInfo[]{cdfData.get(0), cdfData.get(1), cdfData.get(2)}));
            }
        }

        adapter.notifyDataSetChanged();

        if (MarketActivity.progressDialog != null && MarketActivity.progressDialog.isShowing())
        {
            MarketActivity.progressDialog.dismiss();
        }

    }

    protected void setupListView(View rootView)
    {
        listView = (ListView) rootView.findViewById(R.id.recommendEntryList);
        // Binds a new adapter to whichever list entries holds now and gives it the handler as
        // well.
        adapter = new RecommendAdapter(this, MarketActivity.getContext(), entries, handler);
        listView.setAdapter(adapter);
    }


    public void loadCategory(String keyword)
    {
        this.keyword = keyword;
        resetEntries();
        if (rootView != null)
        {
            setupListView(rootView);
        }
        loadEntries(true, true, this.keyword);
    }

    public void switchCategory(String keyword)
    {
        this.keyword = keyword;

        // Existing rows are reused without a new request and only the adapter is rebound; a
        // missing or empty list triggers a full reset and load. On the first onCreateView entries
        // is still null, so the load branch runs.
        if (entries != null && entries.size() != 0)
        {
            listView.setAdapter(adapter);
            if (rootView != null)
            {
                setupListView(rootView);
            }
            adapter.notifyDataSetChanged();
        }
        else
        {
            resetEntries();
            if (rootView != null)
            {
                setupListView(rootView);
            }
            loadEntries(true, true, this.keyword);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(MarketActivity.getContext());
        app = MarketActivity.app;
        Logger.log("RecommendFragment", "onCreateView " + type);
        rootView = inflater.inflate(R.layout.recommend, container, false);

        // keyword is null here unless loadCategory or switchCategory ran before the view was
        // created.
        switchCategory(keyword);

        return rootView;
    }
}
