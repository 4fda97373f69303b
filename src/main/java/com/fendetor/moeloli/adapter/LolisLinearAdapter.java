/*
 * Feeds a RecyclerView with one row per entry of a LolisData list, plus one trailing footer row
 * that offers or reports loading more. mCount caches the list size and is what getItemCount and
 * isFooter read, so it has to be refreshed through notifyLolisAdded or notifyLolisChanged whenever
 * the list grows or changes. Holders are built per view type. Entry rows show an avatar, four text
 * fields and one icon, and report taps to the click listener. The footer disables itself and
 * forwards taps to the load-more listener. Avatars load through one Volley ImageLoader per
 * adapter, backed by a bitmap memory cache.
 */
package com.fendetor.moeloli.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.fendetor.moeloli.data.LolisData;
import com.fendetor.moeloli.moeand.BitmapLruCache;
import com.fendetor.moeloli.moeand.MainApplication;
import com.fendetor.moeloli.moeand.R;

public class LolisLinearAdapter extends RecyclerView.Adapter<LolisLinearAdapter.ListViewHolder> {
    private LolisData mLolisData;
    /**
     * Cached list size. Between a change to the list and the matching notify call it is stale, so
     * new entries stay hidden and the footer stays at the old size.
     */
    private int mCount;
    private static final int TYPE_THUMB=0;
    private static final int TYPE_FOOTER=1;
    /**
     * Built once per adapter, so every holder loads its avatar through the same loader and cache.
     */
    private ImageLoader mImageLoader=new ImageLoader(MainApplication.getInstance().getRequestQueue(),
            new BitmapLruCache(BitmapLruCache.PHOTO_GRID_MEM_CACHE));
    private OnLoadMoreListener mLoadMoreListener;
    private OnLoliClickedListener mLoliClickedListener;


    public interface OnLoadMoreListener {
        public void onLoadMore();
    }
    public interface OnLoliClickedListener{
        public void onLoliClicked(ImageView imageView,int position);
    }

    /**
     * The holder keeps its view type so that onBindViewHolder knows which fields were looked up; a
     * footer holder leaves the entry fields null, and an entry holder leaves textView null.
     */
    class ListViewHolder extends RecyclerView.ViewHolder{
        public NetworkImageView networkImageView;
        public TextView nameView;
        public TextView introView;
        public TextView ageView;
        public TextView placeView;
        public LinearLayout iconLayout;

        public TextView textView;
        public int viewType;

        public ListViewHolder(View itemView,int viewType) {
            super(itemView);
            this.viewType=viewType;
            if(viewType==TYPE_THUMB) {
                networkImageView = (NetworkImageView) itemView.findViewById(R.id.image_avatar);
                nameView=(TextView)itemView.findViewById(R.id.text_name);
                introView=(TextView)itemView.findViewById(R.id.text_intro);
                ageView=(TextView)itemView.findViewById(R.id.text_age);
                placeView=(TextView)itemView.findViewById(R.id.text_place);
                iconLayout=(LinearLayout)itemView.findViewById(R.id.icon_logos);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position is read when the tap happens rather than captured at bind
                        // time, so rows inserted above do not shift it; the checks drop
                        // NO_POSITION and any index past the current list.
                        int pos=getPosition();
                        if(mLoliClickedListener!=null&&pos!=RecyclerView.NO_POSITION) {
                            if (pos >= 0 && pos < mLolisData.getLolis().size()) {
                                mLoliClickedListener.onLoliClicked(networkImageView,pos);
                            }
                        }
                    }
                });
            }else{
                textView=(TextView)itemView.findViewById(R.id.load_more);
                if(textView!=null){
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Disabling and relabelling before the callback stops a second tap
                            // from starting another load; the footer comes back only when it is
                            // bound again.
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

    public LolisLinearAdapter(LolisData lolisData){
        mLolisData =lolisData;
        // The list must already exist here, since its size is read at once.
        mCount= mLolisData.getLolis().size();
    }

    @Override
    public LolisLinearAdapter.ListViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        MainApplication app=MainApplication.getInstance();
        LayoutInflater inflater=LayoutInflater.from(app);
        View view;
        // i is the view type returned by getItemViewType, not a position.
        if(i==TYPE_THUMB){
            view=inflater.inflate(R.layout.list_item_loli,viewGroup,false);
        }else{
            view=inflater.inflate(R.layout.photo_footer,viewGroup,false);
        }

        return new ListViewHolder(view,i);
    }

    @Override
    public void onBindViewHolder(ListViewHolder myViewHolder, int i) {
        if(myViewHolder.viewType==TYPE_THUMB){
            // Skips binding when the position lies past the current list, for example when the
            // list shrank before notifyLolisChanged ran.
            if(i>=0&&i<mLolisData.getLolis().size()) {
                LolisData.Loli loli = mLolisData.getLolis().get(i);
                myViewHolder.networkImageView.setImageUrl(loli.avatar_url,mImageLoader);

                myViewHolder.nameView.setText(loli.name);
                myViewHolder.introView.setText(loli.intro);
                // Joining with an empty string hands setText a CharSequence, so the value is never
                // read as a string resource id.
                myViewHolder.ageView.setText(""+loli.age);
                myViewHolder.placeView.setText(loli.livingplace);

                ImageView imageView=new ImageView(myViewHolder.iconLayout.getContext());
                imageView.setImageResource(R.drawable.weibo);
                // A 20 dp square icon with margins of a fifth of its side; at 3 pixels per dp that
                // is 60 px with 12 px on each side.
                int length=MainApplication.getInstance().dp2px(20);
                LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(length,length);
                layoutParams.setMargins(length/5,length/5,length/5,length/5);

                // A recycled holder still holds the icon from its last binding, so clearing first
                // keeps exactly one icon per row.
                myViewHolder.iconLayout.removeAllViews();
                myViewHolder.iconLayout.addView(imageView,layoutParams);
            }
        }else{
            // An empty list, or auto loading on with more to come, shows a disabled loading label.
            // Otherwise the footer shows a disabled end label or an enabled click prompt. For
            // example, with 20 entries, auto load off and more to come, it shows the prompt; with
            // 0 entries it shows loading even at the end.
            if(mCount!=0&&(!MainApplication.getInstance().isAutoLoadList()||mLolisData.listEnd())){
                if(mLolisData.listEnd()){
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
        // The extra row is the footer, so an empty list still shows one row.
        return mCount+1;
    }

    /**
     * expects number items to have been appended to the end; e.g. a size of 30 after adding 10
     * rebinds position 20, the footer's row, as the first new one and inserts 21 to 30, the last
     * being the footer, bound anew with the state of the list.
     */
    public void notifyLolisAdded(int number){
        // The count is refreshed before notifying, so getItemCount already agrees with the range
        // reported as inserted.
        mCount= mLolisData.getLolis().size();
        // the old footer's row holds the first new item, so a footer that was the first row
        // shown leaves the new items below it on screen
        notifyItemChanged(mCount-number);
        notifyItemRangeInserted(mCount-number+1,number);
    }
    public void notifyLolisChanged(){
        mCount= mLolisData.getLolis().size();
        // Rebinds everything; use this for replacement or removal, which one appended range cannot
        // describe.
        notifyDataSetChanged();
    }
    public boolean isFooter(int position){
        // The footer sits at index mCount, just after the last entry.
        return mCount==position;
    }
    public void setOnLoliClickedListener(OnLoliClickedListener onLoliClickedListener){
        // May be null; entry taps then do nothing.
        mLoliClickedListener=onLoliClickedListener;
    }
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener){
        mLoadMoreListener=onLoadMoreListener;
    }
}
