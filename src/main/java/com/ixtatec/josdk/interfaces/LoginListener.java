/*
 * Login result callback; SUCCESS names the result code 0.
 */
package com.ixtatec.josdk.interfaces;

public interface LoginListener {

    int SUCCESS = 0;

    void onSuccess(int rc, String msg);
    void onFail(int rc, String msg);
}
