package com.example.neviroadimager.data;

import android.os.AsyncTask;

import com.example.neviroadimager.data.model.LoggedInUser;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import org.json.JSONObject;

/**
 * Class that handles authentication w/ login credentials and retrieves user information.
 */
public class LoginDataSource extends AsyncTask<String, Void, Result<LoggedInUser>> {
    public LoginDataSource() {
    }

    private TaskListener taskListener;

    /**
     * A callback interface used to notify other object when this class has done with login
     */
    public interface TaskListener {
        /**
         * notify other object that this class has done with login.
         */
        void onFinished(Result<LoggedInUser> result);
    }

    /**
     * Set task listener
     *
     * @param listener Reference to other object which want's to populate result
     */
    public void setAfterFunction(TaskListener listener) {
        taskListener = listener;
    }

    /**
     * Two params (email, password) log in with credentials. Any other count treats params[0] as a
     * stored token and fetches the profile. Zero params throw inside the try and end as "Yhteys
     * virhe".
     */
    @Override
    protected Result<LoggedInUser> doInBackground(String... params) {
        try {
            // login user
            LoggedInUser user;
            Utils.ResponseReturn rr;
            String result;

            if (params.length == 2) {
                // The email is lowercased before sending. quote() turns both values into escaped
                // JSON string literals.
                rr = Utils.httpPost("/auth/login", "{\"email\":" + JSONObject.quote(params[0].toLowerCase()) + ", \"password\":" + JSONObject.quote(params[1]) + "}");
                result = rr.getBody();

                // httpPost returns "" after an exception and the status code as text for non-2xx,
                // so these strings tell the failure kinds apart.
                if (result == "") {
                    return new Result.Error("Yhteys virhe");
                } else if (result.equals("401")) {
                    return new Result.Error("Sähköposti/salasana väärin");
                }
            } else {
                rr = Utils.httpGet("/auth/user/profile", params[0]);
                result = rr.getBody();

                // Failures on the token path carry an empty message.
                if (result == "" || result.equals("401") || result.equals("403") || result.equals("500")) {
                    return new Result.Error("");
                }
            }

            JsonAdapter<LoggedInUser> jsonAdapter = new Moshi.Builder().build().adapter(LoggedInUser.class);

            user = jsonAdapter.fromJson(result);
            // On the login path this is the x-nevia-auth response header. On the token path it is
            // the token passed in.
            String token = rr.getToken();

            return new Result.Success<>(user, token);
        } catch (Exception e) {
            return new Result.Error("Yhteys virhe");
        }
    }

    // Called with result of doInBackground
    @Override
    protected void onPostExecute(Result<LoggedInUser> result) {
        super.onPostExecute(result);
        if (taskListener != null) taskListener.onFinished(result);
    }
}
