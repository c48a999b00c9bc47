package com.altevan.consumer.entity;

/**
 * The logged-in user, parsed by Gson from the "data" object of the login answer.
 */
public class User {
    private String uid;
    private String usercode;
    private String username;
    private String is_set;
    private String first_login;
    private String token;

    public String getUid() {
        return uid;
    }

    public String getUsercode() {
        return usercode;
    }

    public String getUsername() {
        return username;
    }

    public String getIs_set() {
        return is_set;
    }

    public String getFirst_login() {
        return first_login;
    }

    public String getToken() {
        return token;
    }
}
