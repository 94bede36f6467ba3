/*
 * Callback for each batch of photos added through addPhotos(List) or a fetch; a batch can be
 * empty.
 */
package com.belverex.app.photos;

import com.belverex.app.model.Photo;

import java.util.List;

public interface PhotoManagerListener {

  public void onNewPhotos(List<Photo> photos);
  
}
