package com.ixlevan.usaclassicrock;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the station screens. onCreate sets the subclass's content view and its support Toolbar,
 * and fills the drawer with the screens of getParentClassNamesArray() that the manifest declares,
 * by their titles. After the subclass's onCreate, onPostCreate hands the toolbar colour to
 * onToolbarSwatchReady and posts onDelayedAdLoad. Dialog 4 is the error dialog.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    private final Handler handler = new Handler();
    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    /**
     * Whether the screens this one can navigate to are reachable in a navigation style. The
     * "material" style reaches them through the drawer, so it needs one of them in the build.
     */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            return "material".equals(style) && !activity.getReachableParents().isEmpty();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        setupDrawer();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        TypedArray a = obtainStyledAttributes(new int[]{android.support.v7.appcompat.R.attr.colorPrimary});
        int swatchColor = a.getColor(0, -1);
        a.recycle();
        // -1 lets the screen take the text colour from its toolbar theme.
        onToolbarSwatchReady(swatchColor, -1);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    /** Lists the drawer's screens: those of getParentClassNamesArray() that the manifest declares. */
    private List<ActivityInfo> getReachableParents() {
        List<ActivityInfo> result = new ArrayList<ActivityInfo>();
        String[] names = getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    result.add(getPackageManager().getActivityInfo(new ComponentName(this, name), 0));
                } catch (PackageManager.NameNotFoundException e) {
                    // not in this build
                }
            }
        }
        return result;
    }

    private void setupDrawer() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView list = (ListView) findViewById(R.id.drawer_list);
        if (drawerLayout == null || list == null) {
            return;
        }
        final List<ActivityInfo> screens = getReachableParents();
        List<CharSequence> titles = new ArrayList<CharSequence>();
        for (ActivityInfo info : screens) {
            titles.add(info.loadLabel(getPackageManager()));
        }
        list.setAdapter(new ArrayAdapter<CharSequence>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                startActivity(new Intent().setClassName(AndromoActivity.this, screens.get(position).name));
            }
        });
        if (toolbar != null && isParentReachable()) {
            drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(drawerToggle);
        }
    }

    protected abstract void setContentView();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /** Called once after onCreate; the screens load their ads again here. */
    public void onDelayedAdLoad() {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Finishes the menu that the screen inflated. The screens pass false for addItems; the base
     * adds no items of its own.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle != null && drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 4) {
            return new AlertDialog.Builder(this)
                    .setMessage(R.string.unable_to_get_track_info)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }
}
