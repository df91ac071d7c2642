// Stand-in for Google Play services' InstanceID (GCM can't be reached here): a token is made at random for each
// sender and scope and kept in the app's preferences until it is deleted or the InstanceID is reset
// (InstanceIDListenerService), as the service keeps it.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class InstanceID {
    private final SharedPreferences tokens;

    private InstanceID(Context context) {
        tokens = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE);
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context);
    }

    /**
     * Play services' getToken fetches the token from the server and declares IOException; here it
     * is made locally at once and no IOException is declared.
     */
    public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) {
        String key = authorizedEntity + "|" + scope;
        if (!tokens.contains(key)) {
            tokens.edit().putString(key, authorizedEntity + ":" + UUID.randomUUID()).commit();
        }
        return tokens.getString(key, null);
    }

    public synchronized void deleteToken(String authorizedEntity, String scope) {
        tokens.edit().remove(authorizedEntity + "|" + scope).commit();
    }

    synchronized void reset() {
        tokens.edit().clear().commit();
    }
}
