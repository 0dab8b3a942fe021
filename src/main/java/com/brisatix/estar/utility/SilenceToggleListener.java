/*
 * Checkbox handler that keeps a per-package silence flag under the key 'silence' followed directly
 * by the package name. Unchecking writes true and checking removes the key, so a checked box means
 * the flag is absent. Each toggle is written synchronously by commit().
 */
package com.brisatix.estar.utility;

import android.content.SharedPreferences;
import android.widget.CompoundButton;

final class SilenceToggleListener implements CompoundButton.OnCheckedChangeListener
{
    final SharedPreferences sharedPreferences;
    final String pkgname;

    SilenceToggleListener(SharedPreferences sharedPreferences, String pkgname)
    {
        this.sharedPreferences = sharedPreferences;
        this.pkgname = pkgname;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        if (isChecked)
        {
            sharedPreferences.edit().remove("silence" + pkgname).commit();
        }
        else
        {
            sharedPreferences.edit().putBoolean("silence" + pkgname, true).commit();
        }
    }
}
