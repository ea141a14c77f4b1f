/*
 * Asks the doPasswordReset REST endpoint to reset a password for an email address, and shows the
 * server's reply as a toast through MainActivity. It uses the same flow as registration. A click
 * checks connectivity and validates the single email field, hides the keyboard, and calls
 * getDataFromWebService. That method posts the email and language with OkHttp and moves the reply
 * back to the UI thread for displayResultsFromWebService. The city and carrier lists in
 * SplashActivity are saved and restored across recreation, and MainActivity is restarted with
 * "self_reset".
 */
package me.busticket4;

import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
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

public class ResetPasswordFragment extends Fragment {
    private static final String METHOD_NAME = "doPasswordReset";
    private static final String SOAP_ACTION = GlobalnePromjenljive.ROOT_URL + '#' + METHOD_NAME;
    private static final String NAMESPACE = GlobalnePromjenljive.ROOT_URL;
    private static final String URL = GlobalnePromjenljive.ROOT_URL + "/user_data.php?wsdl";
    private static final String rest_url = GlobalnePromjenljive.ROOT_URL + "/rest_user_data.php?name=doPasswordReset";
    /**
     * email holds the text from the latest valid click, and getDataFromWebService reads it when
     * building the form.
     */
    EditText et_email;
    String email;
    Button confirm;
    private String response,resultString;
    RequestBody formBody,formPriceBody;
    OkHttpClient client;
    Request request;
    Context context;
    private GlobalnePromjenljive globalne_promjenljive;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both casts fail with ClassCastException if the lists returned are not Serializable. The
        // keys must match those read back in onActivityCreated.
        outState.putSerializable("cities", (Serializable) SplashActivity.getList());
        outState.putSerializable("carriers", (Serializable) SplashActivity.getCarriersList());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reset_password,container,false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        context = getActivity().getApplicationContext();
        // The application object must be a GlobalnePromjenljive, or this cast throws.
        globalne_promjenljive = (GlobalnePromjenljive) getActivity().getApplicationContext();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        // On recreation, the saved lists go back into SplashActivity before MainActivity is
        // started, and the lines below still run afterwards.
        if (savedInstanceState != null) {
            Intent intent = new Intent(getContext(), MainActivity.class);
            intent.setAction("self_reset");
            SplashActivity.setList((List) savedInstanceState.getSerializable("cities"));
            SplashActivity.setCarriersList((List) savedInstanceState.getSerializable("carriers"));
            startActivity(intent);
        }
        // These views are looked up in the activity's view tree, so the ids must be unique there.
        et_email = (EditText) getActivity().findViewById(R.id.email);
        confirm = (Button) getActivity().findViewById(R.id.confirm);
        client = new OkHttpClient();
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the device is offline, the field is not read and only the alert appears.
                if (globalne_promjenljive.isNetworkAvailable()) {
                    email = et_email.getText().toString();
                    // Empty input, or input that Patterns.EMAIL_ADDRESS rejects such as
                    // "user@mail", gets field_required and no request is sent.
                    if (email.matches("") || !isEmailValid(email)) {
                        et_email.setError(getString(R.string.field_required));
                    } else {
                        // The keyboard is hidden from the email field's window before the request
                        // starts. Flag 0 passes no extra hide options.
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(et_email.getWindowToken(), 0);
                        getDataFromWebService();
                    }
                }else{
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
        // Null returns false without running the matcher, and the whole string must fit the
        // pattern.
        return (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }

    private void getDataFromWebService() {
        // The form-urlencoded body has only two keys: email and the language under "jezik".
        formBody= new FormEncodingBuilder()
                .add("email", String.valueOf(email))
                .add("jezik", String.valueOf(globalne_promjenljive.getLang()))
                .build();
        final Request request = new Request.Builder()
                .url(rest_url)
                .post(formBody)
                .build();
        // Callbacks arrive on an OkHttp worker thread, so every UI update is posted through
        // runOnUiThread.
        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // A detached fragment has no activity, so the failure is dropped.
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
                            // Closing the unread body releases the connection when the result is
                            // discarded.
                            response.body().close();
                            return;
                        }
                        // A response outside 200 to 299 shows the generic error_try_again text and
                        // its body is closed unread.
                        if (!response.isSuccessful()) {
                            response.body().close();
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                             ((MainActivity) getActivity()).showToastMessage(getResources().getString(R.string.error_try_again));
                                }
                            });
                        } else {
                            //Now parse the result:
                            final String responseData = response.body().string();
                            // The body is read once on the worker thread, and only the resulting
                            // String is passed to the UI thread.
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
     * Runs on the UI thread. A body that is not JSON shows error_try_again. Otherwise both
     * branches show the server's "message" text, so success and failure differ only in that text,
     * and a missing key shows "".
     */
    private void displayResultsFromWebService(String responseData) {
        JSONObject myObject = null;
        try {
            myObject = new JSONObject(responseData);
        } catch (JSONException e) {
            e.printStackTrace();
            ((MainActivity) getActivity()).showToastMessage(getResources().getString(R.string.error_try_again));
            return;
        }
        if (myObject.optBoolean("success")) {
            ((MainActivity) getActivity()).showToastMessage(myObject.optString("message"));
        }else{
            ((MainActivity) getActivity()).showToastMessage(myObject.optString("message"));
        }
    }
}
