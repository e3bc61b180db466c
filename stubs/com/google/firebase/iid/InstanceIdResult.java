/*
 * Stand-in for the Firebase client's InstanceIdResult: the token of this installation.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
