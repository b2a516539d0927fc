/* Stand-in for Firebase's com.google.firebase.iid.InstanceIdResult (see FirebaseInstanceId.java). */
package com.google.firebase.iid;

public interface InstanceIdResult {
    String getToken();
}
