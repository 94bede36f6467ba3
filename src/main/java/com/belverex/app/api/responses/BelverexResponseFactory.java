package com.belverex.app.api.responses;

import com.belverex.app.api.BelverexApiRequest;

public class BelverexResponseFactory {
	
	/**
	 * Maps a request ID to its response subclass. IDs outside 1–13 return null, so callers must
	 * check for null.
	 */
	public static BelverexApiResponse responseForRequest(BelverexApiRequest request, int statusCode, String rawResponse){
		BelverexApiResponse response = null;
		switch (request.getRequestId()) {
		case 1:			
			response = new BelverexAuthResponse(statusCode, rawResponse);
			break;
		case 2:	
			response = new BelverexPhotoResponse(statusCode, rawResponse);
			break;
		case 3:
			response = new BelverexPhotoResponse(statusCode, rawResponse);
			break;
		case 4:
			response = new BelverexVoteResponse(statusCode, rawResponse);
			break;
		case 5:
			response = new BelverexVoteResponse(statusCode, rawResponse);
			break;
		case 6:
			response = new BelverexPhotoResponse(statusCode, rawResponse);
			break;
		case 7:
			response = new BelverexUsersResponse(statusCode, rawResponse);
			break;
		case 8:
			response = new BelverexPhotoResponse(statusCode, rawResponse);
			break;
		case 9:
			response = new BelverexUploadResponse(statusCode, rawResponse);
			break;
		case 10:
			// Requests 10 and 11 only need the base status check.
			response = new BelverexApiResponse(statusCode, rawResponse);
			break;
		case 11:
			response = new BelverexApiResponse(statusCode, rawResponse);
			break;
		case 12:
			response = new BelverexUpdateResponse(statusCode, rawResponse);
			break;
		case 13:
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
