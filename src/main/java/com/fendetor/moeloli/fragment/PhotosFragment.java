/*
 * Shows a paged photo grid for one URI, with data held by the shared PhotosController. The
 * fragment registers itself as the controller's listener in onCreate and builds its adapter from
 * the controller's data for its URI. Every page request goes through shotsLoading, which sets
 * mState to Loading. The controller answers through onDataUpdateListener, which tells the adapter
 * what changed and moves mState on. Scrolling, and a short delay after each page, call
 * autoLoadNext, which asks for the next page once the grid's last item is on screen. The host
 * activity must implement OnPhotosFragmentListener.
 */
package com.fendetor.moeloli.fragment;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fendetor.moeloli.adapter.PhotosGridAdapter;
import com.fendetor.moeloli.controller.PhotosController;
import com.fendetor.moeloli.moeand.MainApplication;
import com.fendetor.moeloli.moeand.R;

public class PhotosFragment extends Fragment implements PhotosController.DataUpdateListener {

    /**
     * Idle allows another request, Loading blocks automatic requests while one is outstanding, and
     * TheEnd stops them once the data reports listEnd.
     */
    private enum State {Idle, TheEnd, Loading}

    private static final String ARG_CURRENT_ITEM = "current_item";
    private static final String ARG_URL = "url";
    private static final String ARG_ANIM = "animate";

    private GridLayoutManager mGridLayoutManager;
    private PhotosGridAdapter mPhotosGridAdapter;
    private OnPhotosFragmentListener mListener;
    private State mState = State.Idle;
    private View mRootView;

    public PhotosFragment() {
        // Required empty public constructor
    }

    /**
     * The URI selects which controller data set is shown; animate turns on the grid's layout
     * animation.
     */
    public static PhotosFragment newInstance(String url, boolean animate) {
        PhotosFragment fragment = new PhotosFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        args.putBoolean(ARG_ANIM, animate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering before the first request lets the answer to the page asked for in
        // onCreateView reach this fragment; onDestroy removes it again.
        PhotosController.getInstance().setOnDataUpdateListener(this);
        mPhotosGridAdapter = new PhotosGridAdapter(PhotosController.getInstance().getPhotosData(getPhotosUri()));
        mPhotosGridAdapter.setOnPhotoClickedListener(new PhotosGridAdapter.OnPhotoClickedListener() {
            @Override
            public void onPhotoClicked(ImageView clickedView, int position) {
                // mListener is null between onDetach and the next onAttach, so a click in that gap
                // is dropped.
                if (mListener != null)
                    mListener.onPhotosClicked(clickedView, position, getPhotosUri());
            }
        });
        // Load-more calls from the adapter go through shotsLoading, so they mark the state Loading
        // just as scroll-driven loads do.
        mPhotosGridAdapter.setOnLoadMoreListener(new PhotosGridAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                shotsLoading();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_photos, container, false);
        RecyclerView recyclerView = (RecyclerView) mRootView.findViewById(R.id.recycler_photos);

        if (getArguments() != null) {
            boolean animate = getArguments().getBoolean(ARG_ANIM);
            if (animate) {
                recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(
                        getActivity(), R.anim.list_controller));
            }
        }
        recyclerView.setAdapter(mPhotosGridAdapter);
        // Five columns when the screen is horizontal, otherwise three.
        int spanCount = MainApplication.getInstance().isScreenHorizontal() ? 5 : 3;
        mGridLayoutManager = new GridLayoutManager(getActivity(), spanCount);
        // The footer takes the whole row and every other cell one column; with 3 columns the
        // footer gets a span of 3.
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mPhotosGridAdapter.isFooter(position) ? mGridLayoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(mGridLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // 2 dp on every side, so neighbouring cells end up 4 dp apart and the outer edges
                // 2 dp from the border.
                int pxMargin = MainApplication.getInstance().dp2px(2.0f);
                outRect.left = pxMargin;
                outRect.right = pxMargin;
                outRect.bottom = pxMargin;
                outRect.top = pxMargin;
            }
        });
        // This runs on every scroll event; the state check in autoLoadNext keeps it from
        // requesting a second page while one is loading.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                autoLoadNext();
            }
        });

        // Only a fresh creation asks for the first page; a restored fragment makes no request
        // here.
        if (savedInstanceState == null) {
            shotsLoading();
        }
        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PhotosController.getInstance().removeOnDateUpdateListener(this);
    }

    @Override
    public void onDataUpdateListener(boolean success, boolean isReset, String uri) {
        if (uri != getPhotosUri())
            return;

        // Example: the data holds 40 photos and the adapter reports 31 items (30 photos plus the
        // footer), so 40 - 30 = 10 photos are announced as added.
        if (success && mPhotosGridAdapter != null) {
            if (isReset)
                mPhotosGridAdapter.notifyPhotosChanged();
            else {
                // The page appended what the data holds beyond the adapter's items (all its
                // rows but the footer): a short page announces only its own photos.
                mPhotosGridAdapter.notifyPhotosAdded(PhotosController.getInstance().getPhotosData(getPhotosUri())
                        .getPhotos().size() - (mPhotosGridAdapter.getItemCount() - 1));
                // mState leaves Loading after a non-reset update, here or on a failure below. A
                // reset keeps it at Loading, which blocks autoLoadNext until shotsLoading runs
                // again.
                mState = PhotosController.getInstance().getPhotosData(getPhotosUri()).listEnd()
                                ? State.TheEnd
                                : State.Idle;
                // After 100 ms autoLoadNext runs again, so if the new page still doesn't fill the
                // screen the next one is requested without waiting for a scroll.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        autoLoadNext();
                    }
                }, 100);
            }
        } else if (!success) {
            // A failed page leaves the list as it was: scrolling may ask for it again, and the
            // footer is bound anew, so a manual load shows its button again.
            mState = State.Idle;
            if (mPhotosGridAdapter != null)
                mPhotosGridAdapter.notifyPhotosAdded(0);
        }

        // The progress bar is hidden after any callback for this URI, whether it succeeded or
        // failed.
        ProgressBar pb = (ProgressBar)mRootView.findViewById(R.id.progress_bar);
        if (pb != null && pb.getVisibility() != View.GONE)
            pb.setVisibility(View.GONE);
    }

    /**
     * The reset data makes the controller answer with isReset, which redraws the whole grid.
     * mRootView must already exist, so this needs onCreateView to have run.
     */
    public void refreshPhotos() {
        PhotosController.getInstance().resetData(getPhotosUri());
        shotsLoading();
        ProgressBar pb = (ProgressBar)mRootView.findViewById(R.id.progress_bar);
        if (pb != null && pb.getVisibility() != View.VISIBLE)
            pb.setVisibility(View.VISIBLE);
    }

    /**
     * Loads only when the app setting allows auto loading and the state is neither Loading nor
     * TheEnd. The test passes once the first visible position plus the attached child count
     * reaches the total: with 31 items, first visible 22 and 9 children, 31 >= 31 triggers a load.
     */
    private void autoLoadNext() {
        if (MainApplication.getInstance().isAutoLoadList()
                && mState != State.Loading
                && mState != State.TheEnd) {
            int visibleItemCount = mGridLayoutManager.getChildCount();
            int totalItemCount = mGridLayoutManager.getItemCount();
            int pastVisiblesItems = mGridLayoutManager.findFirstVisibleItemPosition();

            if ( (visibleItemCount + pastVisiblesItems) >= totalItemCount )
                shotsLoading();
        }
    }

    private void shotsLoading() {
        // Set before the request so scroll events during the fetch don't ask for the same page
        // again.
        mState = State.Loading;
        PhotosController.getInstance().updateDataFromWeb(getPhotosUri());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement OnPhotosFragmentListener; any other host fails here
        // with a ClassCastException naming the activity.
        try {
            mListener = (OnPhotosFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * With no arguments the fragment falls back to the controller's type 0 URI.
     */
    public String getPhotosUri() {
        return getArguments() != null
                ? getArguments().getString(ARG_URL)
                : PhotosController.getPhotosUriByType(0);
    }

    /**
     * Gets the clicked image view, its adapter position and this fragment's URI, so the host can
     * tell which data set the position belongs to.
     */
    public interface OnPhotosFragmentListener {
        void onPhotosClicked(ImageView clickedView, int position, String uri);
    }

}
