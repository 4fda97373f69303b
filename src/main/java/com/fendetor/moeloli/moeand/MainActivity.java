/*
 * Sets up the toolbar and the navigation drawer, starts the config download, and swaps list
 * fragments into R.id.container as drawer rows are chosen. onClickNavigationItem maps Home and
 * Explore to photo feeds of types 1 and 0 and Category to a LolisFragment, and opens the settings
 * activity for Settings. The refresh menu item reloads whichever fragment is shown. A tap in
 * either list opens a detail activity, passing the tapped thumbnail view.
 */
package com.fendetor.moeloli.moeand;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.fendetor.moeloli.controller.ConfigsController;
import com.fendetor.moeloli.controller.PhotosController;
import com.fendetor.moeloli.fragment.LolisFragment;
import com.fendetor.moeloli.fragment.MainDrawerFragment;
import com.fendetor.moeloli.fragment.PhotosFragment;

/**
 * The launcher: the navigation drawer and the list of the chosen row.
 */
public class MainActivity extends ActionBarActivity implements MainDrawerFragment.OnClickNavigationListener,
        PhotosFragment.OnPhotosFragmentListener, LolisFragment.OnLolisFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        MainApplication.fixedToolbarHeight(this, toolbar);
        setSupportActionBar(toolbar);

        MainDrawerFragment drawerFragment = (MainDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_drawer);
        drawerFragment.setUp((DrawerLayout) findViewById(R.id.drawer_layout), toolbar);

        // the cookies that every Weibo request carries
        ConfigsController.getInstance().updateDataFromWeb();

        // This runs only on a first start. After a recreation the fragment manager restores the
        // shown fragment itself, and replacing it here would reset the screen to Home.
        if (savedInstanceState == null) {
            onClickNavigationItem(MainDrawerFragment.Navigation.HOME);
        }
    }

    @Override
    public void onClickNavigationItem(MainDrawerFragment.Navigation nav) {
        Fragment fragment;
        switch (nav) {
            case HOME:
                // Home is type 1 and Explore is type 0 of getPhotosUriByType.
                fragment = PhotosFragment.newInstance(PhotosController.getPhotosUriByType(1), true);
                break;
            case EXPLORE:
                fragment = PhotosFragment.newInstance(PhotosController.getPhotosUriByType(0), true);
                break;
            case CATEGORY:
                // The fragment receives the enum constant's name, "CATEGORY".
                fragment = LolisFragment.newInstance(nav.name(), true);
                break;
            case SETTINGS:
                // Settings is a separate activity, so the method returns before the transaction
                // and the shown fragment stays in place.
                startActivity(new Intent(this, SettingsActivity.class));
                return;
            default:    // Local and Search have no screen
                return;
        }
        // replace drops the previous list fragment. No back stack entry is added, so Back does not
        // return to it.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_refresh) {
            // Both fragment types share the refresh item, so the shown fragment is looked up in
            // the container and matched by type. Any other fragment ignores the item.
            Fragment shown = getSupportFragmentManager().findFragmentById(R.id.container);
            if (shown instanceof PhotosFragment) {
                ((PhotosFragment) shown).refreshPhotos();
            } else if (shown instanceof LolisFragment) {
                ((LolisFragment) shown).refreshLolis();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPhotosClicked(ImageView clickedView, int position, String uri) {
        PhotosActivity.showPhoto(this, clickedView, position, uri);
    }

    @Override
    public void onLolisClicked(ImageView sharedImageView, int pos) {
        // LoliActivityTest checks that the resulting intent carries the "position" extra and a
        // "thumb" byte array.
        PhotosActivity.startWithThumb(this, new Intent(this, LoliActivity.class), sharedImageView, pos);
    }
}
