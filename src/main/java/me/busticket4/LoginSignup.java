/*
 * Checks the two fields when the login button is pressed and posts them, with the query language,
 * as a form to the login endpoint. OkHttp runs the call on a background thread, and the reply is
 * handed back to the UI thread. A successful JSON reply fills SplashActivity.user and the default
 * preferences, then MainActivity rebuilds the drawer and shows screen 0. Views are looked up
 * through the activity in onActivityCreated, so the layout must already be attached by then. An
 * HTTP error status shows the try-again toast; a network failure is only printed.
 */
package me.busticket4;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.okhttp.Callback;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen of the drawer: posts the username and password to the REST login endpoint and,
 * on success, stores the user where MainActivity restores it. Links open the registration and
 * the password reset in its place.
 */
public class LoginSignup extends Fragment {

    /**
     * The endpoint is picked by the name query parameter; the credentials travel in the POST body,
     * not in the URL.
     */
    private static final String rest_url = GlobalnePromjenljive.ROOT_URL + "/rest_user_data.php?name=doUserLogin";
    EditText et_username, et_password;
    String username, password;
    Button btn_login;
    TextView to_registration, to_reset_password;
    RequestBody formBody;
    OkHttpClient client;
    /**
     * Source of the query language sent as "jezik".
     */
    private GlobalnePromjenljive globalne_promjenljive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_signup, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast holds because the application context is this app's Application subclass.
        globalne_promjenljive = (GlobalnePromjenljive) getActivity().getApplicationContext();
        // A new client is built each time the activity is created; the request body is rebuilt on
        // every login.
        client = new OkHttpClient();
        et_username = (EditText) getActivity().findViewById(R.id.login_username);
        et_password = (EditText) getActivity().findViewById(R.id.login_password);
        btn_login = (Button) getActivity().findViewById(R.id.btn_login);
        to_registration = (TextView) getActivity().findViewById(R.id.to_registration);
        to_reset_password = (TextView) getActivity().findViewById(R.id.to_reset_password);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at click time, so the request carries what is typed now;
                // getDataFromWebService reads these fields.
                username = et_username.getText().toString();
                password = et_password.getText().toString();
                // matches("") is true only for an empty string, so whitespace counts as filled.
                // Only the first empty field gets the error; the password is checked once a
                // username is present.
                if (username.matches("")) {
                    et_username.setError(getResources().getString(R.string.field_required));
                } else if (password.matches("")) {
                    et_password.setError(getResources().getString(R.string.field_required));
                } else {
                    // Reached only with both fields non-empty.
                    getDataFromWebService();
                }
            }
        });
        // Replaced, not added: the two forms look their views up through the activity, so this
        // screen's views must be gone. Back returns here: MainActivity pops the back stack.
        to_registration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new RegistrationFragment());
            }
        });
        to_reset_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new ResetPasswordFragment());
            }
        });
    }

    /**
     * Shared by both links. commit is asynchronous, so the new form's views exist only once the
     * fragment manager has run the transaction.
     */
    private void show(Fragment fragment) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.relativeLayoutFrag, fragment).addToBackStack(null).commit();
    }

    private void getDataFromWebService() {
        // The three values are strings already, so String.valueOf passes them through unchanged.
        formBody = new FormEncodingBuilder()
                .add("username", String.valueOf(username))
                .add("password", String.valueOf(password))
                .add("jezik", String.valueOf(globalne_promjenljive.getLang()))
                .build();
        final Request request = new Request.Builder()
                .url(rest_url)
                .post(formBody)
                .build();
        // enqueue runs the call on OkHttp's dispatcher thread, so neither callback may touch views
        // directly; UI work goes through runOnUiThread.
        client.newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Request request, IOException e) {
                        // A network failure leaves the screen unchanged: no toast and no retry.
                        e.printStackTrace();
                    }
                    @Override
                    public void onResponse(Response response) throws IOException {
                        // Any non-2xx status shows the generic try-again toast, and the body is
                        // never read.
                        if (!response.isSuccessful()) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((MainActivity) getActivity()).showToastMessage(getResources().getString(R.string.error_try_again));
                                }
                            });
                        } else {
                            // The body is read here on the background thread, because string()
                            // consumes it; only the resulting text crosses to the UI thread.
                            final String responseData = response.body().string();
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
     * On success stores the user in SplashActivity.user and in the default preferences that
     * MainActivity restores, rebuilds the drawer and shows the home screen; otherwise shows the
     * server's message.
     */
    private void displayResultsFromWebService(String responseData) {
        JSONObject myObject = null;
        try {
            myObject = new JSONObject(responseData);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // optBoolean gives false when "success" is missing or not a boolean, and that takes the
        // failure branch.
        if (myObject.optBoolean("success")) {
            SplashActivity.user.setUser_logged_in(true);
            SplashActivity.user.setUsername(myObject.optString("username"));
            SplashActivity.user.setUser_email(myObject.optString("email"));
            // optInt gives 0 when user_id is missing, which is the same id as a signed-out User.
            SplashActivity.user.setUser_id(myObject.optInt("user_id"));
            SplashActivity.user.setName(myObject.optString("name"));
            SplashActivity.user.setUser_phone(myObject.optString("phone"));
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("logged_in", true);
            editor.putString("username", SplashActivity.user.getUsername());
            editor.putString("email", SplashActivity.user.getUser_email());
            editor.putInt("user_id", SplashActivity.user.getUser_id());
            editor.putString("name", SplashActivity.user.getName());
            editor.putString("phone", SplashActivity.user.getUser_phone());
            // commit writes synchronously, so the session is on disk before the drawer is rebuilt
            // from it.
            editor.commit();
            ((MainActivity) getActivity()).addDrawerItems();
            ((MainActivity) getActivity()).displayView(0);
        } else {
            ((MainActivity) getActivity()).showToastMessage(myObject.optString("message"));
        }
    }

    /**
     * The signed-in user; a new one is signed out, with id 0 and empty texts.
     */
    public static class User {
        /**
         * Stays false until a successful login sets it.
         */
        private boolean user_logged_in;
        private String username = "";
        private String user_email = "";
        private int user_id;
        private String name = "";
        private String user_phone = "";

        public User() {
        }

        public boolean isUser_logged_in() {
            return user_logged_in;
        }

        public void setUser_logged_in(boolean user_logged_in) {
            this.user_logged_in = user_logged_in;
        }

        public String getUsername() {
            return username;
        }

        public void setUsername(String username) {
            this.username = username;
        }

        public String getUser_email() {
            return user_email;
        }

        public void setUser_email(String user_email) {
            this.user_email = user_email;
        }

        public int getUser_id() {
            return user_id;
        }

        public void setUser_id(int user_id) {
            this.user_id = user_id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getUser_phone() {
            return user_phone;
        }

        public void setUser_phone(String user_phone) {
            this.user_phone = user_phone;
        }
    }
}
