// Stand-in for Firebase's push-token library (com.google.firebase.iid), which no registry serves
// with FirebaseInstanceIdService: a generated token kept for the process.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * This always returns a token, unlike Firebase's getToken, which can return null while no
     * token exists yet.
     */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }
}
