/*
 * Wraps a fully aggregated Netty request and extracts its parameters once, in the constructor. GET
 * takes parameters from the query string. POST takes them from the form attributes in the body and
 * also keeps the raw body text. Any other method makes the constructor throw, and callers read the
 * results through the getters.
 */
package io.renvaza.httprpc;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.QueryStringDecoder;
import io.netty.handler.codec.http.multipart.DefaultHttpDataFactory;
import io.netty.handler.codec.http.multipart.HttpPostRequestDecoder;
import io.netty.handler.codec.http.multipart.InterfaceHttpData;
import io.netty.handler.codec.http.multipart.MemoryAttribute;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HttpRequest {

    private final FullHttpRequest mRequest;
    private final String mContent;
    private final Map<String, List<String>> mParameters;

    HttpRequest(FullHttpRequest request) {
        mRequest = request;
        if (mRequest.method() != HttpMethod.GET)
            if (mRequest.method() == HttpMethod.POST) {
                // Decoded as UTF-8 whatever charset the request declares; GET requests leave this
                // null.
                mContent = mRequest.content().toString(StandardCharsets.UTF_8);
                // With useDisk false the factory keeps attributes in memory, which is why the
                // MemoryAttribute cast below holds.
                HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), mRequest);
                mParameters = new HashMap<>();
                for (InterfaceHttpData data : decoder.getBodyHttpDatas())
                    if (data.getHttpDataType() == InterfaceHttpData.HttpDataType.Attribute) {
                        MemoryAttribute attribute = (MemoryAttribute) data;
                        mParameters.computeIfAbsent(attribute.getName(), k -> new ArrayList<>()).add(attribute.getValue());
                    }
                // Values were already copied out as strings, so the parameter map still works
                // after the decoder's data is released here.
                decoder.destroy();
            } else
                throw new RuntimeException();
        else {
            mContent = null;
            mParameters = new QueryStringDecoder(mRequest.uri()).parameters();
        }
    }

    public final Set<String> getParameterNames() {
        return mParameters.keySet();
    }

    public final String getParameter(String name) {
        List<String> values = mParameters.get(name);
        // Repeated names keep every value but only the first is returned, e.g. a=1&a=2 gives 1.
        return values != null ? values.get(0) : null;
    }

    public final String getContent() {
        return mContent;
    }
}
