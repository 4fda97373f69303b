/*
 * Feeds a RecyclerView grid with one thumbnail per PhotosData photo, plus one trailing footer row
 * that offers or reports loading more. mCount caches the photo count and drives getItemCount and
 * isFooter, so notifyPhotosAdded or notifyPhotosChanged must follow every change to the list. Each
 * thumbnail URL is one of two base addresses joined with the photo's name, chosen by the app's
 * thumbnail-resolution setting. Each row's height is recomputed on every bind from the screen
 * width and orientation. Thumbnail taps go to the photo listener, and footer taps disable the
 * footer and go to the load-more listener.
 */
package com.fendetor.moeloli.adapter;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.fendetor.moeloli.data.PhotosData;
import com.fendetor.moeloli.moeand.BitmapLruCache;
import com.fendetor.moeloli.moeand.MainApplication;
import com.fendetor.moeloli.moeand.R;

public class PhotosGridAdapter extends RecyclerView.Adapter<PhotosGridAdapter.MyViewHolder> {
    private PhotosData mPhotosData;
    /**
     * Cached photo count. Until a notify method runs it can lag behind the data, hiding new photos
     * and leaving the footer at the old position.
     */
    private int mCount;
    private static final int TYPE_THUMB=0;
    private static final int TYPE_FOOTER=1;
    /**
     * One loader and cache per adapter, shared by all thumbnail holders.
     */
    private ImageLoader mImageLoader=new ImageLoader(MainApplication.getInstance().getRequestQueue(),
            new BitmapLruCache(BitmapLruCache.PHOTO_GRID_MEM_CACHE));
    private OnLoadMoreListener mLoadMoreListener;
    private OnPhotoClickedListener mPhotoClickedListener;
    /**
     * Only the prefix differs between the two addresses; the photo name is appended at bind time.
     */
    private static final String THUMB_URL_WIFI="http://ww1.sinaimg.cn/bmiddle/";
    private static final String THUMB_URL_3G="http://ww1.sinaimg.cn/small/";


    public interface OnLoadMoreListener {
        public void onLoadMore();
    }
    public interface OnPhotoClickedListener{
        public void onPhotoClicked(ImageView imageView,int position);
    }

    class MyViewHolder extends RecyclerView.ViewHolder{
        public NetworkImageView networkImageView;
        public TextView textView;
        public int viewType;

        public MyViewHolder(View itemView,int viewType) {
            super(itemView);
            this.viewType=viewType;
            if(viewType==TYPE_THUMB) {
                networkImageView = (NetworkImageView) itemView.findViewById(R.id.thumb);
                // If the layout lacks the thumb view, the holder gets no click handler.
                if(networkImageView!=null){
                    networkImageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is read at tap time, so inserts above the row do not
                            // make it stale; NO_POSITION and out-of-range values are dropped.
                            int pos=getPosition();
                            if(mPhotoClickedListener!=null&&pos!=RecyclerView.NO_POSITION) {
                                if (pos >= 0 && pos < mPhotosData.getPhotos().size()) {
                                    mPhotoClickedListener.onPhotoClicked(networkImageView,pos);
                                }
                            }
                        }
                    });
                }
            }else{
                textView=(TextView)itemView.findViewById(R.id.load_more);
                if(textView!=null){
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disabling before the callback prevents duplicate load requests from
                            // repeated taps until the footer is rebound.
                            textView.setEnabled(false);
                            textView.setText(R.string.loading_more);
                            if(mLoadMoreListener!=null){
                                mLoadMoreListener.onLoadMore();
                            }
                        }
                    });
                }
            }
        }
    }

    public PhotosGridAdapter(PhotosData photosData){
            mPhotosData=photosData;
            // The photo list must exist when the adapter is built.
            mCount=mPhotosData.getPhotos().size();
    }

    @Override
    public PhotosGridAdapter.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        MainApplication app=MainApplication.getInstance();
        LayoutInflater inflater=LayoutInflater.from(app);
        View view;
        if(i==TYPE_THUMB){
            view=inflater.inflate(R.layout.photo_thumb,viewGroup,false);
        }else{
            view=inflater.inflate(R.layout.photo_footer,viewGroup,false);
        }

        return new MyViewHolder(view,i);

    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
        if(myViewHolder.viewType==TYPE_THUMB){
            // Guards against binding a position past the current list, such as after a shrink not
            // yet announced.
            if(i>=0&&i<mPhotosData.getPhotos().size()) {
                PhotosData.Photo photo = mPhotosData.getPhotos().get(i);
                // With the high-resolution setting on, the first prefix is used; otherwise the
                // second. Either way the photo name is appended.
                String url= MainApplication.getInstance().isHighResolutionThumb()?THUMB_URL_WIFI:
                        THUMB_URL_3G;
                url=url+photo.name;
                myViewHolder.networkImageView.setImageUrl(url,mImageLoader);

                //change height dynamically
                WindowManager wm=(WindowManager)MainApplication.getInstance().
                        getSystemService(Context.WINDOW_SERVICE);
                Display display=wm.getDefaultDisplay();
                int width;
                // Display.getSize exists from API 13; older devices fall back to the deprecated
                // getWidth. Both give the full display width, not the width of a grid column.
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB_MR2) {
                    Point size = new Point();
                    display.getSize(size);
                    width = size.x;
                }else{
                    width = display.getWidth();
                }

                ViewGroup.LayoutParams layoutParams = myViewHolder.networkImageView.getLayoutParams();
                // Multiplying before dividing keeps integer precision. A 1080 px portrait width
                // gives 1080*2/5 = 432, and a 1920 px landscape width gives 1920*6/25 = 460 after
                // truncation.
                if(MainApplication.getInstance().isScreenHorizontal()) {
                    layoutParams.height = width * 6 / 25;
                }else{
                    layoutParams.height = width * 2 / 5;
                }

                // Setting the params again makes the view lay out with the new height; this runs
                // on every bind because a recycled holder may carry a height from another
                // orientation.
                myViewHolder.networkImageView.setLayoutParams(layoutParams);
            }
        }else{
            if(mCount!=0&&(!MainApplication.getInstance().isAutoLoadList()||mPhotosData.listEnd())){
                if(mPhotosData.listEnd()){
                    myViewHolder.textView.setEnabled(false);
                    myViewHolder.textView.setText(R.string.load_end);
                }else {
                    myViewHolder.textView.setEnabled(true);
                    myViewHolder.textView.setText(R.string.load_click);
                }
            }else{
                myViewHolder.textView.setEnabled(false);
                myViewHolder.textView.setText(R.string.loading_more);
            }
        }
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(position)?TYPE_FOOTER:TYPE_THUMB;
    }

    @Override
    public int getItemCount() {
        // The extra row is the footer, present even when there are no photos.
        return mCount+1;
    }
    /**
     * expects number photos to have been appended to the end; e.g. a size of 30 after adding 10
     * rebinds position 20, the footer's row, as the first new one and inserts 21 to 30, the last
     * being the footer, bound anew with the state of the list.
     */
    public void notifyPhotosAdded(int number){
        // Updated first so the count reported by getItemCount matches the inserted range.
        mCount=mPhotosData.getPhotos().size();
        // the old footer's row holds the first new item, so a footer that was the first row
        // shown leaves the new items below it on screen
        notifyItemChanged(mCount-number);
        notifyItemRangeInserted(mCount-number+1,number);
    }
    public void notifyPhotosChanged(){
        mCount=mPhotosData.getPhotos().size();
        // Full rebind, for changes that are not a single append at the end.
        notifyDataSetChanged();
    }
    public boolean isFooter(int position){
        // The footer is the row right after the last photo.
        return mCount==position;
    }
    public void setOnPhotoClickedListener(OnPhotoClickedListener photoClickedListener){
        // Passing null turns thumbnail taps into no-ops.
        mPhotoClickedListener=photoClickedListener;
    }
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener){
        mLoadMoreListener=onLoadMoreListener;
    }
}
