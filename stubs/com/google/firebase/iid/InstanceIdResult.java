/*
 * Stand-in for the Firebase SDK's InstanceIdResult: the outcome of a push registration.
 */
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
