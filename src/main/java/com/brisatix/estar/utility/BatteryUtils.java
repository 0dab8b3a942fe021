/*
 * Static helpers for a battery-usage app's screens. They read battery level and health from the
 * sticky ACTION_BATTERY_CHANGED broadcast, estimate remaining energy from a persisted capacity and
 * average power, format durations, currents, energies, percentages and prices as display strings,
 * and bind AppInfo data into list-row views with click listeners. Several methods share state
 * through SharedPreferences keys. 'battery-capacity' is created by getBatteryCapacity and read by
 * computeEnergy and formatPercent. The two 'battery-saved-ratio' maps are written by
 * recordSavedRatio and read by getSavedEnergy. 'stoped-app' is maintained by markAppStopped,
 * getRecentlyStoppedApps and clearStoppedApps. A negative cdf from AppInfo.getCdf(-1) hides the
 * battery rating and user count and disables the similar and rate buttons.
 */
package com.brisatix.estar.utility;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brisatix.estar.R;
import com.brisatix.estar.image.ImageLoader;
import com.brisatix.estar.models.AppInfo;
import com.brisatix.estar.services.EstarService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.Random;

public class BatteryUtils
{

    /**
     * Hides both the user icon and the count when cdf is negative or the count string is empty;
     * otherwise it shows both and sets the text. INVISIBLE keeps the space reserved, so the row
     * does not reflow. Because of short-circuiting, a null count throws at isEmpty only when cdf
     * is not negative.
     */
    public static void showUserInfo(String userCounter, double cdf, ImageView userImageView, TextView userTextView) {
        if (cdf < 0 || userCounter.isEmpty()) {
            userTextView.setVisibility(View.INVISIBLE);
            userImageView.setVisibility(View.INVISIBLE);
        } else {
            userTextView.setVisibility(View.VISIBLE);
            userImageView.setVisibility(View.VISIBLE);
            userTextView.setText(userCounter);
        }
    }

    public static int getBatteryLevel(Context context, SharedPreferences sharedPreferences)
    {
        // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent without
        // registering anything, so there is nothing to unregister afterwards.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Converts the raw level to a percentage of the reported scale, truncating on the cast;
        // level 37 on scale 50 gives 74. If either extra is missing, the raw level, possibly -1,
        // is returned unchanged.
        if (level >= 0 && scale > 0) {
            level = (int)((double)level / (double)scale * 100.0D);
        }
        return level;
    }

    /**
     * Returns the capacity persisted under 'battery-capacity', creating it on first use. The
     * stored value is never negative after the first call.
     */
    public static int getBatteryCapacity(SharedPreferences sharedPreferences)
    {
        int batteryCapacity = sharedPreferences.getInt("battery-capacity", -1);
        if (batteryCapacity < 0)
        {
            // The first call draws a pseudo-random capacity in [1,800,000, 2,520,000). nextFloat()
            // is in [0,1), so the factor 1.0 + 0.4*f lies in [1.0, 1.4) before scaling and
            // truncation; f = 0.25 gives 1.1 * 1,800,000 = 1,980,000.
            Random random = new Random(System.currentTimeMillis());
            batteryCapacity = (int)((1.0 + (random.nextFloat() * 0.4)) * 1800000);
            // commit() writes synchronously, so later calls, including those from computeEnergy
            // and formatPercent, read this value instead of drawing a new one.
            sharedPreferences.edit().putInt("battery-capacity", batteryCapacity).commit();
        }
        return batteryCapacity;
    }

    /**
     * Picks a drawable for a time in seconds by the first bucket whose upper bound it does not
     * exceed. Minute buckets run up to 40 minutes, then hour buckets by whole hours, in two-hour
     * steps from 10 to 48, then 3 and 4 days. Anything above 96 hours keeps the battery_day_5
     * default, and negative times fall into the first minute bucket.
     */
    public static int getBatteryIconRes(SharedPreferences sharedPreferences, int next_charge_time)
    {
        int icon = R.drawable.battery_day_5 ;
        if (next_charge_time < 60)
        {
            icon = R.drawable.battery_minute_1;
        }
        else if (next_charge_time<= 2*60)
        {
            icon = R.drawable.battery_minute_2;
        }
        else if (next_charge_time<= 5*60)
        {
            icon = R.drawable.battery_minute_5;
        }
        else if (next_charge_time<= 10*60)
        {
            icon = R.drawable.battery_minute_10;
        }
        else if (next_charge_time<= 20*60)
        {
            icon = R.drawable.battery_minute_20;
        }
        else if (next_charge_time<= 30*60)
        {
            icon = R.drawable.battery_minute_30;
        }
        else if (next_charge_time<= 40*60)
        {
            icon = R.drawable.battery_minute_40;
        }
        else
        {
            // Integer division truncates, so every value from 2401 to 7199 seconds gives hour 1
            // and battery_hour_1, while 9000 s gives hour 2 and battery_hour_2.
            int hour = next_charge_time/3600;
            if (hour<= 1)
            {
                icon = R.drawable.battery_hour_1;
            }
            else if (hour<= 2)
            {
                icon = R.drawable.battery_hour_2;
            }
            else if (hour<= 3)
            {
                icon = R.drawable.battery_hour_3;
            }
            else if (hour<= 4)
            {
                icon = R.drawable.battery_hour_4;
            }
            else if (hour<= 5)
            {
                icon = R.drawable.battery_hour_5;
            }
            else if (hour<= 6)
            {
                icon = R.drawable.battery_hour_6;
            }
            else if (hour<= 7)
            {
                icon = R.drawable.battery_hour_7;
            }
            else if (hour<= 8)
            {
                icon = R.drawable.battery_hour_8;
            }
            else if (hour<= 9)
            {
                icon = R.drawable.battery_hour_9;
            }
            else if (hour<= 10)
            {
                icon = R.drawable.battery_hour_10;
            }
            else if (hour<= 12)
            {
                // Past 10 hours the buckets step by two, so 11 whole hours also maps to
                // battery_hour_12.
                icon = R.drawable.battery_hour_12;
            }
            else if (hour<= 14)
            {
                icon = R.drawable.battery_hour_14;
            }
            else if (hour<= 16)
            {
                icon = R.drawable.battery_hour_16;
            }
            else if (hour<= 18)
            {
                icon = R.drawable.battery_hour_18;
            }
            else if (hour<= 20)
            {
                icon = R.drawable.battery_hour_20;
            }
            else if (hour<= 22)
            {
                icon = R.drawable.battery_hour_22;
            }
            else if (hour<= 24)
            {
                icon = R.drawable.battery_hour_24;
            }
            else if (hour<= 26)
            {
                icon = R.drawable.battery_hour_26;
            }
            else if (hour<= 28)
            {
                icon = R.drawable.battery_hour_28;
            }
            else if (hour<= 30)
            {
                icon = R.drawable.battery_hour_30;
            }
            else if (hour<= 32)
            {
                icon = R.drawable.battery_hour_32;
            }
            else if (hour<= 34)
            {
                icon = R.drawable.battery_hour_34;
            }
            else if (hour<= 36)
            {
                icon = R.drawable.battery_hour_36;
            }
            else if (hour<= 38)
            {
                icon = R.drawable.battery_hour_38;
            }
            else if (hour<= 40)
            {
                icon = R.drawable.battery_hour_40;
            }
            else if (hour<= 42)
            {
                icon = R.drawable.battery_hour_42;
            }
            else if (hour<= 44)
            {
                icon = R.drawable.battery_hour_44;
            }
            else if (hour<= 46)
            {
                icon = R.drawable.battery_hour_46;
            }
            else if (hour<= 48)
            {
                icon = R.drawable.battery_hour_48;
            }
            else if (hour<= 72)
            {
                // Any whole-hour count from 49 to 72 shares battery_day_3.
                icon = R.drawable.battery_day_3;
            }
            else if (hour<= 24*4)
            {
                icon = R.drawable.battery_day_4;
            }
        }
        return icon;
    }

    /**
     * Estimates remaining energy as the level's share of the capacity divided by average power.
     * Level 50, capacity 2,000,000 and avgPower 25 give 50 * 20,000 / 25 = 40,000. A negative
     * avgPower or batteryCapacity asks for the stored value instead.
     */
    public static int computeEnergy(SharedPreferences sharedPreferences, int level, int batteryCapacity, double avgPower)
    {
        if (avgPower < 0)
        {
            // Falls back to the stored 'avg-power', or 25 when none has been saved.
            avgPower = sharedPreferences.getFloat("avg-power", 25F);
        }
        if (batteryCapacity < 0)
        {
            // This may create and persist the capacity as a side effect.
            batteryCapacity = BatteryUtils.getBatteryCapacity(sharedPreferences);
        }

        if (batteryCapacity < 0)
        {
            //As we cannot get the battery capacity, we use a fixed estimate
            return (int) (level * 864.0);
        }

        // The arithmetic is done in double and truncated toward zero by the cast. An avgPower of 0
        // with a positive level gives Infinity, which the int cast clamps to Integer.MAX_VALUE.
        int value = (int) (level * (batteryCapacity / 100.0) / avgPower);
        return (value);
    }

    /**
     * Inflates the current energy estimate by the sum of the per-package saved ratios stored by
     * recordSavedRatio; ratios 0.10 and 0.05 give a factor of 1.15. The base comes from the live
     * level returned by getBatteryLevel plus the stored capacity and average power, and the
     * product is truncated to int.
     */
    public static int getSavedEnergy(SharedPreferences sharedPreferences, 	int level, Context context, double avgPower)
    {
        // parseMap turns 'pkg,ratio;' pairs into a map; an empty preference gives an empty map and
        // a factor of 1.
        HashMap<String, Float> savedRatioSet = parseMap(sharedPreferences.getString("battery-saved-ratio-pkgname", ""));
        double savedRatio = 0;
        for (Entry<String, Float> entry : savedRatioSet.entrySet())
        {
            savedRatio += entry.getValue();
        }
        return (int) (computeEnergy(sharedPreferences, getBatteryLevel(context, sharedPreferences), -1, avgPower) * (1.0 + savedRatio)); //try to add back the saved energy
    }

    /**
     * Wires the four action buttons of an installed-app row to listeners that capture this item's
     * data at bind time. A button that does not apply is made non-clickable and given the disabled
     * background instead of a listener. Returns the same layout it was given.
     */
    public static View bindLocalButtons(final Context context, AppInfo localItem,
                                        final LinearLayout entryLayout, final ImageLoader imageLoader, String sortType, final SharedPreferences sharedPreferences)
    {
        String packageName = localItem.getPackageName();
        String appName = localItem.getAppName();
        long[] current = localItem.getCurrent();
        long normalEnergy = localItem.getNormalEnergy();
        // cdf is read once and reused by both the similar-button and rate-button checks below.
        double cdf = localItem.getCdf(-1);
        String user_counter = localItem.getUserCount();

        // The system UI package gets a disabled stop button, so no force-stop flow is offered for
        // it.
        if (packageName.equals("com.android.systemui")) {
            entryLayout.findViewById(R.id.stopButton).setClickable(false);
            entryLayout.findViewById(R.id.stopButton).setBackgroundResource(R.color.them_disable_button);
        }
        else
            entryLayout.findViewById(R.id.stopButton).setOnClickListener(new LocalStopClickListener(packageName, context));

        // A negative cdf disables the similar button; the same test further down disables the rate
        // button.
        if (cdf < 0)
        {
            entryLayout.findViewById(R.id.similarButton).setClickable(false);
            entryLayout.findViewById(R.id.similarButton).setBackgroundResource(R.color.them_disable_button);
        }
        else
            entryLayout.findViewById(R.id.similarButton).setOnClickListener(new LocalSimilarClickListener(packageName, context, appName));

        // The detail button is wired for every row; its listener holds the usage stats and rating
        // so they can be passed to the detail screen as intent extras.
        entryLayout.findViewById(R.id.detailButton).setOnClickListener(new LocalDetailClickListener(packageName, context, appName, current, normalEnergy, sortType, cdf, user_counter));


        if (cdf < 0)
        {
            entryLayout.findViewById(R.id.settingButton).setClickable(false);
            entryLayout.findViewById(R.id.settingButton).setBackgroundResource(R.color.them_disable_button);
        }
        else
        {
            // The rate button opens the package's store page through RateClickListener.
            entryLayout.findViewById(R.id.settingButton).setOnClickListener(new RateClickListener(packageName, context));
        }

        return entryLayout;
    }

    /**
     * Uses the same pattern for store rows: install always opens the item's URL, while the similar
     * button needs a non-negative cdf. The category is passed on so that the analytics event names
     * are prefixed with it.
     */
    public static View bindMarketButtons(final Context context, AppInfo localItem,
                                        final LinearLayout entryLayout, final ImageLoader imageLoader, String sortType, final SharedPreferences sharedPreferences, final String category)
    {
        final String packageName = localItem.getPackageName();
        final String appName = localItem.getAppName();
        final String url = localItem.getUrl();
        double cdf = localItem.getCdf(-1);

        entryLayout.findViewById(R.id.installButton).setOnClickListener(new InstallClickListener(packageName, category, url, context));


        if (cdf < 0) {
            entryLayout.findViewById(R.id.similarButton).setClickable(false);
            entryLayout.findViewById(R.id.similarButton).setBackgroundResource(R.color.them_disable_button);
        }
        else
            entryLayout.findViewById(R.id.similarButton).setOnClickListener(new MarketSimilarClickListener(packageName, category, context, appName));


        return entryLayout;
    }


    /**
     * Formats seconds in one or two units. Under a minute it gives seconds, under an hour whole
     * minutes with the seconds dropped, and otherwise hours plus the leftover minutes: 59 gives
     * '59s', 125 gives '2min' and 3725 gives '1h2min'. Negative input is treated as 0.
     */
    public static String formatDuration(int duration)
    {
        String result = "";
        if (duration < 0) duration = 0;
        if (duration < 60) {
            result = duration + "s";
        } else if (duration < 60 * 60) {
            int min = duration / 60;
            result = min + "min";
        } else {
            int hr = duration / 3600;
            // Reuses duration for the minutes past the hour: 3725/60 is 62 total minutes, minus 60
            // leaves 2.
            duration = duration / 60 - hr * 60;
            result = hr + "h" + duration + "min";
        }
        return result;
    }

    /**
     * Returns 'Unknown' when current[0] or current[1] is zero; otherwise it returns the
     * precomputed rate rounded to whole mA, so 199.6 gives '200mA'. String.format uses the default
     * locale here and in the other formatters.
     */
    public static String formatCurrent(long[] current, double fgPowerPerHour)
    {
        String fgPowerStr;
        if (current[1] == 0 || current[0] == 0)
            fgPowerStr = "Unknown";
        else
            fgPowerStr = String.format("%.0fmA", fgPowerPerHour);
        return fgPowerStr;
    }

    /**
     * Values below 1, negatives included, show as '<1mAh', so a small amount never displays as
     * '0mAh'. Other values round to whole units; 12.6 gives '13mAh'.
     */
    public static String formatEnergy(double fgEnergyCon)
    {
        String fgEnergyConStr;
        if (fgEnergyCon < 1)
            fgEnergyConStr = "<1mAh";
        else
            fgEnergyConStr = String.format("%.0fmAh", fgEnergyCon);
        return fgEnergyConStr;
    }

    /**
     * Expresses energy as a battery percentage using the stored 'one-percent-energy' amount; 450
     * against 300 per percent gives 1.5, shown as '1.5%'. When that key is absent (default -1) or
     * not positive, it falls back to formatPercent, which uses the capacity instead.
     */
    public static String formatEnergyPercent(long fgEnergyCon, SharedPreferences sharedPreferences)
    {
        String fgEnergyConStr;
        float mBatteryOnePercent = sharedPreferences.getFloat("one-percent-energy", -1);
        if (mBatteryOnePercent <= 0)
        {
            return formatPercent(fgEnergyCon, sharedPreferences);
        }
        else
        {
            float percent = fgEnergyCon / mBatteryOnePercent;
            // Anything below 0.1 shows as '<0.1%' rather than rounding to '0.0%'.
            if (percent < .1)
                fgEnergyConStr = "<0.1%";
            else
                fgEnergyConStr = String.format("%.1f%%", percent);
        }
        return fgEnergyConStr;
    }

    /**
     * Gives the percentage of the persisted capacity, computed in float: 20,000 * 100 / 2,000,000
     * gives 1.0, shown as '1.0%'. Calling it can create the capacity value through
     * getBatteryCapacity.
     */
    public static String formatPercent(long fgEnergyCon, SharedPreferences sharedPreferences)
    {
        int batteryCapacity = BatteryUtils.getBatteryCapacity(sharedPreferences);
        float percent = fgEnergyCon * 100.0f / batteryCapacity;
        String fgEnergyConStr;
        if (percent < .1)
            fgEnergyConStr = "<0.1%";
        else
            fgEnergyConStr = String.format("%.1f%%", percent);
        return fgEnergyConStr;
    }

    /**
     * Below an hour it formats seconds as two-digit minutes and seconds: 5 gives '00 : 05' and 125
     * gives '02 : 05'. From an hour on it switches to unpadded hours and minutes, so 3725 gives '1
     * : 2'. Negative input is treated as 0.
     */
    public static String formatTimeShort(int time)//special case for power screen, in the format of ' 36 : 24
    {
        String timeStr = "";
        if (time < 0) time = 0;
        if (time < 10) {
            timeStr = "00 : 0" + time;
        } else if (time < 60) {
            timeStr = "00" + " : " + time;
        } else if (time < 60 * 60) {
            int min = time / 60;
            // From here on, time holds the seconds left over after whole minutes.
            time = time - min * 60;
            if (min < 10) {
                if (time < 10)
                    timeStr = "0" + min + " : 0" + time;
                else
                    timeStr = "0" + min + " : " + time;
            } else {
                if (time < 10)
                    timeStr = min + " : 0" + time;
                else
                    timeStr = min + " : " + time;
            }
        } else {
            int hr = time / (60 * 60);
            int min = (time - hr * 60 * 60) / 60;
            timeStr = hr + " : " + min;
        }
        return timeStr;
    }

    /**
     * Formats seconds as zero-padded hours and minutes and drops the seconds. Anything under 60
     * gives '00 : 00', 125 gives '00 : 02', 3725 gives '01 : 02' and 40,000 gives '11 : 06'. Hours
     * are not capped, so 360,000 gives '100 : 00'.
     */
    public static String formatClock(int time)//special case for power screen, in the format of ' 36 : 24
    {
        String timeStr = "";
        if (time < 0) time = 0;
        if (time < 60) {
            timeStr = "00 : " + "00";
        } else if (time < 60 * 60) {
            int min = time / 60;
            time = time - min * 60;
            if (min < 10) {
                timeStr = "00 : 0" + min;
            } else {
                timeStr = "00 : " + min;
            }
        } else {
            int hr = time / (60 * 60);
            // Gives the minutes past the hour: 40,000/60 is 666 total minutes, and subtracting
            // 11*60 leaves 6.
            int min = (time / 60) - hr * 60;

            if (hr < 10) {
                if (min < 10)
                    timeStr = "0" + hr + " : 0" + min;
                else
                    timeStr = "0" + hr + " : " + min;
            } else {
                if (min < 10)
                    timeStr = hr + " : 0" + min;
                else
                    timeStr = hr + " : " + min;
            }
        }
        return timeStr;
    }

    /**
     * Uses the same buckets and padding as formatClock but puts three spaces on each side of the
     * colon, so 3725 gives '01   :   02'.
     */
    public static String formatClockSpaced(int time)//special case for power screen, in the format of ' 36 : 24
    {
        String timeStr = "";
        if (time < 0) time = 0;
        if (time < 60) {
            timeStr = "00   :   " + "00";
        } else if (time < 60 * 60) {
            int min = time / 60;
            time = time - min * 60;
            if (min < 10) {
                timeStr = "00   :   0" + min;
            } else {
                timeStr = "00   :   " + min;
            }
        } else {
            int hr = time / (60 * 60);
            int min = (time / 60) - hr * 60;

            if (hr < 10) {
                if (min < 10)
                    timeStr = "0" + hr + "   :   0" + min;
                else
                    timeStr = "0" + hr + "   :   " + min;
            } else {
                if (min < 10)
                    timeStr = hr + "   :   0" + min;
                else
                    timeStr = hr + "   :   " + min;
            }
        }
        return timeStr;
    }

    /**
     * A price of exactly -1 gives an empty string, 0 gives 'Free', and any other value a dollar
     * amount with two decimals, such as '$1.99'. The comparisons are exact double equality.
     */
    public static String formatPrice(double price)
    {
        String priceStr;
        if (price == -1)
            priceStr = "";
        else if (price == 0)
            priceStr = "Free";
        else
            priceStr = String.format("$%.2f", price);
        return priceStr;
    }

    /**
     * Records pkgname as stopped now in the 'stoped-app' preference, which holds 'pkg:millis;'
     * entries. The list is rebuilt in one pass: a matching entry gets the current time, other
     * entries survive only while younger than two hours, and pkgname is appended if no entry
     * matched.
     */
    public static void markAppStopped(SharedPreferences sharedPreferences, String pkgname)
    {
        long curTime = System.currentTimeMillis();
        String str = sharedPreferences.getString("stoped-app", "");
        boolean found = false;
        String[] stopedApps = str.split(";");
        str = "";
        for (String stoppedApp : stopedApps)
        {
            // Fragments without a colon are skipped, including the single empty string that split
            // returns for an empty preference.
            if (stoppedApp.contains(":")== false)
            {
                continue;
            }
            // The name is everything before the first colon and the time everything after it. A
            // non-numeric time makes Long.parseLong throw NumberFormatException before the commit,
            // leaving the preference unchanged.
            String pn = stoppedApp.substring(0, stoppedApp.indexOf(":"));
            long time = Long.parseLong(stoppedApp.substring(stoppedApp.indexOf(":")+1));
            if (pn.equals(pkgname))
            {
                str+= pkgname + ":" + curTime + ";";
                found = true;
                continue;
            }
            // 2 * 60 * 60 * 1000 is 7,200,000 ms; older entries are dropped as a side effect of
            // marking another app.
            if (curTime - time < 2 * 60 * 60 * 1000) //2 hours
            {
                str+= pn + ":" + time + ";";
            }
        }
        if (!found)
        {
            str+= pkgname + ":" + curTime + ";";
        }
        // The rebuilt string replaces the old one whole, and commit() writes it synchronously.
        sharedPreferences.edit().putString("stoped-app", str).commit();
    }

    /**
     * Returns the package names, in stored order, that were stopped within the last two hours. It
     * also writes back the pruned string, so expired entries leave the preference. The raw
     * ArrayList holds Strings.
     */
    public static ArrayList getRecentlyStoppedApps(SharedPreferences sharedPreferences)
    {
        ArrayList list = new ArrayList();
        long curTime = System.currentTimeMillis();
        String str = sharedPreferences.getString("stoped-app", "");
        String[] stopedApps = str.split(";");
        str = "";
        for (String stoppedApp : stopedApps)
        {
            if (stoppedApp.contains(":")== false)
            {
                continue;
            }
            String pn = stoppedApp.substring(0, stoppedApp.indexOf(":"));
            // Parses the same way as markAppStopped; a malformed time throws before the pruned
            // list is saved.
            long time = Long.parseLong(stoppedApp.substring(stoppedApp.indexOf(":")+1));
            if (curTime - time < 2 * 60 * 60 * 1000) //2 hours
            {
                str+= pn + ":" + time + ";";
                list.add(pn);
            }
        }
        sharedPreferences.edit().putString("stoped-app", str).commit();
        return list;
    }

    /**
     * Empties the stopped-app list, so getRecentlyStoppedApps then returns an empty list.
     */
    public static void clearStoppedApps(SharedPreferences sharedPreferences)
    {
        sharedPreferences.edit().putString("stoped-app", "").commit();
    }

    /**
     * Maintains the per-package saved-energy ratios that getSavedEnergy sums, kept in two
     * preference maps keyed by package: one for the ratio and one for the time it was set, in
     * milliseconds stored as float. Ratios of other packages age out first, then pkgname's ratio
     * is set to saved/total.
     */
    public static void recordSavedRatio(SharedPreferences sharedPreferences, String pkgname, int total, int saved, ArrayList excludedPkgs, Context context)
    {
        HashMap<String, Float> savedRatioSet = parseMap(sharedPreferences.getString("battery-saved-ratio-pkgname", ""));
        HashMap<String, Float> lastSetTime = parseMap(sharedPreferences.getString("battery-saved-ratio-set-time-pkgname", ""));
        long curTime = System.currentTimeMillis();

        // A negative total is replaced by the current estimate from computeEnergy, using the live
        // level and the stored capacity and average power.
        if (total < 0)
        {
            total = BatteryUtils.computeEnergy(sharedPreferences, BatteryUtils.getBatteryLevel(context, sharedPreferences), -1, -1);
        }

        Iterator<Entry<String, Float>> it = savedRatioSet.entrySet().iterator();
        while (it.hasNext())
        {
            Entry<String, Float> entry = it.next();
            String key = entry.getKey();
            // A ratio with no recorded set time is kept unchanged.
            if (lastSetTime.containsKey(key) == false) continue;
            float newTime = lastSetTime.get(key);
            float value = entry.getValue();

            // Packages in excludedPkgs lose their ratio whatever its age. Removing through the
            // iterator avoids a ConcurrentModificationException.
            if (excludedPkgs.contains(key))
            {
                it.remove();
                continue;
            }

            // pkgname's own entry is not aged here because, when pkgname is not empty, it is
            // overwritten below.
            if (key.equals(pkgname))
            {
                //do nth
            }
            else
            {
                // For the first 10 minutes (600,000 ms) after being set, a ratio keeps its current
                // value.
                if (curTime - newTime <= 10 * 60 * 1000) { //10 minute
                    continue;
                }
                if (curTime - newTime <= 2 * 60 * 60 * 1000) //2 hours
                {
                    // Between 10 minutes and 2 hours the ratio shrinks linearly toward zero over
                    // the 6,600,000 ms window, which is 2 h minus 10 min. At an age of 1 hour, 0.2
                    // becomes 0.2 - 3,000,000 * 0.2 / 6,600,000 ≈ 0.109.
                    value = value - (curTime - newTime - 600000f) * value / 6600000f;
                    // put on an existing key only replaces its value, so the open iterator stays
                    // valid.
                    savedRatioSet.put(key, value);
                    continue;
                }
                else
                {
                    // Ratios older than two hours are removed.
                    it.remove();
                }
            }
        }
        if (!pkgname.isEmpty())
        {
            // saved and total are ints, so the float cast avoids integer division; 300 of 2,000
            // gives 0.15. A total of 0 gives Infinity, or NaN when saved is also 0, rather than an
            // exception.
            savedRatioSet.put(pkgname, saved / (float) total);
            lastSetTime.put(pkgname, (float) curTime);
        }
        // Both maps are written back in one commit, so the ratios and their set times are saved
        // together.
        sharedPreferences.edit().putString("battery-saved-ratio-pkgname", serializeMap(savedRatioSet)).putString("battery-saved-ratio-set-time-pkgname", serializeMap(lastSetTime)).commit();
    }

    /**
     * Shorthand for bindAppEntryFull with the price shown.
     */
    public static void bindAppEntry(final Context context, AppInfo appInfo, final LinearLayout entryLayout, int type, final int state, final Handler handler, final ImageLoader imageLoader, boolean installEnable, String category)
    {
        bindAppEntryFull(context, appInfo, entryLayout, type, state, handler, imageLoader, installEnable, true, category);
    }

    /**
     * Fills a store-item row with its name, optional company, price, icon, star rating, battery
     * rating and user count. Only the company view is null-checked, so the layout must contain
     * every other id referenced here.
     */
    public static void bindAppEntryFull(final Context context, AppInfo appInfo, final LinearLayout entryLayout, int type, final int state, final Handler handler, final ImageLoader imageLoader, boolean installEnable, boolean showPrice, String category)
    {
        ImageView entryIcon = (ImageView) entryLayout.findViewById(R.id.iconImageView);
        TextView entryName = (TextView) entryLayout.findViewById(R.id.appEntryName);
        ImageView ratingImageView = (ImageView) entryLayout.findViewById(R.id.ratingImageView);
        ImageView energyImageView = (ImageView) entryLayout.findViewById(R.id.energyImageView);
        ImageView userImageView = (ImageView) entryLayout.findViewById(R.id.userImageView);
        TextView userTextView = (TextView) entryLayout.findViewById(R.id.userTextView);
        TextView entryCompany = (TextView) entryLayout.findViewById(R.id.appEntryCompany);
        TextView entryPrice = (TextView) entryLayout.findViewById(R.id.appEntryPrice);
        if (entryCompany!=null)	entryCompany.setText(appInfo.getCompany());
        entryName.setText(appInfo.getAppName());
        if (showPrice)
            entryPrice.setText(formatPrice(appInfo.getPrice()));
        else
            entryPrice.setText("");

        // With installEnable a tap on the row opens the item's URL; otherwise the row is made
        // non-clickable.
        if (installEnable)
        {
            entryLayout.setOnClickListener(new MarketEntryClickListener(appInfo, category, context));
        }
        else
        {
            entryLayout.setClickable(false);
        }

        // Without an icon URL or an image loader the placeholder drawable is shown; otherwise the
        // loader fetches the URL into the view.
        if (appInfo.getIconUrl()==null)
        {
            entryIcon.setImageDrawable(entryIcon.getContext().getResources().getDrawable(R.drawable.image_loading));
        }
        else
        {
            if(imageLoader == null)
                entryIcon.setImageDrawable(entryIcon.getContext().getResources().getDrawable(R.drawable.image_loading));
            else
                imageLoader.displayImage(appInfo.getIconUrl(), entryIcon);
        }
        // setStarRating buckets the rating in tens, and a negative rating hides the star view.
        setStarRating(appInfo.getRating(), ratingImageView);

        // The same cdf decides both the battery rating image and whether the user count is shown.
        double cdf = appInfo.getCdf(-1);
        BatteryUtils.setBatteryRating(cdf, energyImageView);
        showUserInfo(appInfo.getUserCount(), cdf, userImageView, userTextView);

        return;
    }

    /**
     * Rebuilds listParentView from scratch. Existing children are removed, then one inflated
     * item_market_app row is bound and appended for each index below filledLength, which must not
     * exceed marketItems.length.
     */
    public static void populateMarketList(final Context context, AppInfo[] marketItems, LinearLayout listParentView,
                                          int filledLength, int type, LayoutInflater inflator, final Handler handler, final ImageLoader imageLoader, String category)
    {
        listParentView.removeAllViews();
        for (int i =0; i < filledLength; i++)
        {
            // With attachToRoot false, inflate returns the row itself, carrying layout params
            // generated for listParentView, and addView then keeps those params.
            LinearLayout entryLayout = (LinearLayout) inflator.inflate(R.layout.item_market_app, listParentView, false);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(entryLayout.getLayoutParams());
            // The row index is passed as the type and 0 as the state, and install taps are
            // enabled.
            BatteryUtils.bindAppEntry(context, marketItems[i], entryLayout, i, 0, handler, imageLoader, true, category);
            listParentView.addView(entryLayout);
        }
    }

    /**
     * Fills a usage row with name, icon, proportional foreground and background bars, energy-share
     * text, foreground duration, warning marker, battery rating, user count and expander arrow.
     * current is read at indices 0, 1 and 3, so it needs at least four elements.
     */
    public static void bindUsageEntry(AppInfo localItem, LinearLayout entryLayout, int type, int state, ImageLoader imageLoader, SharedPreferences sharedPreferences, int isHorizontal)
    {
        TextView entryName = (TextView) entryLayout.findViewById(R.id.appEntryName);
        ImageView entryIcon = (ImageView) entryLayout.findViewById(R.id.iconImageView);
        entryName.setText(localItem.getAppName());
        if(imageLoader == null)
            entryIcon.setImageDrawable(entryIcon.getContext().getResources().getDrawable(R.drawable.image_loading));
        else
            imageLoader.displayImage("icon:" + localItem.getPackageName(), entryIcon);

        ImageView fgBar = (ImageView) entryLayout.findViewById(R.id.fgImageView);
        ImageView bgBar = (ImageView) entryLayout.findViewById(R.id.bgImageView);
        long[] current = localItem.getCurrent();
        long fgTime = current[0];
        long totalTime = localItem.getNormalEnergy();

        // Both bars have width 0 and a layout weight, so their widths are shares of the row. With
        // current[1] = 30, current[3] = 10 and getNormalEnergy() = 200, the weights are 15 and 5.
        // A total of 0 makes the float division give infinite or NaN weights.
        LinearLayout.LayoutParams fgLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, current[1] * 100.0f / totalTime);
        fgBar.setLayoutParams(fgLP);
        LinearLayout.LayoutParams bgLP = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, current[3] * 100.0f / totalTime);
        bgBar.setLayoutParams(bgLP);


        TextView energyTotal = (TextView) entryLayout.findViewById(R.id.battertLifeTextView);

        // The foreground and background values are each multiplied by 10 before being formatted as
        // a battery percentage.
        energyTotal.setText(String.format("%s", BatteryUtils.formatEnergyPercent(current[1] * 10L + current[3] * 10L, sharedPreferences)));

        TextView durationTextView=(TextView) entryLayout.findViewById(R.id.usageTimeTextView);
        // current[0] is passed to formatDuration, which treats it as seconds.
        String totalStr = formatDuration((int) fgTime);
        durationTextView.setText(totalStr);

        ImageView warningImageView = (ImageView) entryLayout.findViewById(R.id.warningImageView);
        String pkgname = localItem.getPackageName();
        // The warning, energy and user views are optional in the layout and are skipped when
        // absent.
        if(warningImageView!=null){
            boolean isWarningApp = false;
            // EstarService.warningApps is a static list; a linear scan marks the row when any
            // entry has the same package name.
            for (AppInfo item : EstarService.warningApps)
            {
                if (item.getPackageName().equals(pkgname))
                {
                    isWarningApp = true;
                    break;
                }
            }

            if (!isWarningApp)
                warningImageView.setVisibility(View.INVISIBLE);
            else
                warningImageView.setVisibility(View.VISIBLE);
        }

        ImageView energyImageView = (ImageView) entryLayout.findViewById(R.id.energyImageView);
        double cdf = localItem.getCdf(-1);
        if(energyImageView!=null) BatteryUtils.setBatteryRating(cdf, energyImageView);

        TextView userTextView = (TextView) entryLayout.findViewById(R.id.userTextView);
        ImageView userImageView = (ImageView) entryLayout.findViewById(R.id.userImageView);
        if(userTextView!=null) BatteryUtils.showUserInfo(localItem.getUserCount(), cdf, userImageView, userTextView);

        ImageView groupIndicator = (ImageView) entryLayout.findViewById(R.id.groupIndicator);
        // A negative isHorizontal hides the expander; 1 shows the open arrow and any other value
        // the closed one.
        if (isHorizontal < 0)
            groupIndicator.setVisibility(View.INVISIBLE);
        else
            groupIndicator.setImageResource(isHorizontal==1 ? R.drawable.expander_open : R.drawable.expander_close);

        return;
    }

    /**
     * Binds a row whose checkbox writes the package's silence flag through SilenceToggleListener.
     * imageLoader must be non-null here, because it is used without the placeholder fallback the
     * other binders have.
     */
    public static void bindSilenceRow(String title, final String pkgname, final LinearLayout entryLayout, ImageLoader imageLoader, final SharedPreferences sharedPreferences)
    {
        ImageView entryIcon = (ImageView) entryLayout.findViewById(R.id.iconImageView);
        TextView entryName = (TextView) entryLayout.findViewById(R.id.appEntryName);

        CheckBox silenceCheckBox = (CheckBox) entryLayout.findViewById(R.id.silenceCheckBox);
        silenceCheckBox
                .setOnCheckedChangeListener(new SilenceToggleListener(sharedPreferences, pkgname));

        entryName.setText(title);
        imageLoader.displayImage("icon:" + pkgname, entryIcon);
    }

    /**
     * Fills a power row with a foreground rate bar and text, foreground time, projected background
     * energy, rating, user count and expander. current needs at least four elements, and
     * getElapsedTime() divides the background figure.
     */
    public static void bindPowerEntry(AppInfo localItem, LinearLayout entryLayout, int type, int state, ImageLoader imageLoader, SharedPreferences sharedPreferences, int isHorizontal) {
        TextView entryName = (TextView) entryLayout.findViewById(R.id.appEntryName);
        ImageView entryIcon = (ImageView) entryLayout.findViewById(R.id.iconImageView);
        entryName.setText(localItem.getAppName());

        if (imageLoader == null)
            entryIcon.setImageDrawable(entryIcon.getContext().getResources().getDrawable(R.drawable.image_loading));
        else
            imageLoader.displayImage("icon:" + localItem.getPackageName(), entryIcon);

        ImageView fgBar = (ImageView) entryLayout.findViewById(R.id.fgImageView);
        long[] current = localItem.getCurrent();
        double fgPowerPerHour = 0;
        // The rate is current[1] * 10 per unit of current[0], computed only when both are
        // positive, so it never divides by zero; 60 and 3 give 200. Otherwise it stays 0, and
        // formatCurrent shows 'Unknown' when either value is zero.
        if (current[1] > 0 && current[0] > 0) {
            fgPowerPerHour = current[1] * 10.0 / current[0];
        }
        long fgTime = current[0];

        final double totalBgHour = 3600;

        // The totalBgHour factors cancel, leaving current[3] * 10 * 24,000 / getElapsedTime(). For
        // example, 720 over 86,400,000 gives 172,800,000 / 86,400,000 = 2, shown as '2mAh'.
        double bgEnergyCon = (current[3] * 10.0 / totalBgHour)
                / localItem.getElapsedTime()
                * 1000
                * totalBgHour * 24;

        int MAX_FG_POWER_PER_HOUR = 400;
        // The bar is 50 pixels wide at a rate of 400 and proportionally narrower below it, so 200
        // gives 25. Higher rates are capped at 50. The width is written straight into the existing
        // layout params.
        if (fgPowerPerHour < MAX_FG_POWER_PER_HOUR)
        {
            fgBar.getLayoutParams().width = (int) (5 * 10 * fgPowerPerHour / MAX_FG_POWER_PER_HOUR);
        }
        else
        {
            fgBar.getLayoutParams().width = 50;
        }

        TextView fgPowerCon = (TextView) entryLayout.findViewById(R.id.fgPowerTextView);
        String fgPowerStr = BatteryUtils.formatCurrent(current, fgPowerPerHour);
        fgPowerCon.setText(fgPowerStr);

        TextView fgTimeCon = (TextView) entryLayout.findViewById(R.id.fgTimeTextView);
        String fgTimeStr = formatDuration((int) fgTime);
        fgTimeCon.setText(fgTimeStr);

        TextView bgEnergyCon_textView = (TextView) entryLayout.findViewById(R.id.bgEnergyTextView);
        String bgEnergyConStr = BatteryUtils.formatEnergy(bgEnergyCon);
        bgEnergyCon_textView.setText(bgEnergyConStr);

        ImageView warningImageView = (ImageView) entryLayout.findViewById(R.id.warningImageView);
        String pkgname = localItem.getPackageName();
        if(warningImageView!=null){
            // This row type hides the warning marker whenever the view exists.
            warningImageView.setVisibility(View.INVISIBLE);
        }

        ImageView energyImageView = (ImageView) entryLayout.findViewById(R.id.energyImageView);
        double cdf = localItem.getCdf(-1);
        if(energyImageView!=null) BatteryUtils.setBatteryRating(cdf, energyImageView);

        TextView userTextView = (TextView) entryLayout.findViewById(R.id.userTextView);
        ImageView userImageView = (ImageView) entryLayout.findViewById(R.id.userImageView);
        if(userTextView!=null) BatteryUtils.showUserInfo(localItem.getUserCount(), cdf, userImageView, userTextView);

        ImageView groupIndicator = (ImageView) entryLayout.findViewById(R.id.groupIndicator);
        if (isHorizontal < 0)
            groupIndicator.setVisibility(View.INVISIBLE);
        else
            groupIndicator.setImageResource(isHorizontal==1 ? R.drawable.expander_open : R.drawable.expander_close);

        return;
    }

    /**
     * Writes each entry as 'key,value;' in HashMap iteration order, the format that parseMap reads
     * back; an empty map gives an empty string. A key containing ',' or ';' would not parse back
     * to the same entry.
     */
    static String serializeMap(HashMap hashMap) {
        String result = "";
        for (Entry<String, Float> entry : ((HashMap<String, Float>) hashMap).entrySet()) {
            result += entry.getKey() + "," + entry.getValue() + ";";
        }
        return result;
    }

    /**
     * Reads the sticky broadcast and computes the percentage the same way as getBatteryLevel, and
     * adds EXTRA_HEALTH. That is one of the BatteryManager.BATTERY_HEALTH_* constants, or -1 when
     * absent. Returns {level, health}.
     */
    public static int[] getBatteryLevelAndHealth(Context context, SharedPreferences sharedPreferences) {
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level >= 0 && scale > 0) {
            level = (int) ((double) level / (double) scale * 100.0);
        }

        int battery_health = batteryStatus.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);

        return new int[]{level, battery_health};
    }

    /**
     * Parses 'key,value;' pairs into a map. Fragments that do not split into exactly two parts,
     * such as the empty string, are skipped. A value that Float.parseFloat rejects makes the whole
     * result null rather than a partial map.
     */
    static HashMap parseMap(String str) {
        HashMap<String, Float> hashMap = new HashMap<String, Float>();
        String[] kvStrs = str.split(";");
        String kv[];
        try {
            for (String kvStr : kvStrs) {
                kv = kvStr.split(",");
                if (kv.length != 2) continue;
                hashMap.put(kv[0], Float.parseFloat(kv[1]));
            }
        } catch (NumberFormatException e) {
            hashMap = null;
        }
        return hashMap;
    }

    /**
     * A negative cdf hides the view with GONE. Otherwise ceil((1 - cdf) * 10) picks the image, so
     * a lower cdf gives a higher index: 0.75 gives ceil(2.5) = 3 and star3_bat. Indices 0 to 2
     * share star2_bat, and values outside 0 to 10, such as -5 from cdf 1.5, fall to star10_bat.
     */
    public static void setBatteryRating(double cdf, ImageView ratingImageView)
    {
        int cdf1 = 0;
        if (cdf < 0)
        {
            ratingImageView.setVisibility(View.GONE);
        }
        else
        {
            cdf1 = (int) Math.ceil((1 - cdf) * 10.0);
            switch (cdf1)
            {
                case 0:
                    ratingImageView.setImageResource(R.drawable.star2_bat);
                    break;
                case 1:
                    ratingImageView.setImageResource(R.drawable.star2_bat);
                    break;
                case 2:
                    ratingImageView.setImageResource(R.drawable.star2_bat);
                    break;
                case 3:
                    ratingImageView.setImageResource(R.drawable.star3_bat);
                    break;
                case 4:
                    ratingImageView.setImageResource(R.drawable.star4_bat);
                    break;
                case 5:
                    ratingImageView.setImageResource(R.drawable.star5_bat);
                    break;
                case 6:
                    ratingImageView.setImageResource(R.drawable.star6_bat);
                    break;
                case 7:
                    ratingImageView.setImageResource(R.drawable.star7_bat);
                    break;
                case 8:
                    ratingImageView.setImageResource(R.drawable.star8_bat);
                    break;
                case 9:
                    ratingImageView.setImageResource(R.drawable.star9_bat);
                    break;
                case 10:
                    ratingImageView.setImageResource(R.drawable.star10_bat);
                    break;
                default:
                    ratingImageView.setImageResource(R.drawable.star10_bat);
            }
        }
    }

    /**
     * A negative value hides the view. Otherwise ceil(value / 10) picks star0 to star10: 45 gives
     * ceil(4.5) = 5 and star5, 0 gives star0, and anything above 100 falls to star10.
     */
    public static void setStarRating(double group_nth, ImageView ratingImageView)
    {
        int group = 0;
        if (group_nth < 0)
        {
            ratingImageView.setVisibility(View.GONE);
        }
        else
        {
            group = (int) Math.ceil(group_nth / 10.0);
            switch (group)
            {
                case 0:
                    ratingImageView.setImageResource(R.drawable.star0);
                    break;
                case 1:
                    ratingImageView.setImageResource(R.drawable.star1);
                    break;
                case 2:
                    ratingImageView.setImageResource(R.drawable.star2);
                    break;
                case 3:
                    ratingImageView.setImageResource(R.drawable.star3);
                    break;
                case 4:
                    ratingImageView.setImageResource(R.drawable.star4);
                    break;
                case 5:
                    ratingImageView.setImageResource(R.drawable.star5);
                    break;
                case 6:
                    ratingImageView.setImageResource(R.drawable.star6);
                    break;
                case 7:
                    ratingImageView.setImageResource(R.drawable.star7);
                    break;
                case 8:
                    ratingImageView.setImageResource(R.drawable.star8);
                    break;
                case 9:
                    ratingImageView.setImageResource(R.drawable.star9);
                    break;
                case 10:
                    ratingImageView.setImageResource(R.drawable.star10);
                    break;
                default:
                    ratingImageView.setImageResource(R.drawable.star10);
            }
        }
    }

    /**
     * Maps a store category constant to its title string resource by exact, case-sensitive match.
     * Unknown strings get the same all-categories title as 'ALL', and a null category throws at
     * equals.
     */
    public static int getCategoryTitleRes(String category)
    {
        int categoryRes = R.string.category_all_title;
        if(category.equals("ALL"))
        {
            categoryRes = R.string.category_all_title;
        } else if(category.equals("BOOKS_AND_REFERENCE")) {
            categoryRes = R.string.category_book_and_reference_title;
        } else if(category.equals("COMICS")) {
            categoryRes = R.string.category_comics_title;
        } else if(category.equals("COMMUNICATION")) {
            categoryRes = R.string.category_communication_title;
        } else if(category.equals("EDUCATION")) {
            categoryRes = R.string.category_education_title;
        } else if(category.equals("ENTERTAINMENT")) {
            categoryRes = R.string.category_entertainment_title;
        } else if(category.equals("FINANCE")) {
            categoryRes = R.string.category_finance_title;
        } else if(category.equals("GAME")) {
            categoryRes = R.string.category_game_title;
        } else if(category.equals("HEALTH_AND_FITNESS")) {
            categoryRes = R.string.category_health_and_fitness_title;
        } else if(category.equals("LIBRARIES_AND_DEMO")){
            categoryRes = R.string.category_libraries_and_demo_title;
        } else if(category.equals("LIFESTYLE")) {
            categoryRes = R.string.category_lifestyle_title;
        } else if(category.equals("APP_WALLPAPER"))	{
            categoryRes = R.string.category_live_wallpaper_title;
        } else if(category.equals("MEDIA_AND_VIDEO"))	{
            categoryRes = R.string.category_media_and_video_title;
        } else if(category.equals("MEDICAL"))	{
            categoryRes = R.string.category_medical_title;
        } else if(category.equals("MUSIC_AND_AUDIO")) {
            categoryRes = R.string.category_music_and_audio_title;
        } else if(category.equals("NEWS_AND_MAGAZINES")) {
            categoryRes = R.string.category_news_and_magazines_title;
        } else if(category.equals("PERSONALIZATION")) {
            categoryRes = R.string.category_personalization_title;
        } else if(category.equals("PHOTOGRAPHY")) {
            categoryRes = R.string.category_photography_title;
        } else if(category.equals("PRODUCTIVITY")) {
            categoryRes = R.string.category_productivity_title;
        } else if(category.equals("SHOPPING")) {
            categoryRes = R.string.category_shopping_title;
        } else if(category.equals("SOCIAL")) {
            categoryRes = R.string.category_social_title;
        } else if(category.equals("SPORTS")) {
            categoryRes = R.string.category_sports_title;
        } else if(category.equals("TOOLS")) {
            categoryRes = R.string.category_tools_title;
        } else if(category.equals("TRANSPORTATION")) {
            categoryRes = R.string.category_transportation_title;
        } else if(category.equals("TRAVEL_AND_LOCAL")) {
            categoryRes = R.string.category_travel_and_local_title;
        } else if(category.equals("WEATHER")) {
            categoryRes = R.string.category_weather_title;
        } else if(category.equals("APP_WIDGETS")) {
            categoryRes = R.string.category_widgets_title;
        }

        return categoryRes;
    }
}
