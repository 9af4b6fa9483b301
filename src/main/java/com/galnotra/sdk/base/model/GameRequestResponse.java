/*
 * Turns the data object of a get_requests answer into a serializable page. parse reads the page
 * numbers and the request list into public fields, and the nested GameRequest holds one entry's
 * four strings.
 */
package com.galnotra.sdk.base.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of the game requests (invitations) sent to the player, as get_requests answers it:
 * {"page": 1, "total_page": 1, "requests": [{"req_id", "from_uid", "from_name", "data"}]}.
 */
public class GameRequestResponse implements Serializable {

    public static final long serialVersionUID = 1L;

    public int page;
    public int totalPage;
    public final List<GameRequest> requests = new ArrayList<>();

    public static class GameRequest implements Serializable {
        public static final long serialVersionUID = 1L;

        public String reqId;
        public String fromUid;
        public String fromName;
        public String data;
    }

    /**
     * A missing data part gives an empty page.
     */
    public static GameRequestResponse parse(JSONObject data) {
        GameRequestResponse response = new GameRequestResponse();
        if (data == null) {
            return response;
        }
        // optInt gives 0 when page or total_page is missing or not a number.
        response.page = data.optInt("page");
        response.totalPage = data.optInt("total_page");
        JSONArray list = data.optJSONArray("requests");
        // A missing requests array leaves the list empty. Entries that are not objects are
        // skipped, so the list can be shorter than the array. optString turns missing fields into
        // empty strings, not null.
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            if (item == null) {
                continue;
            }
            GameRequest request = new GameRequest();
            request.reqId = item.optString("req_id");
            request.fromUid = item.optString("from_uid");
            request.fromName = item.optString("from_name");
            request.data = item.optString("data");
            response.requests.add(request);
        }
        return response;
    }
}
