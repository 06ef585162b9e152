/*
 * Carries one login outcome to the repository's listener: either a Success with its data and auth
 * token, or an Error with a message. Callers tell the two apart with instanceof.
 */
package com.example.neviroadimager.data;

/**
 * The outcome of a login: Success holds the user data and the auth token, Error the message to
 * show.
 */
public class Result<T> {
    // Only Success and Error
    private Result() {
    }

    public static final class Success<T> extends Result<T> {
        private final T data;
        private final String token;

        public Success(T data, String token) {
            this.data = data;
            this.token = token;
        }

        public T getData() {
            return data;
        }

        public String getToken() {
            return token;
        }
    }

    /**
     * An empty message marks an error that the login screen does not show.
     */
    public static final class Error extends Result {
        private final String error;

        public Error(String error) {
            this.error = error;
        }

        public String getError() {
            return error;
        }
    }
}
