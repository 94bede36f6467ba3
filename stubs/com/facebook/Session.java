// Stand-in for the Facebook Android SDK 3's Session. Facebook's servers can't be reached here, so
// sign-in is answered by the stand-in login screen (LoginActivity): only its OK opens a session,
// with the access token its result carries, or a fresh random one. The token and its expiry are
// kept in shared preferences, so openActiveSessionFromCache reopens them in a later start.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.UUID;

public class Session {

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    /** Clear of the app's own request codes, and below 0x10000 for the support library. */
    static final int LOGIN_REQUEST_CODE = 0xface;
    static final String EXTRA_ACCESS_TOKEN = "access_token";
    private static final String PREFERENCES = "com.facebook.session";
    private static final String TOKEN_KEY = "token";
    private static final String EXPIRY_KEY = "expiry";
    private static final long SIXTY_DAYS = 60L * 24 * 60 * 60 * 1000;

    private static Session activeSession;

    private final SharedPreferences preferences;
    private StatusCallback callback;
    private SessionState state;
    private String accessToken;
    private Date expirationDate;

    private Session(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session(activity);
        session.callback = callback;
        setActiveSession(session);
        if (allowLoginUI) {
            activity.startActivityForResult(new Intent(activity, LoginActivity.class), LOGIN_REQUEST_CODE);
        }
        return session;
    }

    /** The kept session, opened again, or null when nobody signed in. */
    public static Session openActiveSessionFromCache(Context context) {
        Session session = new Session(context);
        session.accessToken = session.preferences.getString(TOKEN_KEY, null);
        if (session.accessToken == null) {
            return null;
        }
        session.expirationDate = new Date(session.preferences.getLong(EXPIRY_KEY, 0));
        session.state = SessionState.OPENED;
        setActiveSession(session);
        return session;
    }

    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            String token = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
            accessToken = token != null ? token : UUID.randomUUID().toString();
            expirationDate = new Date(System.currentTimeMillis() + SIXTY_DAYS);
            preferences.edit().putString(TOKEN_KEY, accessToken)
                    .putLong(EXPIRY_KEY, expirationDate.getTime()).commit();
            report(SessionState.OPENED, null);
        } else {
            report(SessionState.CLOSED_LOGIN_FAILED, new FacebookException("Login was cancelled"));
        }
        return true;
    }

    public boolean isOpened() {
        return state == SessionState.OPENED;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void close() {
        accessToken = null;
        expirationDate = null;
        preferences.edit().clear().commit();
        report(SessionState.CLOSED, null);
    }

    private void report(SessionState newState, Exception exception) {
        state = newState;
        if (callback != null) {
            callback.call(this, newState, exception);
        }
    }
}
