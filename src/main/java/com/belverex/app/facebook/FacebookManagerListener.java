/*
 * Callbacks for the two session states that FacebookManager reports: opened and failed login.
 */
package com.belverex.app.facebook;

public interface FacebookManagerListener {

  public void didAuthorize();
  public void didFailToAuthorize();

}
