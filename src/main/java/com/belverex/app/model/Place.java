package com.belverex.app.model;

import java.io.Serializable;

public class Place implements Serializable {

  private static final long serialVersionUID = 1L;

  public String name;

  public String getName() {
    return name;
  }
}
