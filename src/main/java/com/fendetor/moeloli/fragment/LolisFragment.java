/*
 * Shows the profile list held by the shared LolisController in a RecyclerView and drives its
 * paging. The fragment registers itself as the controller's update listener in onCreate and
 * removes itself in onDestroy. shotsLoading marks the state Loading and asks the controller for
 * the next page, and onDataUpdateListener turns the result back into adapter notifications and a
 * new state. Scrolling, the adapter's load-more footer and a short delayed re-check after each
 * page all go through autoLoadNext or shotsLoading, and mState keeps a second request from
 * starting while one is pending or after the end. Row clicks are forwarded to the host activity.
 */
package com.fendetor.moeloli.fragment;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.fendetor.moeloli.adapter.LolisLinearAdapter;
import com.fendetor.moeloli.controller.LolisController;
import com.fendetor.moeloli.moeand.MainApplication;
import com.fendetor.moeloli.moeand.R;

public class LolisFragment extends Fragment implements LolisController.DataUpdateListener
{
    public interface OnLolisFragmentListener {

        void onLolisClicked(ImageView sharedImageView, int pos);
    }

    /**
     * Idle allows a new page request, Loading blocks requests until a result arrives, and TheEnd
     * blocks them once listEnd reports the list complete.
     */
    private enum State {
        Idle,
        TheEnd,
        Loading,
    }

    private static final String ARG_TYPE = "type";
    private static final String ARG_ANIM = "animate";
    private static final String ARG_CURRENT_ITEM = "current_item";

    private OnLolisFragmentListener mListener;
    private LolisLinearAdapter mLolislinearAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    private State mState = State.Idle;
    private View mRootView;

    public static LolisFragment newInstance(String type, boolean anim) {
        LolisFragment fragment = new LolisFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        args.putBoolean(ARG_ANIM, anim);
        fragment.setArguments(args);

        return fragment;
    }

    public LolisFragment() { }

    /**
     * Uses mRootView, so it may only be called after onCreateView; it resets the controller's
     * data, starts a new load and shows the progress bar until onDataUpdateListener hides it.
     */
    public void refreshLolis() {

        LolisController.getInstance().resetData();
        shotsLoading();

        ProgressBar pb = (ProgressBar)mRootView.findViewById(R.id.progress_bar);
        if(null != pb) {
            if (pb.getVisibility() != View.VISIBLE) {

                pb.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LolisController.getInstance().setOnDataUpdateListener(this);

        mLolislinearAdapter = new LolisLinearAdapter(LolisController.getInstance().getLolisData());
        mLolislinearAdapter.setOnLoliClickedListener(new LolisLinearAdapter.OnLoliClickedListener() {

            @Override
            public void onLoliClicked(ImageView sharedImageView, int pos) {

                if (null != mListener) mListener.onLolisClicked(sharedImageView, pos);
            }
        });

        mLolislinearAdapter.setOnLoadMoreListener(new LolisLinearAdapter.OnLoadMoreListener() {

            @Override
            public void onLoadMore() { shotsLoading(); }
        });

        if(getArguments() != null){

            String type = getArguments().getString(ARG_TYPE);
            Log.i("LolisFragment", String.format("onCreate is called, and type is %s", type));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_lolis, container, false);

        RecyclerView recyclerView = (RecyclerView)mRootView.findViewById(R.id.recycler_lolis);
        if(getArguments() != null) {

            boolean animate = getArguments().getBoolean(ARG_ANIM);
            if(animate){

                recyclerView.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.list_controller));
            }
        }

        recyclerView.setAdapter(mLolislinearAdapter);

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLinearLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

                // Each side gets 2dp, so neighbouring rows end up 4dp apart.
                int pxMargin = MainApplication.getInstance().dp2px(2.f);

                outRect.left = pxMargin;
                outRect.right = pxMargin;
                outRect.bottom = pxMargin;
                outRect.top = pxMargin;
            }
        });
        // Every scroll step re-checks the position; autoLoadNext itself ignores calls while a load
        // is pending or the list has ended.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                super.onScrolled(recyclerView, dx, dy);

                autoLoadNext();
            }
        });

        // The first page is requested only on a fresh start, not when the fragment is recreated
        // from saved state.
        if(savedInstanceState == null){

            shotsLoading();
        }

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes the registration made in onCreate.
        LolisController.getInstance().removeOnDateUpdateListener(this);
    }

    @Override
    public void onDataUpdateListener(boolean success, boolean isReset) {

        if(success && mLolislinearAdapter != null){

            // A reset replaces the whole list, so all rows are rebound instead of announcing an
            // appended range.
            if(isReset) {

                mLolislinearAdapter.notifyLolisChanged();
            }
            else {

                // Announces only the rows that the page appended, beyond the adapter's rows but
                // the footer.
                mLolislinearAdapter.notifyLolisAdded(LolisController.getInstance().getLolisData()
                        .getLolis().size() - (mLolislinearAdapter.getItemCount() - 1));
                // With 20 rows shown before, the adapter counting 21 items with its footer, and 30
                // entries now held, the count above is 10. The state then returns to Idle, or to
                // TheEnd once listEnd holds, which stops autoLoadNext.
                mState = LolisController.getInstance().getLolisData().listEnd() ? State.TheEnd : State.Idle;

                // Rechecks 100 ms later, after the new rows are laid out, so a page too short to
                // fill the screen pulls in the next one without waiting for a scroll; the Handler
                // posts to the looper of the thread running this callback.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() { autoLoadNext(); }

                }, 100);
            }
        }
        else if(!success){

            // A failed page leaves the list as it was: scrolling may ask for it again, and the
            // footer is bound anew, so a manual load shows its button again.
            mState = State.Idle;
            if(mLolislinearAdapter != null) mLolislinearAdapter.notifyLolisAdded(0);
        }

        // The progress bar is hidden after every result, success or failure.
        ProgressBar pb = (ProgressBar)mRootView.findViewById(R.id.progress_bar);
        if(null != pb) {
            if (pb.getVisibility() != View.GONE)
                pb.setVisibility(View.GONE);
        }
    }

    private void autoLoadNext()
    {
        // Loads only when the auto-load setting is on and the state is neither Loading nor TheEnd;
        // otherwise paging waits for the footer's load-more callback or a refresh.
        if(MainApplication.getInstance().isAutoLoadList() && mState != State.Loading && mState != State.TheEnd) {

            int visibleItemCount = mLinearLayoutManager.getChildCount();
            int totalItemCount = mLinearLayoutManager.getItemCount();
            int pastVisiblesItems = mLinearLayoutManager.findFirstVisibleItemPosition();

            // True once the last laid-out row reaches the end: five children from first visible
            // position 16 give 21, which meets a total of 21 items, so the next page is requested.
            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) shotsLoading();
        }
    }

    private void shotsLoading()
    {
        // Set before the request so that scroll events arriving while it is pending do not start
        // another.
        mState = State.Loading;
        LolisController.getInstance().updateDataFromWeb();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try {
            // Fails at attach time with a ClassCastException if the host activity does not
            // implement OnLolisFragmentListener.
            mListener = (OnLolisFragmentListener) activity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so that row clicks after detaching are dropped by the null check in the click
        // listener set in onCreate.
        mListener = null;
    }
}
