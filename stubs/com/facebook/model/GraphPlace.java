// Stand-in for the Facebook Android SDK 3's GraphPlace: a place as the Graph API describes it.
package com.facebook.model;

import org.json.JSONObject;

public class GraphPlace {

    private final JSONObject innerJSONObject;

    public GraphPlace(JSONObject innerJSONObject) {
        this.innerJSONObject = innerJSONObject;
    }

    public JSONObject getInnerJSONObject() {
        return innerJSONObject;
    }
}
