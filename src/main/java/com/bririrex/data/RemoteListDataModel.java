/*
 * Loads a paged JSON list from one API endpoint through Volley and keeps the items in a growing
 * array. load or refresh starts from the first page, and loadMore sends the saved "start" cursor
 * to fetch the next page. Each response, or error, updates dataState and is passed to every
 * registered DataCallback. Only the latest request is live, because each new request cancels the
 * one before it. After release the model holds no queue or listeners and must not be used again.
 */
package com.bririrex.data;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.FastJsonRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import utils.network.ResponseListenerWrapper;

public class RemoteListDataModel {
    public static final int STATE_DONE = 1;
    public static final int STATE_EMPTY = 2;
    public static final int STATE_ERROR = 3;
    public static final int STATE_LOADING = 4;
    static final String NEXT_START = "start";
    /**
     * The items received so far. Refreshing replaces the array, and loading more copies it into a
     * larger one.
     */
    Object[] list;
    int dataState = STATE_EMPTY;
    Context context;
    FastJsonRequest fastJsonRequest;
    boolean hasMore = false;
    ArrayList<DataCallback> listeners;
    /**
     * Set by requestData and read by onSuccess to decide between replacing and appending. It is
     * correct only because the previous request is cancelled first.
     */
    boolean isLoadMore = false;
    RequestQueue requestQueue;
    /**
     * An opaque cursor taken from the last response's "start" field. It is reset to empty for a
     * fresh load.
     */
    String nextStart = "";
    String api;
    /**
     * request params sent with the request
     */
    Map<String, String> postBody;
    /**
     * method used to request from server. 0 for GET, 1 for POST
     */
    int requestMethod = 0;
    /**
     * key of the list
     */
    String listKey = "list";

    public RemoteListDataModel(Context context) {
        this.context = context;
        listeners = new ArrayList<DataCallback>();
        requestQueue = Volley.newRequestQueue(context);
        list = new Object[0];
    }

    /**
     * Setter for api url.
     *
     * @param url The api url.
     */
    public void setApi(String url) {
        api = url;
    }

    public void setPostBody(Map<String, String> map) {
        postBody = map;
    }

    public void refresh() {
        requestData(false);
    }

    public void usePost() {
        requestMethod = Request.Method.POST;
    }

    public void useGet() {
        requestMethod = Request.Method.GET;
    }

    public void setListKey(String key) {
        listKey = key;
    }

    /**
     * Do actual requesting to server.
     *
     * @param isLoadMore <code>true</code> if the data of the next page
     *                   is requested, <code>false</code> otherwise.
     */
    void requestData(boolean isLoadMore) {
        this.isLoadMore = isLoadMore;
        if (!isLoadMore) nextStart = "";
        // Cancelling stops a slow earlier response from arriving after this one and overwriting
        // the list or the isLoadMore flag.
        if (fastJsonRequest != null) fastJsonRequest.cancel();
        if (postBody == null) {
            postBody = new Hashtable<>();
        }
        String url = api;
        // For GET the cursor goes in the query string. For example, api "items?type=1" with
        // nextStart "20" becomes "items?type=1&start=20". The body is still serialized and sent
        // either way.
        if (requestMethod == Request.Method.GET) {
            if (api.contains("?")) {
                url = api + "&" + NEXT_START + "=" + nextStart;
            } else {
                url = api + "?" + NEXT_START + "=" + nextStart;
            }
        } else {
            // This writes into the map given to setPostBody, so the caller's map gains a "start"
            // entry.
            postBody.put(NEXT_START, nextStart);
        }
        fastJsonRequest =
                new FastJsonRequest(requestMethod, url, JSON.toJSONString(postBody)
                        , new ResponseListenerWrapper() {
                    @Override
                    public void onReceiveResponse(Object response) {
                        RemoteListDataModel.this.onSuccess(response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        RemoteListDataModel.this.onFailure();
                    }
                });
        requestQueue.add(fastJsonRequest);
        dataState = STATE_LOADING;
    }

    public void load() {
        requestData(false);
    }

    public void loadMore() {
        requestData(true);
    }


    /**
     * The response is expected to hold the list at data.<listKey>, with "more" and "start" at the
     * top level. A "more" value of 1 means another page exists.
     */
    void onSuccess(Object data) {
        Object listData = JsonUtils.getObject(data, "data");
        listData = JsonUtils.getObject(listData, listKey);
        if (isLoadMore) {
            appendData(listData);
        } else {
            list = new Object[JsonUtils.length(listData)];
            for (int i = 0; i < list.length; i++)
                list[i] = JsonUtils.getObject(listData, i);
        }
        int more = JsonUtils.getInteger(data, "more", 0);
        hasMore = more == 1 ? true : false;
        nextStart = JsonUtils.getString(data, NEXT_START, "");
        dataState = STATE_DONE;
        // The state is based on the whole list, so a load-more that adds nothing still leaves
        // STATE_DONE if earlier items exist.
        if (JsonUtils.length(list) == 0) dataState = STATE_EMPTY;
        notifyDataReceived(data);
    }

    void notifyDataReceived(Object data) {
        for (DataCallback dc : listeners) {
            dc.onDataReceived(this, data);
        }
    }

    /**
     * With 10 items held and 5 received, tmp has 15 slots. Slots 10 to 14 take elements 0 to 4 of
     * the new data.
     */
    void appendData(Object jsonData) {
        Object[] tmp = new Object[list.length + JsonUtils.length(jsonData)];
        System.arraycopy(list, 0, tmp, 0, list.length);
        for (int i = list.length; i < tmp.length; i++) {
            tmp[i] = JsonUtils.getObject(jsonData, i - list.length);
        }
        list = tmp;
    }

    /**
     * The existing list is left unchanged. Callbacks receive null data and should check
     * getDataState to see the error.
     */
    void onFailure() {
        dataState = STATE_ERROR;
        Log.d("json", "error");
        notifyDataReceived(null);
    }

    /**
     * Valid indexes run from 0 to getListSize() - 1.
     */
    public Object getJsonItemAt(int index) {
        return list[index];
    }

    public int getListSize() {
        return list.length;
    }

    public int getDataState() {
        return dataState;
    }

    public void addCallback(DataCallback c) {
        listeners.add(c);
    }

    public void removeCallback(DataCallback c) {
        listeners.remove(c);
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * to be overridden
     */
    public String getErrorMessage() {
        return "";
    }

    public int getErrorCode() {
        return 0;
    }

    /**
     * The shared Volley queue is stopped here. Later calls to load, or a callback from a request
     * still in flight, would hit the nulled fields.
     */
    public void release() {
        if (fastJsonRequest != null) fastJsonRequest.cancel();
        requestQueue.stop();
        listeners.clear();
        listeners = null;
        list = null;
        fastJsonRequest = null;
        requestQueue = null;
    }
}
