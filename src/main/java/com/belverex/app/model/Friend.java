/*
 * Serializable model of a friend holding a name and Facebook user id.
 */
package com.belverex.app.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class Friend implements Serializable {

  /**
   * Fixed version, so serialized instances stay readable while the fields are unchanged.
   */
  private static final long serialVersionUID = 1L;
  
  public String name;
  
  /**
   * Gson maps the JSON key facebook_uid to this field.
   */
  @SerializedName("facebook_uid")
  public long facebookUid;

  public long getFacebookUid() {
    return facebookUid;
  }

  public void setFacebookUid(long facebookUid) {
    this.facebookUid = facebookUid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
