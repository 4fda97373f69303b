package com.fendetor.moeloli.moeand;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.fendetor.moeloli.controller.PhotosController;
import com.fendetor.moeloli.fragment.PhotosFragment;

import java.io.ByteArrayOutputStream;

/**
 * Show the photos from one album(one user),
 * it's the hosting activity for PhotosFragment
 */

public class PhotosActivity extends ActionBarActivity implements PhotosFragment.OnPhotosFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos);

        // set the standard action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        MainApplication.fixedToolbarHeight(this, toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // use Weibo API to get picture uri
        String uid = getIntent().getStringExtra("uid");
        String aid = getIntent().getStringExtra("aid");
        String type = getIntent().getStringExtra("atype");
        PhotosFragment photosFragment = PhotosFragment.newInstance(
                PhotosController.getWeiboPhotosUri(uid, aid, type), true);
        fragmentManager.beginTransaction().replace(R.id.container, photosFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPhotosClicked(ImageView clickedView, int position, String uri) {
        showPhoto(this, clickedView, position, uri);
    }

    // Also MainActivity's way to show a photo of its lists.
    static void showPhoto(Activity activity, ImageView clickedView, int position, String uri) {
        Intent intent = new Intent(activity, PhotoActivity.class);
        intent.putExtra("uri", uri);
        startWithThumb(activity, intent, clickedView, position);
    }

    // Starts the activity of the intent with the item position and the clicked view's thumbnail.
    static void startWithThumb(Activity activity, Intent intent, ImageView clickedView, int position) {

        // compress the cached thumbnail to byte array, and pass to the activity
        // that is to be started
        ByteArrayOutputStream compressedBmp = new ByteArrayOutputStream();
        BitmapDrawable thumbDrawable = ((BitmapDrawable) clickedView.getDrawable());
        if (thumbDrawable != null) {
            Bitmap bitmapCache = thumbDrawable.getBitmap();
            if (bitmapCache != null)
                bitmapCache.compress(Bitmap.CompressFormat.JPEG, 90, compressedBmp);
        }

        // start the activity, pass the item position
        intent.putExtra("position", position);
        intent.putExtra("thumb", compressedBmp.toByteArray());

        ActivityOptionsCompat options =
                ActivityOptionsCompat.
                        makeSceneTransitionAnimation(activity, clickedView, "thumb");
        ActivityCompat.startActivity(activity, intent, options.toBundle());
    }

}
