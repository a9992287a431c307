/*
 * Builds the navigation drawer from whatever NavigationItem views its layout contains, forwards
 * taps to the hosting activity through NavigationDrawerListener, and highlights the item that
 * matches the activity's current list. onAttach must bind the host as the listener before any
 * click arrives, and onCreateView fills the item list that setup, setSelectedItem and
 * removeNavigation all walk. On a first launch that is not a restore from saved state, setup opens
 * the drawer once and records in shared preferences that the user has seen it.
 */
package com.lorlevio.hisn_almuslim;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lorlevio.hisn_almuslim.components.NavigationItem;

import java.util.ArrayList;
import java.util.List;

public class NavigationDrawerFragment extends Fragment implements View.OnClickListener {

    public interface NavigationDrawerListener {
        /* Handles items selections in the drawer */
        void onNavItemSelected(NavigationItem ni);

        /* Called when the drawer is opened */
        void onDrawerOpened();

        /* Called when the drawer is closed */
        void onDrawerClosed();
    }

    /**
     * Preference flag written once the drawer has been opened automatically; once true, later
     * launches skip the automatic opening.
     */
    private static final String PREF_KEY_USER_LEARNED_DRAWER = "user_learned_drawer";

    private NavigationDrawerListener mCallback;
    private List<NavigationItem> mNavItems;
    private View mDivider;
    /**
     * True when the fragment is recreated from saved state, which stops setup from opening the
     * drawer automatically on a recreation.
     */
    private boolean mFromSavedInstanceState;
    private boolean mUserLearnedDrawer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mFromSavedInstanceState = true;
        }
        mUserLearnedDrawer = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(PREF_KEY_USER_LEARNED_DRAWER, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        // The list is rebuilt on every view creation, so it holds only the items of the current
        // view hierarchy.
        mNavItems = new ArrayList<>();
        setupNavigationItems(root);
        mDivider = root.findViewById(R.id.divider_attentions);

        for (NavigationItem ni : mNavItems)
            ni.setOnClickListener(this);
        return root;
    }

    /**
     * Depth-first walk of the layout: every ViewGroup is searched recursively and never added
     * itself, and each non-group NavigationItem is collected in layout order.
     */
    private void setupNavigationItems(ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View v = vg.getChildAt(i);
            if (v instanceof ViewGroup) {
                setupNavigationItems((ViewGroup) v);
            } else if (v instanceof NavigationItem)
                mNavItems.add((NavigationItem) v);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching fails at once rather than at
        // the first click.
        try {
            mCallback = (NavigationDrawerListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement NavigationListener");
        }
    }

    @Override
    public void onClick(View v) {
        if (v instanceof NavigationItem) {
            mCallback.onNavItemSelected((NavigationItem) v);
            // The listener runs before the highlight changes; setSelectedItem ignores ids other
            // than the three list entries, so tapping any other entry leaves the current highlight
            // in place.
            setSelectedItem(v.getId());
        }
    }

    public void setup(DrawerLayout drawerLayout) {
        if (!mUserLearnedDrawer && !mFromSavedInstanceState) {
            // Open the drawer so that the user notices it
            drawerLayout.openDrawer(Gravity.START);
            // Mark that the user has learned of it
            if (!mUserLearnedDrawer) {
                mUserLearnedDrawer = true;
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                        getActivity());
                sp.edit().putBoolean(PREF_KEY_USER_LEARNED_DRAWER, true).apply();
            }
        }

        // Show the selected list
        int listContent = ((ActivityMain) getActivity()).getListContent();
        // Maps the activity's list code to an item id: 0 all azkar, 1 bookmarked, 2 history; any
        // other code gives -1, which setSelectedItem ignores. The cast requires the host to be
        // ActivityMain.
        int selectedItemId = listContent == 0 ? R.id.nav_all_azkar
                : listContent == 1 ? R.id.nav_bookmarked_azkar
                : listContent == 2 ? R.id.nav_history
                : -1;
        setSelectedItem(selectedItemId);
    }

    public void setSelectedItem(int id) {
        // Only the three list entries can be highlighted; for one of them every item is updated,
        // so the item with the matching id is selected and all others are cleared.
        if (id == R.id.nav_all_azkar || id == R.id.nav_bookmarked_azkar
                || id == R.id.nav_history) {
            for (NavigationItem ni : mNavItems) {
                ni.setSelected(id == ni.getId());
            }
        }
    }

    public void removeNavigation(int id) {
        // Acts on the first item with the id; an id that is not found changes nothing.
        for (NavigationItem ni : mNavItems) {
            if (ni.getId() == id) {
                removeNavigation(ni);
                break;
            }
        }
    }

    public void removeNavigation(NavigationItem ni) {
        ni.setVisibility(View.GONE);
        // Hiding the location entry also hides the divider looked up in onCreateView.
        if (ni.getId() == R.id.nav_location)
            mDivider.setVisibility(View.GONE);
    }
}
