/*
 * Shows the help screen. It sets up a toolbar with the app name and an up arrow, binds a checkbox
 * to a stored preference, and opens the guide from a floating button.
 */
package com.brisatix.estar.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.CheckBox;

import com.brisatix.estar.R;

public class HelpActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private void setUpToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.white_opaque));
        if(toolbar!=null){
            setSupportActionBar(toolbar);
            // getSupportActionBar() is called after setSupportActionBar so it returns the bar
            // backed by this toolbar.
            getSupportActionBar().setTitle(R.string.app_name);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
    @Override
    public void onCreate(
            Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        setUpToolbar();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        CheckBox checkBox = (CheckBox)findViewById(R.id.showLocalSampleCheckBox);
        // The box shows the inverse of the "show-local-sample" flag, which defaults to true, so it
        // starts unchecked; checking it stores false through the listener.
        checkBox.setChecked(!preferences.getBoolean("show-local-sample", true));
        checkBox.setOnCheckedChangeListener(new LocalSampleCheckListener(this, preferences));
        FloatingActionButton floatingActionButton = (FloatingActionButton) findViewById(R.id.guideButton);
        floatingActionButton.setOnClickListener(new GuideButtonListener(this));
    }
}
