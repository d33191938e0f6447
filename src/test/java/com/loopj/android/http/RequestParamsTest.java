/*
 * Checks how RequestParams renders its parameter maps. toString lists url, stream, file,
 * file-array and object params in that order, with placeholders for streams and files, and
 * flattens nested values. getParamString form-encodes the same pairs.
 */
package com.loopj.android.http;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class RequestParamsTest {
    private final RequestParams params = new RequestParams();

    @Test
    public void toStringListsEachKindInOrderWithPlaceholders() {
        params.urlParams.put("q", "a b");
        params.streamParams.put("s", new Object());
        params.fileParams.put("f", new Object());
        params.fileArrayParams.put("fa", List.of(new Object(), new Object()));
        params.objectParams.put("o", "v");
        // toString leaves the space in "a b" unencoded; only getParamString encodes.
        assertEquals("q=a b&s=STREAM&f=FILE&fa=FILES(SIZE=2)&o=v", params.toString());
    }

    @Test
    public void nestedValuesFlattenToBracketedKeys() {
        Map<String, Object> user = new HashMap<>();
        user.put("name", "a");
        user.put("tags", List.of("x", "y"));
        params.objectParams.put("user", user);
        params.objectParams.put("ids", new Integer[]{1, 2});
        params.objectParams.put("set", new LinkedHashSet<>(List.of("p", "q")));
        // Top-level object keys come out alphabetically, though they were inserted as user, ids,
        // set. Arrays and lists get indexed brackets, maps get named brackets, and sets repeat the
        // bare key.
        assertEquals("ids[0]=1&ids[1]=2&set=p&set=q&user[name]=a&user[tags][0]=x&user[tags][1]=y",
                params.toString());
    }

    @Test
    public void paramStringIsFormEncoded() {
        params.urlParams.put("q", "a b&c");
        params.objectParams.put("user", Map.of("name", "\u00e9"));
        // A space becomes +, & becomes %26, the brackets become %5B and %5D, and é becomes its
        // UTF-8 bytes %C3%A9.
        assertEquals("q=a+b%26c&user%5Bname%5D=%C3%A9", params.getParamString());
    }
}
