package me.busticket4;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sign-in screen of the drawer.
 */
public class LoginSignup extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_signup, container, false);
    }

    /**
     * The signed-in user; a new one is signed out, with id 0 and empty texts.
     */
    public static class User {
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
