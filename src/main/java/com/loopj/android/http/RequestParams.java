/*
 * Holds request parameters in separate concurrent maps by kind and turns them into name/value
 * pairs. String parameters and nested object parameters feed getParamsList, and getParamString
 * URL-encodes that list with contentEncoding. Stream, file and file-array entries appear only in
 * toString, as placeholders. Object parameters are expanded by flattenParams, which walks maps,
 * lists, arrays and sets recursively into bracketed keys.
 */
package com.loopj.android.http;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The type Request params.
 */
public class RequestParams implements Serializable {
    /**
     * The Url params.
     */
    protected ConcurrentHashMap<String, String> urlParams = new ConcurrentHashMap<>();
    /**
     * The Stream params.
     */
    protected ConcurrentHashMap<String, Object> streamParams = new ConcurrentHashMap<>();
    /**
     * The File params.
     */
    protected ConcurrentHashMap<String, Object> fileParams = new ConcurrentHashMap<>();
    /**
     * The File array params.
     */
    protected ConcurrentHashMap<String, List<Object>> fileArrayParams = new ConcurrentHashMap<>();
    /**
     * The Object params.
     */
    protected ConcurrentHashMap<String, Object> objectParams = new ConcurrentHashMap<>();
    /**
     * The Content encoding.
     */
    protected String contentEncoding;

    /**
     * Builds a readable string, not an encoded query: values are not escaped. Groups appear in a
     * fixed order (url, stream, file, file array, flattened objects), but order within a group
     * follows map iteration.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        for(ConcurrentHashMap.Entry<String, String> entry : urlParams.entrySet()) {
            // The separator is added only once something has been written, so the first pair of
            // whichever group is non-empty gets no leading ampersand.
            if (result.length() > 0)
                result.append("&");
            result.append(entry.getKey());
            result.append("=");
            result.append(entry.getValue());
        }
        for(ConcurrentHashMap.Entry<String, Object> entry : streamParams.entrySet()) {
            if (result.length() > 0)
                result.append("&");
            result.append(entry.getKey());
            result.append("=");
            result.append("STREAM");
        }
        for(ConcurrentHashMap.Entry<String, Object> entry : fileParams.entrySet()) {
            if (result.length() > 0)
                result.append("&");
            result.append(entry.getKey());
            result.append("=");
            result.append("FILE");
        }
        for(ConcurrentHashMap.Entry<String, List<Object>> entry : fileArrayParams.entrySet()) {
            if (result.length() > 0)
                result.append("&");
            result.append(entry.getKey());
            result.append("=");
            // Only the number of files is shown; for example, a key holding three files prints as
            // key=FILES(SIZE=3).
            result.append("FILES(SIZE=").append(entry.getValue().size()).append(")");
        }
        for (NameValuePair kv : flattenParams(null, this.objectParams)) {
            if (result.length() > 0)
                result.append("&");
            result.append(kv.getName());
            result.append("=");
            result.append(kv.getValue());
        }
        return result.toString();
    }
    /**
     * Gets params list.
     *
     * @return the params list
     */
    protected List<NameValuePair> getParamsList() {
        // String parameters come first, then the flattened object parameters; stream and file
        // parameters are left out of this list.
        List<NameValuePair> lparams = new LinkedList<>();
        for(ConcurrentHashMap.Entry<String, String> entry : urlParams.entrySet()) {
            lparams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
        }
        lparams.addAll(flattenParams(null, this.objectParams));
        return lparams;
    }

    /**
     * Recursively flattens objects by their keys from Objects, Collections, Lists and Array 
     * 
     * @param key String key name
     * @param value Object to flatten
     */
    private List<NameValuePair> flattenParams(String key, Object value) {
        // A null key marks the top level, where map keys are used bare; deeper levels wrap each
        // key in brackets. For example, objectParams {user: {name: a, tags: [x, y]}} flattens to
        // user[name]=a, user[tags][0]=x and user[tags][1]=y.
        List<NameValuePair> result = new LinkedList<>();
        if(value instanceof Map) {
            Map<?,?> map = (Map<?,?>) value;
            List<?> list = new ArrayList<>(map.keySet());
            // Keys are sorted only when the first key is Comparable, which gives a stable output
            // order; only that one key is checked.
            if (list.size() > 0 && list.get(0) instanceof Comparable<?>) {
                Collections.sort((List) list);
            }
            for (Object nestedKey : list) {
                // Entries whose key is not a String, or whose value is null, are skipped and
                // produce no pair.
                if (nestedKey instanceof String) {
                    Object nestedValue = map.get(nestedKey);
                    if (nestedValue != null) {
                        result.addAll(flattenParams(key == null ? (String) nestedKey
                                : String.format(Locale.US, "%s[%s]", key, nestedKey),
                                nestedValue));
                    }
                }
            }
        } else if(value instanceof List) {
            List<?> list = (List<?>) value;
            int listSize = list.size();
            for (int nestedValueIndex = 0; nestedValueIndex < listSize; nestedValueIndex++) {
                result.addAll(flattenParams(String.format(Locale.US, "%s[%d]", key, nestedValueIndex), list . get (nestedValueIndex)));
            }
        } else if(value instanceof Object[]) {
            Object[] array = (Object[]) value;
            int arrayLength = array.length;
            for (int i = 0; i < arrayLength; i++) {
                result.addAll(flattenParams(
                        String.format(Locale.US, "%s[%d]", key, i),
                        array[i]));
            }
        } else if(value instanceof Set) {
            Set<?> set = (Set<?>) value;
            for (Object nestedValue : set) {
                // Set elements have no index, so each element is emitted under the same key; tags
                // holding {x, y} gives tags=x and tags=y, in the set's iteration order.
                result.addAll(flattenParams(key, nestedValue));
            }
        } else {
            // Any other value is a leaf and becomes one pair holding its toString text.
            result.add(new BasicNameValuePair(key, value.toString()));
        }
        return result;
    }

    /**
     * Gets param string.
     *
     * @return the param string
     */
    protected String getParamString() {
        // Encodes the same pairs that getParamsList returns into a query string, using the
        // configured character encoding.
        return URLEncodedUtils.format(getParamsList(), this.contentEncoding);
    }
}
