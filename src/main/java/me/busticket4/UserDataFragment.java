/*
 * Shows the signed-in user's name, username, email and phone by copying them from
 * SplashActivity.user into the layout's fields. Like the other fragments, it saves
 * SplashActivity's city and carrier lists with its instance state. On recreation, it restores
 * those lists and restarts MainActivity with "self_reset" instead of filling the form.
 */
package me.busticket4;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

public class UserDataFragment extends Fragment {
    EditText name, username, phone, email;
    Intent intent,i;
    private GlobalnePromjenljive globalne_promjenljive;
    TextView edit;
    private ProgressDialog progress;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The casts throw ClassCastException if the lists are not Serializable, and the keys must
        // match those read in onActivityCreated.
        outState.putSerializable("cities", (Serializable) SplashActivity.getList());
        outState.putSerializable("carriers", (Serializable) SplashActivity.getCarriersList());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_user_data, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        progress = new ProgressDialog(getActivity());
        intent = getActivity().getIntent();
        // This cast requires the app's Application class to be GlobalnePromjenljive.
        globalne_promjenljive = (GlobalnePromjenljive) getActivity().getApplicationContext();
        edit = (TextView) getActivity().findViewById(R.id.edit);
        name = (EditText) getActivity().findViewById(R.id.name);
        username = (EditText) getActivity().findViewById(R.id.username);
        phone = (EditText) getActivity().findViewById(R.id.phone);
        email = (EditText) getActivity().findViewById(R.id.email);
        // The form is filled only on first creation. In that case SplashActivity.user must be set,
        // or these calls throw NullPointerException. On recreation the form stays unfilled and
        // MainActivity is restarted instead.
        if (savedInstanceState != null) {
            intent = new Intent(getContext(), MainActivity.class);
            intent.setAction("self_reset");
            SplashActivity.setList((List) savedInstanceState.getSerializable("cities"));
            SplashActivity.setCarriersList((List) savedInstanceState.getSerializable("carriers"));
            startActivity(intent);
        } else {
            name.setText(SplashActivity.user.getName());
            username.setText(SplashActivity.user.getUsername());
            email.setText(SplashActivity.user.getUser_email());
            phone.setText(SplashActivity.user.getUser_phone());
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }
}
