/*
 * Keeps the queue of photos shown for voting, a count of those not voted yet, and a comma list of
 * delivered ids. Votes lower the count, and once it reaches PHOTOS_LIMIT or less, loadMorePhotos
 * fetches more through the API, appends them and notifies the listener. The mLoadingPhotos flag
 * allows one fetch at a time. Progress and retry dialogs appear only after setContext supplies a
 * context.
 */
package com.belverex.app.photos;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.belverex.app.BelverexApplication;
import com.belverex.app.R;
import com.belverex.app.api.BelverexApiException;
import com.belverex.app.api.BelverexApiListener;
import com.belverex.app.api.responses.BelverexApiResponse;
import com.belverex.app.api.responses.BelverexPhotoResponse;
import com.belverex.app.model.Photo;

import java.util.ArrayList;
import java.util.List;

public class PhotoManager {

  /* Constants */
  
  private static final int PHOTOS_LIMIT = 2;
  
  /* Variables */
  
  private boolean mLoadingPhotos;
  /**
   * Incremented by each add, decremented once per photo in voteForPhoto, reset by removeAllPhotos.
   */
  private int mUnvotedPhotos;
  
  protected PhotoManagerListener listener;
  
  private ProgressDialog mProgressDialog;
  private List<Photo> mPhotos = new ArrayList<Photo>();
  /**
   * While null, no progress or retry dialogs are shown.
   */
  private Context mContext;
  
  // Comma separated list of photo OIDs or ids that have already been delivered by the server.
  private StringBuilder mAlreadyDelivered = new StringBuilder();
  
  
  /* Photos */
  
  public void addPhotos(List<Photo> photos) {
    mPhotos.addAll(photos);
    mUnvotedPhotos += photos.size();
    addAlreadyDelivered(photos);
    
    // When the manager holds nothing unvoted and an empty list is added, the count stays 0 and a
    // fetch starts at once.
    if (mUnvotedPhotos == 0){
      loadMorePhotos();
    }
    
    // The listener hears of every batch, even an empty one.
    if (listener != null) listener.onNewPhotos(photos);
  }
  
  /**
   * Inserts at the given index without recording ids or notifying the listener.
   */
  public void addPhotos(int location, List<Photo> photos){
    mPhotos.addAll(location,photos);
    mUnvotedPhotos += photos.size();
  }
  
  public void voteForPhoto(Photo photo,int voteType) {
    // Count a photo as voted only once, even if vote is hit in quick succession.
    
    if (!photo.getDidVote()) {
      photo.setDidVote(true);
      mUnvotedPhotos--;
    }
    
    // Example: with 3 unvoted, one vote leaves 2, which is at most 2, so a fetch starts; later
    // votes call again, but the loading flag stops duplicate requests.
    if (mUnvotedPhotos <= PHOTOS_LIMIT) {
      loadMorePhotos();
    }
    
    // Vote type is set and sent on every call, so voting again on a photo changes its type without
    // changing the count.
    photo.setVoteType(voteType);
    BelverexApplication.getApi().vote(photo, voteType, new BelverexApiListener() {
      
      @Override
      public void onSuccess(BelverexApiResponse response) {
        // Result is ignored.
      }

      @Override
      public void onError(BelverexApiException error) {
        // Ignored.
      }
    });
    
  }
  
  public void removeAllPhotos() {
    mPhotos.clear();
    mUnvotedPhotos = 0;
    mAlreadyDelivered = new StringBuilder();
  }
  
  public Photo getPhoto(int location) {
    // Returns null past the end; location must not be negative.
    return location <= (mPhotos.size()-1) ? mPhotos.get(location) : null;
  }
  
  public String getAlreadyDelivered() {
    // Drops the trailing comma that addAlreadyDelivered leaves: "12,34," becomes "12,34", and
    // nothing delivered gives "".
    final int length = mAlreadyDelivered.length();
    return length > 0 ? mAlreadyDelivered.toString().substring(0, length - 1) : "";
  }
  
  public List<Photo> allPhotos() {
    // Returns the live list, so callers share the manager's state.
    return mPhotos;
  }
  
  public int firstUnvotedPhoto() {
   
    // Stays -1 when the list is empty or every photo has been voted on.
    int pos = -1;
    int len = mPhotos.size();
    
    for (int i=0;i < len;i++){
      Photo photo = mPhotos.get(i);
      
      if (!photo.getDidVote()){
        // This is the first photo that the user has not voted for.

        pos = i;
        break;
      }
    }
    return pos;
    
  }

  /* Retrieval */
  
  public void loadMorePhotos() {
    
    // Display a progress dialog as long as there are no voteable photos.
    showProgressDialogIfNeeded(R.string.loading_photos);
    
    // If still loading photos, don't attempt to do it here.
    if (!mLoadingPhotos) {
      // Set before the request and cleared in both callbacks, so only one fetch runs at a time.
      mLoadingPhotos = true;
      
      // The current photos are passed along with the request.
      BelverexApplication.getApi().fetchPhotos(mPhotos,new BelverexApiListener() {
        
        @Override
        public void onSuccess(BelverexApiResponse response) {
          mLoadingPhotos = false;
          dismissProgressDialog();
          
          // Cycle through the given photos, adding them to lists.
          
          List<Photo> responsePhotos = ((BelverexPhotoResponse)response).getPhotos();
          mPhotos.addAll(responsePhotos);
          
          mUnvotedPhotos += responsePhotos.size();
          addAlreadyDelivered(responsePhotos);
          
          if (listener != null) listener.onNewPhotos(responsePhotos);
          
          // Zero after appending means the server sent none and nothing unvoted remains, so the
          // user is offered a retry.
          if (mUnvotedPhotos == 0) {
            showTryAgainDialog(R.string.no_photos);
          }
        }
        
        @Override
        public void onError(BelverexApiException error) {
          
          // Cancel API requests.
          BelverexApplication.getApi().cancelAllRequests();
          
          mLoadingPhotos = false;
          
          dismissProgressDialog();
          showTryAgainDialog(R.string.error_no_photos);
        }
      });
    }
  }
  
  
  /* Private */
  
  private void showTryAgainDialog(int messageId) {
    
    if (mContext != null) {
      
      AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
      builder.setCancelable(true);
      builder.setMessage(messageId);
      builder.setNegativeButton(R.string.cancel, null);
      builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
          // Retrying runs the whole load again, including the loading check.
          loadMorePhotos();
        }
      });
      builder.create().show();
    }
  }
  
  private void showProgressDialogIfNeeded(int messageId) {  
    // The dialog only blocks while nothing is votable, and any existing dialog is replaced, never
    // stacked.
    if (mContext != null && mUnvotedPhotos == 0) {
      // Locks on this, as dismissProgressDialog does, so show and dismiss do not interleave.
      synchronized (this) {
        if (mProgressDialog != null) {
          dismissProgressDialog(); 
        }
        String message = mContext.getResources().getString(messageId);
        mProgressDialog = ProgressDialog.show(mContext, "", message);
      }
    }
  }
  
  private void dismissProgressDialog() {
    synchronized (this) {
      if (mProgressDialog != null) {
        mProgressDialog.dismiss();
        mProgressDialog = null;
      }
    }
  }
  
  private void addAlreadyDelivered(List<Photo> photos) {
    for (Photo photo : photos) {
      // Uses the oid when it is positive, otherwise the id; each entry ends with a comma that
      // getAlreadyDelivered removes.
      if (photo.getOid() > 0){
        mAlreadyDelivered.append(photo.getOid() + ",");
      }else{
        mAlreadyDelivered.append(photo.getId() + ",");
      }
    }
  }


  /* Accessors */

  public PhotoManagerListener getListener() {
    return listener;
  }

  public void setListener(PhotoManagerListener listener) {
    this.listener = listener;
  }

  public Context getContext() {
    return mContext;
  }

  public void setContext(Context context) {
    mContext = context;
  }


  
}
