/*
 * Part of the stand-in backend (see Backend): the account calls of rest_user_data.php, sign-in,
 * registration and password reset, on the users of Network. There is no mail server: the mail
 * a reset would send is written to this server's log (System.out).
 */
package busticket.server;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;

public class Accounts {

    final Network network;

    Accounts(Network network) {
        this.network = network;
    }

    /** The user whose key holds this value, or null. */
    JSONObject user(String key, String value) throws JSONException {
        for (int i = 0; i < network.users.length(); i++) {
            if (network.users.getJSONObject(i).getString(key).equalsIgnoreCase(value)) {
                return network.users.getJSONObject(i);
            }
        }
        return null;
    }

    static JSONObject result(boolean success, String message) throws JSONException {
        return new JSONObject().put("success", success).put("message", message);
    }

    /**
     * doUserLogin: the user's data for a matching username and password.
     */
    JSONObject login(Map<String, String> form) throws JSONException {
        JSONObject user = user("username", String.valueOf(form.get("username")));
        if (user == null || !user.getString("password").equals(form.get("password"))) {
            return result(false, "Pogrešno korisničko ime ili lozinka.");
        }
        return result(true, "")
                .put("user_id", user.getInt("user_id"))
                .put("username", user.getString("username"))
                .put("name", user.getString("name"))
                .put("email", user.getString("email"))
                .put("phone", user.getString("phone"));
    }

    /**
     * doUserRegistration: a new user with the next id, if the username and email are free.
     */
    JSONObject register(Map<String, String> form) throws JSONException {
        if (user("username", String.valueOf(form.get("username"))) != null) {
            return result(false, "Korisničko ime je zauzeto.");
        }
        if (user("email", String.valueOf(form.get("email"))) != null) {
            return result(false, "Nalog sa ovom e-mail adresom već postoji.");
        }
        int id = 0;
        for (int i = 0; i < network.users.length(); i++) {
            id = Math.max(id, network.users.getJSONObject(i).getInt("user_id"));
        }
        network.users.put(new JSONObject()
                .put("user_id", id + 1)
                .put("username", form.get("username"))
                .put("password", form.get("password"))
                .put("name", form.get("fname") + " " + form.get("lname"))
                .put("email", form.get("email"))
                .put("phone", String.valueOf(form.get("phone"))));
        return result(true, "Nalog je napravljen.");
    }

    /**
     * doPasswordReset: sets a new random password on the account of this email and logs the mail
     * that would tell it.
     */
    JSONObject resetPassword(Map<String, String> form) throws JSONException {
        JSONObject user = user("email", String.valueOf(form.get("email")));
        if (user == null) {
            return result(false, "Ne postoji nalog sa ovom e-mail adresom.");
        }
        String password = Long.toString(new SecureRandom().nextLong() & Long.MAX_VALUE, 36);
        user.put("password", password);
        System.out.println("Mail to " + user.getString("email") + ": your new BusTicket password for "
                + user.getString("username") + " is " + password);
        return result(true, "Nova lozinka je poslata na vašu e-mail adresu.");
    }
}
