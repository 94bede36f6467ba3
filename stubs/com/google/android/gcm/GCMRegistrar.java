// Stand-in for the GCM client library's GCMRegistrar. The push service can't be reached here, so
// register plays its part: it makes a registration id, keeps it, and hands it to the app's
// <package>.GCMIntentService in a REGISTRATION intent, as the service would.
package com.google.android.gcm;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.util.UUID;

public final class GCMRegistrar {

    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String REGISTRATION_ID_KEY = "regId";

    private GCMRegistrar() {
    }

    /** Every device the stand-in runs on can take pushes. */
    public static void checkDevice(Context context) {
    }

    public static void checkManifest(Context context) {
        try {
            context.getPackageManager().getServiceInfo(serviceName(context), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("The manifest declares no " + serviceName(context).getClassName());
        }
    }

    public static String getRegistrationId(Context context) {
        return preferences(context).getString(REGISTRATION_ID_KEY, "");
    }

    public static void register(Context context, String... senderIds) {
        String registrationId = UUID.randomUUID().toString();
        preferences(context).edit().putString(REGISTRATION_ID_KEY, registrationId).commit();
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        intent.setComponent(serviceName(context));
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.startService(intent);
    }

    private static ComponentName serviceName(Context context) {
        return new ComponentName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
