/*
 * Wraps the Facebook SDK's single active Session and turns its login results into calls on a
 * FacebookManagerListener. init restores a session from the token cache, and authorize opens one,
 * possibly showing login UI, with this object as the status callback. The host activity must pass
 * its activity results to authorizeCallback so that the login flow can finish and reach call().
 * The query methods read whatever session is active and return false, null or 0 when there is
 * none. Each authorize call replaces the stored listener.
 */
package com.belverex.app.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.Session;
import com.facebook.SessionState;
import com.belverex.app.helpers.Logger;

import java.util.Date;

public class FacebookManager implements Session.StatusCallback {

  /**
   * Set by authorize and obtainWritePermissions and read by call(); while it is null, state
   * changes are only logged.
   */
  private FacebookManagerListener mListener;

  /**
   * The union of READ_PERMISSIONS and WRITE_PERMISSIONS, which split it into read and publish
   * permissions.
   */
  public final static String[] FB_PERMISSIONS = { "email", "friends_photos", "publish_actions" };
  public final static String[] READ_PERMISSIONS = { "email", "friends_photos" };
  public final static String[] WRITE_PERMISSIONS = { "publish_actions" };



  /* Lifecycle */

  public void init(Context context){

    // Restores from the cached token without login UI; whatever this returns becomes the active
    // session that every other method reads.
    Session session = Session.openActiveSessionFromCache(context);
    Session.setActiveSession(session);

  }

  public void stop(){
    Session session = Session.getActiveSession();
    if (session != null){
      session.close();
    }
  }

  /* Authorization */

  public boolean isAuthorized(){
    boolean authorized = false;
    Session session = Session.getActiveSession();
    if (session != null){
      authorized = session.isOpened();
    }
    return authorized;
  }

  public String getAccessToken(){
    String token = null;
    Session session = Session.getActiveSession();
    if (session != null){
      token = session.getAccessToken();
    }
    return token;
  }

  /**
   * Milliseconds since the epoch, or 0 when there is no session or it has no expiration date.
   */
  public long getExpiry(){
    long time = 0;
    Session session = Session.getActiveSession();
    if (session != null){
      Date date = session.getExpirationDate();
      if (date != null){
        time = date.getTime();
      }
    }
    return time;
  }

  public void authorize(Activity activity,FacebookManagerListener listener){
    mListener = listener;

    // Passing true allows the login UI, and passing this routes each state change to call().
    Session session = Session.openActiveSession(activity,true,this);
    // Sets the returned session only when none is active yet.
    if (Session.getActiveSession() == null){
      Session.setActiveSession(session);
    }
  }

  /* Request write permissions */

  public void obtainWritePermissions(Activity activity,FacebookManagerListener listener){
    mListener = listener;
  }

  /* Results */

  public void authorizeCallback(Activity activity,int requestCode,int resultCode,Intent data){
    // Must be fed from the host activity's onActivityResult, or the session cannot complete the
    // login it started.
    Session session = Session.getActiveSession();
    if (session != null){
      session.onActivityResult(activity,requestCode,resultCode,data);
    }
  }

  public void fetchOids(String oids){
  }


  /* Session callback */

  @Override
  public void call(Session session, SessionState state, Exception exception) {
    // Every state is logged, including those the switch ignores.
    Logger.log(String.valueOf(state));

    // Only a failed login and a plain OPENED reach the listener; any other state, including a
    // token update, falls to default.
    switch (state){
      case CLOSED_LOGIN_FAILED: {
        if (mListener != null){
          mListener.didFailToAuthorize();
        }
      } break;
      case OPENED: {
        if (mListener != null){
          mListener.didAuthorize();
        }
      } break;
      default: break;
    }

  }



}
