package com.belverex.app.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

import java.io.Serializable;

public class User implements Serializable {

  private static final long serialVersionUID = 1L;

  public long id;
  public String name;
  /** The secret the API expects beside current_user_id on each request. */
  public String scce;
  @SerializedName("facebook_uid")
  public long facebookUid;
  @SerializedName("active_user")
  public ActiveUser activeUser;

  public static User fromJson(Gson gson, JSONObject json) {
    return gson.fromJson(json.toString(), User.class);
  }

  public long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getScce() {
    return scce;
  }

  public long getFacebookUid() {
    return facebookUid;
  }

  public ActiveUser getActiveUser() {
    return activeUser;
  }

  /**
   * The account the session acts for, as the sign-in response names it.
   */
  public static class ActiveUser implements Serializable {

    private static final long serialVersionUID = 1L;

    @SerializedName("user_id")
    public long userId;

    public long getUserId() {
      return userId;
    }
  }
}
