/*
 * Shows a single ticket's route screen. It only inflates fragment_single_ticket_route and adds no
 * behaviour of its own.
 */
package me.busticket4;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SingleTicketRouteFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
       // attachToRoot is false because the fragment manager attaches the view itself.
       return inflater.inflate(R.layout.fragment_single_ticket_route,container,false);
    }
}
