package com.rb.teke_driver.controllers;

/**
 * Holds, for the whole app, whether the background poll may still ask for permissions ("yes" / "no").
 */
public class Checking_permission_allowed {

    private static String checkAllowed;

    public void setCheckAllowed(String checkAllowed) {
        Checking_permission_allowed.checkAllowed = checkAllowed;
    }

    public String getCheckAllowed() {
        return checkAllowed;
    }
}
