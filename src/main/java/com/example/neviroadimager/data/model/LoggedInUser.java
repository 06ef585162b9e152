/*
 * Holds the signed-in user's id, which the login screen passes to MainActivity as "userId".
 */
package com.example.neviroadimager.data.model;

/**
 * The logged in user, read by Moshi from the auth API's user JSON.
 */
public class LoggedInUser {
    private String userId;

    public String getUserId() {
        return userId;
    }
}
