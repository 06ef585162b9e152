package com.example.neviroadimager.data;

import com.example.neviroadimager.data.model.LoggedInUser;

/**
 * Class that requests authentication and user information from the remote data source and
 * maintains an in-memory cache of login status and user credentials information.
 */
public class LoginRepository {

    /**
     * Process-wide singleton.
     */
    private static volatile LoginRepository instance;

    private LoginDataSource dataSource;

    // If user credentials will be cached in local storage, it is recommended it be encrypted
    private LoggedInUser user = null;

    private TaskListener taskListener;

    /**
     * A callback interface used to notify other object when this class has done with login
     */
    public interface TaskListener {
        void onFinished(Result<LoggedInUser> result);
    }

    /**
     * Set task listener
     * @param listener Reference to other object which want's to populate result
     */
    public void setAfterFunction(LoginRepository.TaskListener listener) {
        taskListener = listener;
    }

    // private constructor : singleton access
    private LoginRepository(LoginDataSource dataSource) {
        this.dataSource = dataSource;

        // login and loginWithToken replace this with a fresh LoginDataSource each call, because an
        // AsyncTask can be executed only once.
        dataSource.setAfterFunction(new LoginDataSource.TaskListener() {
            @Override
            public void onFinished(Result<LoggedInUser> result) {
                returnResult(result);
            }
        });
    }

    /**
     * Only the first call's dataSource is kept. Later arguments are ignored.
     */
    public static LoginRepository getInstance(LoginDataSource dataSource) {
        if (instance == null) {
            instance = new LoginRepository(dataSource);
        }
        return instance;
    }

    public boolean isLoggedIn() {
        return user != null;
    }

    public void logout() {
        user = null;
    }

    private void setLoggedInUser(LoggedInUser user) {
        this.user = user;
    }

    public void loginWithToken(String token) {
        String[] params = {token};
        // A new task is needed for each request. Its listener must be attached before execute.
        dataSource = new LoginDataSource();

        dataSource.setAfterFunction(new LoginDataSource.TaskListener() {
            @Override
            public void onFinished(Result<LoggedInUser> result) {
                returnResult(result);
            }
        });

        dataSource.execute(params);
    }

    public void login(String username, String password) {
        // handle login
        String[] params = {username, password};
        dataSource = new LoginDataSource();

        dataSource.setAfterFunction(new LoginDataSource.TaskListener() {
            @Override
            public void onFinished(Result<LoggedInUser> result) {
                returnResult(result);
            }
        });

        dataSource.execute(params);
    }

    // Handles result of login in dataSource
    private void returnResult(Result<LoggedInUser> result) {
        // Only a success updates the cached user. An error leaves any previous user in place, and
        // the listener is notified either way.
        if (result instanceof Result.Success) {
            setLoggedInUser(((Result.Success<LoggedInUser>) result).getData());
        }
        if (taskListener != null) taskListener.onFinished(result);
    }
}
