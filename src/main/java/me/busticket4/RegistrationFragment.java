/*
 * Collects a new user's details, checks them on the device, then posts them as a form to the
 * doUserRegistration REST endpoint and shows the outcome as a toast through MainActivity.
 * onActivityCreated binds the views and a click listener. Each click copies the field text into
 * instance fields and checks it in a fixed order, and only a fully valid form reaches
 * getDataFromWebService. That method enqueues an OkHttp call whose callbacks run off the UI
 * thread, so they hop back with runOnUiThread before displayResultsFromWebService parses the JSON
 * reply. SplashActivity's city and carrier lists are saved with the instance state; on recreation
 * they are put back before MainActivity is started again with the "self_reset" action.
 */
package me.busticket4;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.io.Serializable;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFragment extends Fragment {

    private static final String METHOD_NAME = "doUserRegistration";
    private static final String SOAP_ACTION = GlobalnePromjenljive.ROOT_URL + '#' + METHOD_NAME;
    private static final String NAMESPACE = GlobalnePromjenljive.ROOT_URL;
    private static final String URL = GlobalnePromjenljive.ROOT_URL + "/user_data.php?wsdl";
    //Json REST service URL:
    private static final String rest_url = GlobalnePromjenljive.ROOT_URL + "/rest_user_data.php?name=doUserRegistration";
    /**
     * The EditText fields are bound in onActivityCreated. The String fields hold the text captured
     * by the latest click, and getDataFromWebService reads them later, so a click must always fill
     * them before a request is built.
     */
    EditText et_username,et_email,et_password,et_password_confimation,et_fname,et_lname,et_phone;
    String username,email,password,fname,lname,phone,password_confimation;
    private String response,resultString;
    Intent intent;
    private GlobalnePromjenljive globalne_promjenljive;
    Button confirm;
    RequestBody formBody,formPriceBody;
    /**
     * One client is created per onActivityCreated, and every submit enqueues a new call on it.
     */
    OkHttpClient client;
    Request request;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both casts throw ClassCastException if SplashActivity returns a list that is not
        // Serializable. The keys "cities" and "carriers" must match the ones read back in
        // onActivityCreated.
        outState.putSerializable("cities", (Serializable) SplashActivity.getList());
        outState.putSerializable("carriers", (Serializable) SplashActivity.getCarriersList());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_registration,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).isNetworkAvailable();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // The application object is cast directly, so the app's Application class must be
        // GlobalnePromjenljive or this line throws ClassCastException.
        globalne_promjenljive = (GlobalnePromjenljive) getActivity().getApplicationContext();
        // A non-null bundle means the fragment is being recreated. The saved lists are written
        // back into SplashActivity before MainActivity is started, so that activity sees them.
        // Setup below still runs in this case too.
        if (savedInstanceState != null) {
            intent = new Intent(getContext(), MainActivity.class);
            intent.setAction("self_reset");
            SplashActivity.setList((List) savedInstanceState.getSerializable("cities"));
            SplashActivity.setCarriersList((List) savedInstanceState.getSerializable("carriers"));
            startActivity(intent);
        }
        client= new OkHttpClient();
        // This reassigns intent to the hosting activity's own intent, so the field never keeps the
        // restart intent built above.
        intent = getActivity().getIntent();
        // The views are found through the activity rather than the fragment's root view, so these
        // ids must be unique in the activity's whole view tree.
        et_fname = (EditText) getActivity().findViewById(R.id.fname);
        et_lname = (EditText) getActivity().findViewById(R.id.lname);
        et_username = (EditText) getActivity().findViewById(R.id.username);
        et_email = (EditText) getActivity().findViewById(R.id.email);
        et_phone = (EditText) getActivity().findViewById(R.id.phone);
        et_password = (EditText) getActivity().findViewById(R.id.password);
        et_password_confimation= (EditText) getActivity().findViewById(R.id.password_conf);
        confirm = (Button) getActivity().findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked on each click. When the device is offline, no field is
                // read and only the alert is shown.
                if (globalne_promjenljive.isNetworkAvailable()) {
                    username = et_username.getText().toString();
                    fname = et_fname.getText().toString();
                    lname = et_lname.getText().toString();
                    email = et_email.getText().toString();
                    phone = et_phone.getText().toString();
                    password = et_password.getText().toString();
                    password_confimation = et_password_confimation.getText().toString();
                    // matches("") is true only for an empty string, so whitespace such as " "
                    // passes. The checks stop at the first failure: with username and email both
                    // empty, only username gets the error. Phone is never checked and may be sent
                    // empty.
                    if (username.matches("")) {
                        et_username.setError(getResources().getString(R.string.field_required));
                    } else if (fname.matches("")) {
                        et_fname.setError(getResources().getString(R.string.field_required));
                    } else if (email.matches("") || !isEmailValid(email)) {
                        et_email.setError(getResources().getString(R.string.field_required));
                    } else if (lname.matches("")) {
                        et_lname.setError(getResources().getString(R.string.field_required));
                    } else if (password.matches("")) {
                        et_password.setError(getResources().getString(R.string.field_required));
                    }else if(!password.equals(password_confimation)){
                        et_password.setError(getResources().getString(R.string.password_mismatch));
                    }else {
                        getDataFromWebService();
                    }
                }else{
                    // The alert's OK button only dismisses it and starts no retry.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.app_name))
                            .setMessage(getResources().getString(R.string.internet_error))
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Nothing! just close.
                                }
                            })
                            .show();
                }
            }
        });
    }

    //Function to validate the email address
    boolean isEmailValid(CharSequence email) {
        // A null value returns false before the matcher runs. matches() requires the whole string
        // to fit the pattern, not just part of it.
        return (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }

    private void getDataFromWebService() {
        // The body is form-urlencoded. It carries the values from the last valid click plus the
        // app language under the key "jezik".
        formBody= new FormEncodingBuilder()
                .add("fname", String.valueOf(fname))
                .add("lname", String.valueOf(lname))
                .add("username", String.valueOf(username))
                .add("email", String.valueOf(email))
                .add("password", String.valueOf(password))
                .add("phone", String.valueOf(phone))
                .add("jezik", String.valueOf(globalne_promjenljive.getLang()))
                .build();
        final Request request = new Request.Builder()
                .url(rest_url)
                .post(formBody)
                .build();
        // enqueue returns at once. Both callbacks run on an OkHttp background thread, which is why
        // each UI update is posted through runOnUiThread.
        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // getActivity() is null once the fragment has been detached while the call
                        // was in flight, and the failure is then dropped without a toast.
                        if (getActivity() == null) {
                            return;
                        }
                        e.printStackTrace();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) getActivity()).showToastMessage(getResources().getString(R.string.error_try_again));
                            }
                        });
                    }
                    @Override
                    public void onResponse(Response response) throws IOException {
                        if (getActivity() == null) {
                            // The body is closed even when the result is dropped, so the
                            // connection is released.
                            response.body().close();
                            return;
                        }
                        // isSuccessful is true only for status codes 200 to 299. Any other status
                        // shows the generic error and discards the body.
                        if (!response.isSuccessful()) {
                            response.body().close();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity)getActivity()).showToastMessage(getResources().getString(R.string.error_try_again));
                                }
                            });
                        } else {
                            //Now parse the result:
                            final String responseData = response.body().string();
                            // The body is read into a String here on the background thread,
                            // because string() blocks on I/O and can be read only once. Only the
                            // finished String is handed to the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    displayResultsFromWebService(responseData);
                                }
                            });

                        }
                    }
                });
    }

    /**
     * Runs on the UI thread. A true "success" shows the local mail_sent text instead of the
     * server's message. Otherwise the server's "message" is shown. optBoolean gives false and
     * optString gives "" when the key is missing. A body that is not JSON shows error_try_again.
     */
    private void displayResultsFromWebService(String responseData) {
        // Because the catch block returns, myObject is always non-null below.
        JSONObject myObject = null;
        try {
            myObject = new JSONObject(responseData);
        } catch (JSONException e) {
            e.printStackTrace();
            ((MainActivity) getActivity()).showToastMessage(getResources().getString(R.string.error_try_again));
            return;
        }
        // {"success":true,"message":"x"} shows mail_sent, and {"success":false,"message":"Taken"}
        // shows "Taken". optBoolean also turns the string "true" into true.
        if (myObject.optBoolean("success")){
            ((MainActivity) getActivity()).showToastMessage(getResources().getString(R.string.mail_sent));
        }else{
            ((MainActivity) getActivity()).showToastMessage(myObject.optString("message"));

        }
    }
}
