package com.cydevia.laguseventeen;
import android.app.Activity; import android.os.Bundle; import android.support.v7.app.AppCompatActivity; import android.support.v7.widget.Toolbar; import android.view.Menu; import android.view.MenuInflater;
public abstract class AndromoActivity extends AppCompatActivity {
    @Override protected void onCreate(Bundle b) { super.onCreate(b); setContentView(); if (isToolbarEnabled()) setSupportActionBar((Toolbar) findViewById(R.id.toolbar)); }
    protected abstract void setContentView(); protected void setToolbarTitle(int resId) { setTitle(resId); }
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addSettings) { return true; }
    protected void onToolbarSwatchReady(int color, int contentColor) { } public void onDelayedAdLoad() { }
    protected String getActivityTitleForAnalytics() { return ""; } protected String getActivityTypeForAnalytics() { return ""; }
    public String[] getParentClassNamesArray() { return new String[0]; } protected boolean isParentReachable() { return false; }
    protected boolean isDetailActivity() { return false; } protected boolean isToolbarEnabled() { return true; } protected boolean getHandleCustomWindowColor() { return false; }
    public static class ParentChecker { public boolean isReachable(Activity a, String flavour) { return false; } }
}
