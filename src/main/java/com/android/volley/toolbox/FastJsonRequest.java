/*
 * Builds Volley requests whose response body is parsed with fastjson into a generic object, such
 * as a JSON object, an array or a plain value, rather than into a fixed type. The constructor
 * resolves the address, parseNetworkResponse turns the bytes into that object along with cache
 * metadata, and getHeaders adds the client identity and the current account token each time the
 * request is sent.
 */
package com.android.volley.toolbox;

import com.alibaba.fastjson.JSON;
import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.bririrex.data.UserAccount;
import com.bririrex.qinmi.MyApplication;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * An {@link JsonRequest} that parses the response using Fast Json.
 * <p/>
 */
public class FastJsonRequest extends JsonRequest<Object> {

    public FastJsonRequest(int method, String url, String jsonRequest,
                           Response.Listener<Object> listener, Response.ErrorListener errorListener) {
        // A URL that starts with "http" is used as given; any other value, such as "/orders", is
        // treated as a path and appended to UserAccount.MAIN_HOST.
        super(method, url.startsWith("http") ? url : UserAccount.MAIN_HOST+url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<Object> parseNetworkResponse(NetworkResponse response) {
        Response<Object> result;
        try {
            // The charset comes from the response headers and falls back to UTF-8 when none is
            // declared; an unsupported charset name ends in a ParseError.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            result = Response.success(JSON.parse(jsonString),
                    HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        }
        return result;
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", "Android/" + MyApplication.appVersion + " Channel/" + MyApplication.channel);
        headers.put("Authorization", UserAccount.account.authToken);
        headers.put("Accept-Language", "zh-CN");
        return headers;
    }

}
