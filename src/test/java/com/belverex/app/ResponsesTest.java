/*
 * Checks that BelverexResponseFactory picks the right response class for each request id, and that
 * each class's parseResponse reads its fields or throws BelverexApiException. The parsed helper
 * builds a POST request, hands the factory a 200 status and the body, and parses the result.
 * failure runs the same path, expects the exception and returns its message. An error status
 * surfaces the server's message, and a body missing the key a request needs fails as well.
 */
package com.belverex.app;

import static com.belverex.app.api.BelverexApiRequest.REQUEST_AUTHORIZE;
import static com.belverex.app.api.BelverexApiRequest.REQUEST_DELETE_PHOTO;
import static com.belverex.app.api.BelverexApiRequest.REQUEST_MY_PHOTOS;
import static com.belverex.app.api.BelverexApiRequest.REQUEST_NOTIFICATION_PHOTOS;
import static com.belverex.app.api.BelverexApiRequest.REQUEST_PHOTO_LIKERS;
import static com.belverex.app.api.BelverexApiRequest.REQUEST_REGISTER_GCM;
import static com.belverex.app.api.BelverexApiRequest.REQUEST_SHOULD_UPDATE;
import static com.belverex.app.api.BelverexApiRequest.REQUEST_SLIDESHOW;
import static com.belverex.app.api.BelverexApiRequest.REQUEST_UPDATE_PHOTO;
import static com.belverex.app.api.BelverexApiRequest.REQUEST_UPLOAD_PHOTO;
import static com.belverex.app.api.BelverexApiRequest.REQUEST_USER_PHOTOS;
import static com.belverex.app.api.BelverexApiRequest.REQUEST_VOTE_ID;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belverex.app.api.BelverexApiException;
import com.belverex.app.api.BelverexApiRequest;
import com.belverex.app.api.responses.BelverexApiResponse;
import com.belverex.app.api.responses.BelverexAuthResponse;
import com.belverex.app.api.responses.BelverexPhotoResponse;
import com.belverex.app.api.responses.BelverexResponseFactory;
import com.belverex.app.api.responses.BelverexUpdateResponse;
import com.belverex.app.api.responses.BelverexUploadResponse;
import com.belverex.app.api.responses.BelverexUsersResponse;
import com.belverex.app.api.responses.BelverexVoteResponse;
import com.belverex.app.model.Photo;
import com.belverex.app.model.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each response class's parsing and status check, as the request factory picks them.
 */
@RunWith(RobolectricTestRunner.class)
public class ResponsesTest {

	/**
	 * The status is always 200, so any failure here comes from the body rather than the HTTP code.
	 */
	private static BelverexApiResponse parsed(int requestId, String json) throws BelverexApiException {
		BelverexApiResponse response = BelverexResponseFactory.responseForRequest(
				new BelverexApiRequest(requestId, BelverexApiRequest.REQUEST_METHOD_POST), 200, json);
		response.parseResponse();
		return response;
	}

	/**
	 * If parsing succeeds, fail throws an AssertionError, so the null return after it is never
	 * reached.
	 */
	private static String failure(int requestId, String json) {
		try {
			parsed(requestId, json);
		} catch (BelverexApiException e) {
			return e.getErrorMessage();
		}
		fail("parsed " + json);
		return null;
	}

	@Test
	public void aSignInGivesTheUserAndTheFeed() throws Exception {
		// A single authorize body carries both the user and the feed, with every photo field
		// filled so each getter can be checked.
		BelverexAuthResponse auth = (BelverexAuthResponse) parsed(REQUEST_AUTHORIZE, "{'status':'ok','user':{'id':4,"
				+ "'name':'Ann','scce':'s3','facebook_uid':77,'active_user':{'user_id':4}},'photos':[{'oid':9,"
				+ "'user_id':2,'user_name':'Bo','cap':'hi','src':'http://x/1.jpg','thumb':'http://x/t.jpg',"
				+ "'type':'facebook','feed_name':'friends','tags':['a'],'friends':[{'name':'Cy','facebook_uid':8}],"
				+ "'place':{'name':'Pier'},'likes':[{'id':5}],'did_vote':true,'vote_type':1}]}");
		User user = auth.getUser();
		assertEquals(4, user.getId());
		assertEquals("Ann", user.getName());
		assertEquals("s3", user.getScce());
		assertEquals(77, user.getFacebookUid());
		assertEquals(4, user.getActiveUser().getUserId());
		Photo photo = auth.getPhotos().get(0);
		assertEquals(9, photo.getOid());
		assertEquals(2, photo.getUserId());
		// Joining the string fields with spaces checks nine getters in one comparison.
		assertEquals("Bo hi http://x/1.jpg http://x/t.jpg facebook friends a Cy Pier", String.join(" ", photo.getUserName(),
				photo.getCap(), photo.getSrc(), photo.getThumb(), photo.getType(), photo.getFeedName(),
				photo.getTags().get(0), photo.getFriends().get(0).getName(), photo.getPlace().getName()));
		// likes is read as a field, not through a getter.
		assertEquals(5, photo.likes.get(0).getId());
		assertTrue(photo.getDidVote());
		assertEquals(1, photo.getVoteType());

		// An error status yields the server's message; an ok body with no user fails with a
		// message that mentions user.
		assertEquals("No such token", failure(REQUEST_AUTHORIZE, "{'status':'error','message':'No such token'}"));
		assertTrue(failure(REQUEST_AUTHORIZE, "{'status':'ok','photos':[]}").contains("user"));
	}

	@Test
	public void photoListsAreReadUnderTheirRequestsKey() throws Exception {
		// Each request reads its own key: my_photos, photos, or a single photo object for an
		// update, which still comes back as a one-item list.
		assertEquals(3, ((BelverexPhotoResponse) parsed(REQUEST_MY_PHOTOS, "{'status':'ok','my_photos':[{'id':3}]}")).getPhotos().get(0).getId());
		assertEquals(2, ((BelverexPhotoResponse) parsed(REQUEST_USER_PHOTOS, "{'status':'ok','photos':[{'id':1},{'id':2}]}")).getPhotos().size());
		assertEquals("new", ((BelverexPhotoResponse) parsed(REQUEST_UPDATE_PHOTO, "{'status':'ok','photo':{'id':3,'cap':'new'}}")).getPhotos().get(0).getCap());
		// This notification-photos body has no status field and still parses.
		assertEquals(1, ((BelverexPhotoResponse) parsed(REQUEST_NOTIFICATION_PHOTOS, "{'photos':[{'id':3}]}")).getPhotos().size());
		// The error status wins even though a photos list is present.
		assertEquals("Unknown user", failure(REQUEST_SLIDESHOW, "{'status':'error','message':'Unknown user','photos':[]}"));
		// A my-photos request given only a photos key fails, so the key depends on the request;
		// plain text fails as well.
		failure(REQUEST_MY_PHOTOS, "{'status':'ok','photos':[]}");
		failure(REQUEST_USER_PHOTOS, "not json");
	}

	@Test
	public void theOtherResponsesReadTheirFields() throws Exception {
		// With should false the URL is dropped: getPlayUrl is null although playstore_url is
		// present.
		BelverexUpdateResponse update = (BelverexUpdateResponse) parsed(REQUEST_SHOULD_UPDATE, "{'should':false,'playstore_url':'u'}");
		assertFalse(update.shouldUpdate());
		assertNull(update.getPlayUrl());
		assertEquals("u", ((BelverexUpdateResponse) parsed(REQUEST_SHOULD_UPDATE, "{'should':true,'playstore_url':'u'}")).getPlayUrl());
		// A body without should fails.
		failure(REQUEST_SHOULD_UPDATE, "{'status':'ok'}");

		assertEquals(42, ((BelverexUploadResponse) parsed(REQUEST_UPLOAD_PHOTO, "{'status':'ok','photo_id':42}")).getPhotoId());
		failure(REQUEST_UPLOAD_PHOTO, "{'status':'ok'}");

		assertEquals("Ann", ((BelverexUsersResponse) parsed(REQUEST_PHOTO_LIKERS, "{'likers':[{'id':1,'name':'Ann'}]}")).getUsers().get(0).getName());
		failure(REQUEST_PHOTO_LIKERS, "{'status':'ok'}");

		// The vote response exposes success as a public field.
		assertTrue(((BelverexVoteResponse) parsed(REQUEST_VOTE_ID, "{'status':'ok'}")).success);
		assertEquals("Not your photo", failure(REQUEST_DELETE_PHOTO, "{'status':'error','message':'Not your photo'}"));
		// The GCM registration response needs nothing beyond an ok status.
		parsed(REQUEST_REGISTER_GCM, "{'status':'ok'}");
		// For request id 14 the factory returns null instead of a response.
		assertNull(BelverexResponseFactory.responseForRequest(new BelverexApiRequest(14, BelverexApiRequest.REQUEST_METHOD_POST), 200, "{}"));
	}
}
