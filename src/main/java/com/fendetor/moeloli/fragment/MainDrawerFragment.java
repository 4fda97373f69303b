/*
 * Builds the navigation drawer: a fixed six-row list, one row per Navigation value, whose selected
 * row is kept as an ordinal in the fragment's arguments Bundle. A row click closes the drawer,
 * moves the highlight for every destination except SEARCH and SETTINGS, and passes the chosen
 * Navigation to the host activity. setUp links the drawer to the toolbar through an
 * ActionBarDrawerToggle and looks up the host listener, so it has to run before any row is
 * clicked.
 */
package com.fendetor.moeloli.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fendetor.moeloli.moeand.R;

import java.util.ArrayList;
import java.util.List;

public class MainDrawerFragment extends Fragment
{
    public interface OnClickNavigationListener {

        void onClickNavigationItem(Navigation nav);
    }

    /**
     * Declaration order matters: row positions are compared with ordinal(), so the rows built in
     * the adapter constructor must follow this order.
     */
    public enum Navigation {

        HOME,
        EXPLORE,
        CATEGORY,
        LOCAL,
        SEARCH,
        SETTINGS,
    }

    private static final String ARG_LAST_SELECT_POS = "last_select_pos";

    private MainDrawerListAdapter mListAdapter;
    private DrawerLayout mDrawerLayout;
    private OnClickNavigationListener mListener;

    public static MainDrawerFragment newInstance(Navigation selectItem) {
        MainDrawerFragment fragment = new MainDrawerFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_LAST_SELECT_POS,selectItem.ordinal());
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Guarantees getArguments() is never null for a fragment built without newInstance, so
     * selection lookups fall back to 0, the HOME row.
     */
    public MainDrawerFragment() { setArguments(new Bundle()); }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_main_drawer, container, false);

        RecyclerView recyclerView = (RecyclerView)layout.findViewById(R.id.drawer_list);
        mListAdapter = new MainDrawerListAdapter(getActivity());
        recyclerView.setAdapter(mListAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        return layout;
    }

    class MainDrawerListAdapter extends RecyclerView.Adapter<MainDrawerListAdapter.ListViewHolder>{

        class ListViewHolder extends RecyclerView.ViewHolder {

            public final TextView textView;
            public final ImageView imageView;

            public ListViewHolder(View itemView) {
                super(itemView);

                textView = (TextView)itemView.findViewById(R.id.text_view);
                imageView = (ImageView)itemView.findViewById(R.id.image_view);

                itemView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The drawer closes on every click, including clicks ignored below;
                        // mDrawerLayout is only set by setUp.
                        mDrawerLayout.closeDrawers();

                        // getPosition can return -1 while the list is being laid out, and the
                        // range check drops such clicks.
                        int pos = getPosition();
                        if(pos < 0 || pos >= mListDatas.size()) return;
                        int lastPosition = getArguments().getInt(ARG_LAST_SELECT_POS, 0);
                        // SEARCH and SETTINGS never take the highlight, and clicking the selected
                        // row again changes nothing, yet the listener below is still told in both
                        // cases.
                        if(pos != lastPosition && pos != Navigation.SEARCH.ordinal() && pos != Navigation.SETTINGS.ordinal()) {

                            getArguments().putInt(ARG_LAST_SELECT_POS, pos);
                            // Both the old and the new row are rebound so onBindViewHolder resets
                            // setSelected on each; moving from HOME to LOCAL, for example,
                            // refreshes positions 0 and 3.
                            mListAdapter.notifyItemChanged(lastPosition);
                            mListAdapter.notifyItemChanged(pos);
                        }
                        if(null != mListener) {
                            mListener.onClickNavigationItem(mListDatas.get(pos).id);
                        }
                    }
                });
            }
        }

        /**
         * One drawer row: its destination plus the drawable and string resource ids shown for it.
         */
        class ListData {
            public Navigation id;
            public Integer drawable;
            public Integer text;

            ListData(Navigation _id, Integer _drawable, Integer _text) {
                id = _id;
                drawable = _drawable;
                text = _text;
            }
        }

        private List<ListData> mListDatas;
        private final LayoutInflater mLayoutInflate;

        MainDrawerListAdapter(Context context){

            mLayoutInflate = LayoutInflater.from(context);
            mListDatas = new ArrayList<>();
            mListDatas.add(new ListData(Navigation.HOME, R.mipmap.ic_action_home, R.string.action_home));
            mListDatas.add(new ListData(Navigation.EXPLORE, R.mipmap.ic_action_explore, R.string.action_explore));
            mListDatas.add(new ListData(Navigation.CATEGORY, R.mipmap.ic_action_sort, R.string.action_category));
            mListDatas.add(new ListData(Navigation.LOCAL, R.mipmap.ic_action_download, R.string.action_local));
            mListDatas.add(new ListData(Navigation.SEARCH, R.mipmap.ic_action_search, R.string.action_search));
            mListDatas.add(new ListData(Navigation.SETTINGS, R.mipmap.ic_action_settings, R.string.action_settings));
        }

        @Override
        public ListViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View view = mLayoutInflate.inflate(R.layout.list_item_main_drawer, parent, false);
            ListViewHolder holder = new ListViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(ListViewHolder holder, int position) {

            // The highlight is derived from the stored ordinal on each bind rather than kept in
            // the holder, so recycled views never carry a stale selection.
            holder.itemView.setSelected(getArguments().getInt(ARG_LAST_SELECT_POS, 0) == position);
            holder.imageView.setImageResource(mListDatas.get(position).drawable);
            holder.textView.setText(mListDatas.get(position).text);
        }

        @Override
        public int getItemCount() { return mListDatas.size(); }
    }

    /**
     * Must be called while the fragment is attached, since it reads getActivity(); the cast fails
     * at once when the activity does not implement OnClickNavigationListener.
     */
    public void setUp(DrawerLayout drawerLayout, Toolbar toolbar){

        try {
            mListener = (OnClickNavigationListener) getActivity();

        } catch (ClassCastException e) {
            throw new ClassCastException(getActivity().toString()
                    + " must implement OnClickNavigationListener");
        }

        mDrawerLayout = drawerLayout;

        final ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                drawerLayout,                    /* DrawerLayout object */
                toolbar,
                R.string.drawer_open,  /* "open drawer" description for accessibility */
                R.string.drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // Opening or closing the drawer asks the activity to rebuild its options menu, so
                // the menu can differ while the drawer is open.
                getActivity().supportInvalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                getActivity().supportInvalidateOptionsMenu();
            }
        };

        drawerLayout.setDrawerListener(mDrawerToggle);
        // syncState is posted rather than called now, so it runs after pending layout and reads
        // the drawer's actual open or closed state to set the toolbar indicator.
        drawerLayout.post(new Runnable() {

            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });
    }
}
