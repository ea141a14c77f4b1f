/*
 * Adds an upcoming-tickets tab and an all-tickets tab. Whenever a tab is selected, a new child
 * fragment replaces the one in tickets_container, starting with the first tab. Reselecting a tab
 * does nothing. Each switch builds a fresh fragment, so a tab's fragment starts over each time it
 * is shown.
 */
package me.busticket4;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * "My tickets": a tab of the upcoming tickets and a tab of all tickets.
 */
public class UserHomeFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_home, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        TabLayout tabs = (TabLayout) getView().findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(R.string.upcoming_tickets));
        tabs.addTab(tabs.newTab().setText(R.string.all_tickets));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Adding the first tab already selects it, but the listener was attached after that, so
        // the first tab's content is shown here by hand.
        showTab(0);
    }

    private void showTab(int position) {
        // Uses the child manager, so the tab content goes away with this fragment. There is no
        // back stack, so back does not step through tabs.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.tickets_container, position == 0 ? new OpenTicketFragment() : new UserTicketsFragment())
                .commit();
    }
}
