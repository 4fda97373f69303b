/*
 * Shows the photos of one list, looked up in PhotosController by the "uri" extra, as a swipeable
 * full-screen pager and offers share, save, set-as-wallpaper and open-the-owner's-page actions on
 * the photo in view. The inner adapter sizes itself from the controller's list for that uri and
 * re-reads the size whenever the controller calls back through the listener registered in onCreate
 * and removed in onDestroy. Each page starts with either the thumbnail passed in the intent (first
 * page of a fresh start only) or the launcher icon. The large image is fetched with Volley's
 * ImageLoader, 500 ms after the first page is built or when a page is selected, and the page's
 * image view is tagged with its URL once it arrives. Wallpaper setting goes through the crop
 * library: beginCrop starts it and onActivityResult hands its result to handleCrop.
 */
package com.fendetor.moeloli.moeand;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.fendetor.moeloli.controller.PhotosController;
import com.fendetor.moeloli.data.PhotosData;
import com.fendetor.moeloli.libs.ExtendedViewPager;
import com.fendetor.moeloli.libs.TouchImageView;
import com.soundcloud.android.crop.Crop;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Photo details activity.
 */

public class PhotoActivity extends ActionBarActivity implements PhotosController.DataUpdateListener {

    /**
     * Uses the application's shared request queue with its own memory LRU cache sized by
     * PHOTO_DETAIL_MEM_CACHE.
     */
    private ImageLoader mImageLoader;   // image loader

    private ExtendedViewPager mViewPager;   // photos carousel
    private TouchImageAdapter mImageAdapter;    // photos view adapter

    /**
     * Key for every PhotosController lookup here, so the adapter, the page listener and the menu
     * actions all read the same list.
     */
    private String mUri;    // photos' uri

    // the photos' urls of small and large resolution
    private static final String SMALL_PHOTO_URL = "http://ww1.sinaimg.cn/mw690/";
    /**
     * A photo's name is appended to one of these two prefixes; loadLargeImage picks the prefix
     * from the heap limit.
     */
    private static final String PHOTO_URL = "http://ww1.sinaimg.cn/large/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);

        // get the intent
        mUri = getIntent().getStringExtra("uri");

        // get image loader
        mImageLoader = new ImageLoader(MainApplication.getInstance().getRequestQueue(),
                new BitmapLruCache(BitmapLruCache.PHOTO_DETAIL_MEM_CACHE));

        // set the standard action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.app_bar);
        MainApplication.fixedToolbarHeight(this, toolbar);
        setSupportActionBar(toolbar);
        // The up arrow arrives as android.R.id.home, which onOptionsItemSelected answers with
        // finish().
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // hide the action bar initially
        getSupportActionBar().hide();

        // view pager
        mViewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
        // mUri must already be set, because the constructor reads the photo count for it. Passing
        // true only without saved state lets the first page show the intent's thumbnail on a fresh
        // start; after recreation every page starts from the placeholder.
        mImageAdapter = new TouchImageAdapter(savedInstanceState == null);
        mViewPager.setAdapter(mImageAdapter);

        // set page come from intent data
        int position = getIntent().getIntExtra("position", 0);
        // Pages that don't exist yet make findViewById return null, so the early selection does
        // nothing; the first page the adapter builds gets its large image from the delayed post in
        // instantiateItem instead.
        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // lazy load the large images when swipe, must use "findViewById"
                View selectedView = mViewPager.findViewById(position);
                if (selectedView != null) {
                    ProgressBar pb = (ProgressBar) selectedView.findViewById(R.id.progress_bar);
                    pb.setVisibility(View.VISIBLE);
                    TouchImageView iv = (TouchImageView) selectedView.findViewById(R.id.view_photo);
                    List<PhotosData.Photo> photos = PhotosController.getInstance().getPhotosData(mUri).getPhotos();
                    // Skips loading if the list no longer has an entry for this position.
                    if (position >= 0 && position < photos.size())
                        loadLargeImage(iv, photos.get(position), pb);
                }
            }
        });
        mViewPager.setCurrentItem(position);
        // Matches the transition name the launching code gives the clicked thumbnail, so the
        // shared-element animation lands on the pager.
        ViewCompat.setTransitionName(mViewPager, "thumb");

        // listen to data update
        PhotosController.getInstance().setOnDataUpdateListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops controller callbacks into a destroyed activity; the method name is used as
        // spelled.
        PhotosController.getInstance().removeOnDateUpdateListener(this);
    }

    @Override
    public void onDataUpdateListener(boolean updateStatus, boolean moreLoaded, String fromUri) {
        // All three arguments are ignored; any update just re-reads the count and refreshes the
        // pager.
        mImageAdapter.notifyPhotosChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_photo, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        int currentViewPos = mViewPager.getCurrentItem();
        List<PhotosData.Photo> photos = PhotosController.getInstance().getPhotosData(mUri).getPhotos();
        // With an empty list or a page index past the end, for example item 5 of 3 photos, none of
        // the actions below run.
        if (photos.size() == 0 || currentViewPos >= photos.size())
            return super.onOptionsItemSelected(item);
        final PhotosData.Photo currentPhoto = photos.get(currentViewPos);

        if (id == R.id.action_share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Shares whatever bitmap the current page shows, thumbnail, placeholder or large
            // image, written to a file by getCurrentImageUri; a null uri makes the share do
            // nothing.
            Uri uri = getCurrentImageUri();
            if (uri != null) {
                intent.setType("image/jpg");
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                if (intent.resolveActivity(getPackageManager()) != null)
                    startActivity(intent);
                else
                    Toast.makeText(this, R.string.action_share_not_found, Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.action_download) {
            // Downloads are grouped in a subfolder named by the owner's user_id, and the file
            // takes the photo's name.
            File dir = new File(MainApplication.getInstance().getPhotoDownloadDir(),
                    currentPhoto.user_id);
            // until the large image is set and tags its view, the view holds only the thumbnail
            // or the placeholder, which is not the photo to save
            if (mImageAdapter.getCurrentView().findViewById(R.id.view_photo).getTag() == null)
                Toast.makeText(this, R.string.action_download_prompt_fail, Toast.LENGTH_SHORT).show();
            else if (dir.exists() || (!dir.exists() && dir.mkdirs())) {
                // Opening the output stream in the default write mode truncates any earlier file
                // with the same name.
                Uri uri = Uri.fromFile(new File(dir, currentPhoto.name));
                OutputStream outputStream = null;
                try {
                    outputStream = getContentResolver().openOutputStream(uri);
                    if (outputStream != null) {
                        TouchImageView imgView = (TouchImageView) mImageAdapter.getCurrentView().findViewById(R.id.view_photo);
                        if (imgView != null) {
                            Bitmap bitmap = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
                            // Saves a JPEG re-encoding at quality 90 of the displayed bitmap, not
                            // the bytes that were downloaded.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
                            Toast.makeText(this, String.format(getString(R.string.action_download_prompt_success), dir.toString()), Toast.LENGTH_SHORT).show();
                        }
                    }
                } catch (IOException e) {
                    Toast.makeText(this, R.string.action_download_prompt_fail, Toast.LENGTH_SHORT).show();
                    // The fallback text keeps the logged message non-null, since Log does not
                    // accept a null message.
                    Log.e("Cannot open file: " + uri, e.getMessage() != null ? e.getMessage() :
                            "(PhotoActivity:onOptionsItemSelected)--empty message");
                } finally {
                    // Runs on success and failure alike; a failing close is ignored so it cannot
                    // hide the earlier outcome.
                    try {
                        if (outputStream != null)
                            outputStream.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
        } else if (id == R.id.action_wallpaper) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.action_wallpaper);
            builder.setMessage(R.string.action_wallpaper_prompt);
            builder.setPositiveButton(R.string.button_setting, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The crop source is the bitmap currently shown; beginCrop does nothing when
                    // no uri could be made.
                    beginCrop(getCurrentImageUri());
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (id == R.id.action_weibo) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.action_weibo);
            builder.setMessage(R.string.action_weibo_prompt);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    // Builds the owner's mobile profile address from user_id and lets any app that
                    // handles viewing it open it.
                    intent.setData(Uri.parse(String.format("http://m.weibo.cn/u/%s", currentPhoto.user_id)));
                    intent.setAction(Intent.ACTION_VIEW);
                    if (intent.resolveActivity(getPackageManager()) != null)
                        startActivity(intent);
                    else
                        Toast.makeText(PhotoActivity.this, R.string.action_browser_not_found, Toast.LENGTH_SHORT).show();
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else if (id == android.R.id.home)
            finish();

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Only results carrying the crop library's request code are handled; anything else is
        // ignored.
        if (requestCode == Crop.REQUEST_CROP)
            handleCrop(resultCode, result);
    }

    /*
        get the photo by the image adapter's ViewPager position
        the photo should be the one which is shown
     */
    private Uri getCurrentImageUri() {
        // Stays null when no page has become primary yet or the page has no image view.
        Uri uri = null;
        View currentView = mImageAdapter.getCurrentView();
        if (currentView != null) {
            TouchImageView imgView = (TouchImageView) currentView.findViewById(R.id.view_photo);
            if (imgView != null) {
                Bitmap bitmap = ((BitmapDrawable) imgView.getDrawable()).getBitmap();
                // Every call writes under the same name, so the file reflects the most recent
                // call.
                uri = MainApplication.getInstance().getUriFromBitmap(bitmap, "current.jpg");
            }
        }
        return uri;
    }

    private void beginCrop(Uri uri) {
        // The crop always writes to one fixed file in the disk cache; its aspect ratio comes from
        // getCropAspectByMode, and the result returns through onActivityResult.
        Uri destination = Uri.fromFile(MainApplication.getInstance().getDiskCacheDir("cropped.jpg"));
        if (uri != null) {
            Point aspect = MainApplication.getInstance().getCropAspectByMode();
            new Crop(uri).output(destination).withAspect(aspect.x, aspect.y).start(this);
        }
    }

    private void handleCrop(int resultCode, Intent result) {
        if (resultCode == RESULT_OK) {
            try {
                WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
                Bitmap bitmap = MainApplication.getInstance().getBitmapFromUri(Crop.getOutput(result));
                // Half the crop's width is passed twice with zeros for the other two values, so a
                // 1080-pixel-wide crop passes 540 and 540.
                if (MainApplication.getInstance().isSingleCropMode() && !MainApplication.getInstance().isScreenHorizontal()) {
                    // portrait mode and only one screen, so pad the image to
                    // make two screen have the same wallpaper(the single picture)
                    Bitmap finalBitmap = MainApplication.getInstance().padBitmap(
                            bitmap, bitmap.getWidth() / 2, bitmap.getWidth() / 2, 0, 0);
                    wallpaperManager.setBitmap(finalBitmap);
                } else
                    wallpaperManager.setBitmap(bitmap);
                Toast.makeText(MainApplication.getInstance(), R.string.set_wallpaper_success, Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Log.i("SetWallpaper", "set wallpaper failed!");
                Toast.makeText(MainApplication.getInstance(), R.string.set_wallpaper_fail, Toast.LENGTH_SHORT).show();
            } catch (OutOfMemoryError e) {
                Log.e("padBitmap Error:", e.getMessage() != null ? e.getMessage() :
                        "(PhotoActivity:handleCrop)--empty message");
                Toast.makeText(MainApplication.getInstance(), R.string.set_wallpaper_fail, Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == Crop.RESULT_ERROR) {
            // Falls back to a fixed text when the crop error carries no message.
            String errMsg = Crop.getError(result).getMessage();
            if (errMsg == null)
                errMsg = "crop error!";
            Toast.makeText(this, errMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The threshold is 34 × 1024 × 1024 = 35,651,584 bytes; a device whose heap limit is 32 MB
     * (33,554,432 bytes) falls below it and gets the smaller-resolution prefix.
     */
    private void loadLargeImage(final TouchImageView imageView, PhotosData.Photo photo, final ProgressBar pb) {
        // load higher resolution image when image is shown, if the device
        // has at least 34M memory space, we load the larger one, or
        // choose lower resolution
        final String imgUrl = (Runtime.getRuntime().maxMemory() < 34 * 1024 * 1024 ?
                SMALL_PHOTO_URL : PHOTO_URL) + photo.name;
        mImageLoader.get(imgUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                // Volley can first answer immediately with a null bitmap when the image is not
                // cached, then again once it loads; only a real bitmap replaces the page image.
                if (response.getBitmap() != null) {
                    imageView.setImageBitmap(response.getBitmap());
                    // The tag marks that the large image is in place; the download action refuses
                    // to save until it is set.
                    imageView.setTag(imgUrl);
                    pb.setVisibility(View.GONE);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                // An out-of-memory cause gets its own prompt, every other error the network
                // prompt; the spinner is hidden in both cases.
                if (error.getCause() != null && error.getCause().getClass().equals(OutOfMemoryError.class))
                    Toast.makeText(MainApplication.getInstance(), R.string.memory_not_enough, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(MainApplication.getInstance(), R.string.network_error_prompt, Toast.LENGTH_SHORT).show();
                pb.setVisibility(View.GONE);
            }
        });
    }

    /*
        The image adapter is the PagerAdapter for the view pager
     */
    private class TouchImageAdapter extends PagerAdapter {

        /**
         * Set by setPrimaryItem; null until the pager has chosen a primary page.
         */
        private View mCurrentView;  // the current view
        private boolean mNewActivity;   // first load of the activity
        /**
         * Cached so the count the pager sees only changes together with notifyDataSetChanged,
         * which ViewPager requires.
         */
        private int mCount; // the count of the photos
        /**
         * Lets only the first page built get the delayed load; later pages wait for
         * onPageSelected.
         */
        private boolean mFirstCache;    // first cache for delay loading

        public TouchImageAdapter(boolean newActivity) {
            mNewActivity = newActivity;
            mFirstCache = true;
            mCount = PhotosController.getInstance().getPhotosData(mUri).getPhotos().size();
        }

        public void notifyPhotosChanged() {
            mCount = PhotosController.getInstance().getPhotosData(mUri).getPhotos().size();
            // The count must be updated before notifying, since the pager reads getCount during
            // the refresh.
            notifyDataSetChanged();
        }

        public View getCurrentView() {
            return mCurrentView;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            LayoutInflater inflater = LayoutInflater.from(container.getContext());
            View itemView = inflater.inflate(R.layout.photo_page, container, false);
            // Lets the page-change listener find this page with findViewById(position).
            itemView.setId(position);
            container.addView(itemView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            // set the photo indicator text, like "1/9", "2/9"
            TextView textIndicator = (TextView) itemView.findViewById(R.id.text_indicator);
            // Shows position plus one over the list size, so position 0 of 9 photos reads "1 / 9".
            textIndicator.setText(String.format("%d / %d", position + 1, PhotosController.getInstance().getPhotosData(mUri).getPhotos().size()));

            // show thumbnail when activity starts
            final TouchImageView img = (TouchImageView) itemView.findViewById(R.id.view_photo);
            // The flag is cleared on first use, so only the first page built shows the intent's
            // thumbnail.
            if (mNewActivity) {
                // only the first item shows the thumbnail
                mNewActivity = false;
                try {
                    // get the thumbnail compressed in byte array
                    byte[] byteArray = getIntent().getByteArrayExtra("thumb");
                    // reconstruct the bitmap and set it to the ImageView
                    Bitmap bitmapCache = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                    // An empty thumbnail array, which the launcher sends when the clicked view had
                    // no drawable, decodes to null and falls back to the placeholder.
                    if (bitmapCache != null)
                        img.setImageBitmap(bitmapCache);
                    else
                        img.setImageResource(R.mipmap.ic_launcher);
                } catch (OutOfMemoryError e) {
                    img.setImageResource(R.mipmap.ic_launcher);
                    Log.e("OutOfMemoryError:", e.getMessage() != null ? e.getMessage() :
                            "(PhotoActivity:instantiateItem)--empty message");
                }
            } else
                img.setImageResource(R.mipmap.ic_launcher);
            // click the image to show/hide the action bar
            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getSupportActionBar().isShowing())
                        getSupportActionBar().hide();
                    else
                        getSupportActionBar().show();
                }
            });

            // lazy load, only load image when the view is created for some time
            if (mFirstCache) {
                // Pages built later, including neighbours built ahead of a swipe, keep their
                // placeholder until they are selected.
                mFirstCache = false;
                final ProgressBar pb = (ProgressBar) itemView.findViewById(R.id.progress_bar);
                pb.setVisibility(View.VISIBLE);
                // Created on the UI thread, so the delayed load runs on the main looper where
                // views may be touched.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        List<PhotosData.Photo> photos = PhotosController.getInstance().getPhotosData(mUri).getPhotos();
                        // Checks the position against the list as it is when the delay ends, not
                        // when the page was built.
                        if (position >= 0 && position < photos.size())
                            loadLargeImage(img, photos.get(position), pb);
                    }
                }, 500);
            }
            return itemView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The item object is the page view itself, as returned by instantiateItem.
            container.removeView(((View) object));
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Keeps the page the menu actions and getCurrentImageUri act on in step with what the
            // pager shows.
            super.setPrimaryItem(container, position, object);
            // get current view
            mCurrentView = ((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Identity comparison holds because instantiateItem returns the page view as its key.
            return view == object;
        }
    }

}
