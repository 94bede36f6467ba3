package com.belverex.app.api.responses;

import com.belverex.app.api.BelverexApiRequest;

public class BelverexResponseFactory {
	
	/**
	 * Maps a request ID to its response subclass. Unknown IDs return null, so callers must
	 * check for null.
	 */
	public static BelverexApiResponse responseForRequest(BelverexApiRequest request, int statusCode, String rawResponse){
		BelverexApiResponse response = null;
		switch (request.getRequestId()) {
		case BelverexApiRequest.REQUEST_AUTHORIZE:			
			response = new BelverexAuthResponse(statusCode, rawResponse);
			break;
		case BelverexApiRequest.REQUEST_MY_PHOTOS:	
			response = new BelverexPhotoResponse(statusCode, rawResponse);
			break;
		case BelverexApiRequest.REQUEST_SLIDESHOW:
			response = new BelverexPhotoResponse(statusCode, rawResponse);
			break;
		case BelverexApiRequest.REQUEST_VOTE_ID:
			response = new BelverexVoteResponse(statusCode, rawResponse);
			break;
		case BelverexApiRequest.REQUEST_VOTE_OID:
			response = new BelverexVoteResponse(statusCode, rawResponse);
			break;
		case BelverexApiRequest.REQUEST_USER_PHOTOS:
			response = new BelverexPhotoResponse(statusCode, rawResponse);
			break;
		case BelverexApiRequest.REQUEST_PHOTO_LIKERS:
			response = new BelverexUsersResponse(statusCode, rawResponse);
			break;
		case BelverexApiRequest.REQUEST_UPDATE_PHOTO:
			response = new BelverexPhotoResponse(statusCode, rawResponse);
			break;
		case BelverexApiRequest.REQUEST_UPLOAD_PHOTO:
			response = new BelverexUploadResponse(statusCode, rawResponse);
			break;
		case BelverexApiRequest.REQUEST_DELETE_PHOTO:
			// Deleting a photo and registering for push only need the base status check.
			response = new BelverexApiResponse(statusCode, rawResponse);
			break;
		case BelverexApiRequest.REQUEST_REGISTER_GCM:
			response = new BelverexApiResponse(statusCode, rawResponse);
			break;
		case BelverexApiRequest.REQUEST_SHOULD_UPDATE:
			response = new BelverexUpdateResponse(statusCode, rawResponse);
			break;
		case BelverexApiRequest.REQUEST_NOTIFICATION_PHOTOS:
			response = new BelverexPhotoResponse(statusCode, rawResponse);
			break;
		}
		
		if (response != null) {
			// Copied after construction. BelverexPhotoResponse reads it during parsing to choose its
			// key and whether to check status.
			response.setRequestId(request.getRequestId());
		}
		return response;
	}
	

}
