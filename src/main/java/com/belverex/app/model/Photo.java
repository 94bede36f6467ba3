package com.belverex.app.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A photo as the API sends it. Facebook photos that the backend has not stored yet carry only an
 * oid, so a photo is identified by its id, or by its oid when it has no id.
 */
public class Photo implements Serializable {

  private static final long serialVersionUID = 1L;

  public long id;
  public long oid;
  public String cap;
  public String src;
  public String thumb;
  @SerializedName("user_name")
  public String userName;
  @SerializedName("user_id")
  public long userId;
  public String type;
  @SerializedName("feed_name")
  public String feedName;
  public List<String> tags;
  public List<Friend> friends;
  public Place place;
  public List<User> likes;
  @SerializedName("did_vote")
  public boolean didVote;
  @SerializedName("vote_type")
  public int voteType;

  public long getId() {
    return id;
  }

  public long getOid() {
    return oid;
  }

  public String getCap() {
    return cap;
  }

  public void setCap(String cap) {
    this.cap = cap;
  }

  public String getSrc() {
    return src;
  }

  public String getThumb() {
    return thumb;
  }

  public String getUserName() {
    return userName;
  }

  public long getUserId() {
    return userId;
  }

  public String getType() {
    return type;
  }

  public String getFeedName() {
    return feedName;
  }

  public List<String> getTags() {
    return tags;
  }

  public List<Friend> getFriends() {
    return friends;
  }

  public Place getPlace() {
    return place;
  }

  public void setPlace(Place place) {
    this.place = place;
  }

  public boolean getDidVote() {
    return didVote;
  }

  public void setDidVote(boolean didVote) {
    this.didVote = didVote;
  }

  public int getVoteType() {
    return voteType;
  }

  public void setVoteType(int voteType) {
    this.voteType = voteType;
  }

  public String toJson() {
    return new Gson().toJson(this);
  }

  private long identity() {
    return id > 0 ? id : oid;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Photo && ((Photo) other).identity() == identity();
  }

  @Override
  public int hashCode() {
    return (int) (identity() ^ (identity() >>> 32));
  }
}
