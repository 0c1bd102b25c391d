/*
 * Hosts the dispatch screens as three tabs, each an embedded activity started from an Intent: the
 * full dispatch list, the agenda list and the calendar. The tabs are cleared and rebuilt in
 * onCreate and on every onResume with the full list selected, and again by selectAgendaTab. The
 * calendar tab calls selectAgendaTab when a day is tapped. mAgendaDate survives between rebuilds
 * and is passed to the agenda list as milliseconds.
 */
package com.renvorio.doforms.android.activities;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.TabHost;
import android.widget.TabWidget;

import com.renvorio.doforms.android.utilities.CommonUtils;
import com.renvorio.doforms.android.utilities.CustomLayoutUtils;
import com.renvorio.doforms.android.utilities.StringUtils;
import com.renvorio.powereqmobile.android.R;

import java.util.Calendar;

public class DispatchTabbedActivity extends TabActivity {

    private static final String ALL_TAB = "all_tab";
    private static final String AGENDA_TAB = "agenda_tab";
    private static final String CALENDAR_TAB = "calendar_tab";
    private static final String logTag = "DispatchTabbedActivity";
    /**
     * Starts at the current time and changes only through selectAgendaTab; each rebuild hands it
     * to the agenda tab.
     */
    private Calendar mAgendaDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonUtils.getInstance().setdoFormsContentView(this,
                R.layout.dispatch_tab_no_header);
        mAgendaDate = Calendar.getInstance();
        this.refreshView();
        CustomLayoutUtils.getInstance().setWallpaper(this);
    }

    @Override
    protected void onResume() {
        doFormsActivity.setLocalLanguage(this);
        // Every resume rebuilds the tabs on the full list, so an agenda selection does not survive
        // leaving and returning.
        this.refreshView();
        super.onResume();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(logTag, "onConfigurationChanged");
        TabWidget tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        CommonUtils.getInstance().adjustTabTextView(this, tabWidget);
    }

    private void refreshView() {
        // rebuilt, not added again (onCreate and every onResume come here)
        this.getTabHost().clearAllTabs();
        this.createTabs(ALL_TAB);
    }

    private void createTabs(String selectedTab) {

        final TabHost tabHost = getTabHost();
        tabHost.setBackgroundColor(Color.WHITE);
        TabWidget tabWidget = tabHost.getTabWidget();
        tabWidget.setBackgroundColor(Color.BLACK);

        // ALL TAB
        Intent appListIntent = new Intent(this, DispatchListActivity.class);
        // View type 0 is the full list and 1 is the agenda list, both shown by the same
        // DispatchListActivity.
        appListIntent.putExtra("DispatchListActivity.ViewType", 0);
        tabHost.addTab(tabHost
                .newTabSpec(ALL_TAB)
                .setIndicator(getString(R.string.dispatch_all_tab))
                .setContent(appListIntent));

        // AGENDA TAB
        Intent agendaListIntent = new Intent(this, DispatchListActivity.class);
        agendaListIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        agendaListIntent.putExtra("DispatchListActivity.ViewType", 1);
        if (mAgendaDate != null) {
            agendaListIntent.putExtra("DispatchListActivity.AgendaDate",
                    mAgendaDate.getTimeInMillis());
        }
        tabHost.addTab(tabHost
                .newTabSpec(AGENDA_TAB)
                .setIndicator(getString(R.string.dispatch_agenda_tab))
                .setContent(agendaListIntent));

        // CALENDAR TAB
        Intent calendarIntent = new Intent(this, DispatchCalendarActivity.class);
        calendarIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        tabHost.addTab(tabHost
                .newTabSpec(CALENDAR_TAB)
                .setIndicator(getString(R.string.dispatch_calendar_tab))
                .setContent(calendarIntent));

        // The tab text is adjusted after all three tabs exist, and again in onConfigurationChanged
        // after a configuration change.
        tabWidget = (TabWidget) findViewById(android.R.id.tabs);
        CommonUtils.getInstance().adjustTabTextView(this, tabWidget);
        // A null or empty tag falls back to the full-list tab.
        if (StringUtils.isNullOrEmpty(selectedTab)) {
            this.getTabHost().setCurrentTabByTag(ALL_TAB);
        } else {
            this.getTabHost().setCurrentTabByTag(selectedTab);
        }
    }

    public void selectAgendaTab(Calendar agendaDate) {
        // The date is set before the rebuild because createTabs reads it into the agenda tab's
        // intent.
        mAgendaDate = agendaDate;
        this.getTabHost().clearAllTabs();
        this.createTabs(AGENDA_TAB);
    }
}
