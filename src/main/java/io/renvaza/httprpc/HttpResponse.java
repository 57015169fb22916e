/*
 * Collects response headers through chainable setters, then writes one complete HTTP/1.1 response
 * to the channel. The connection closes once that write finishes, so a single send call ends the
 * exchange.
 */
package io.renvaza.httprpc;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.DefaultHttpHeaders;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.CharsetUtil;

public class HttpResponse {

    private final ChannelHandlerContext mContext;

    private HttpHeaders mHeaders = new DefaultHttpHeaders();

    HttpResponse(ChannelHandlerContext context) {
        mContext = context;
    }

    public HttpResponse setHeader(String name, String value) {
        mHeaders.set(name, value);
        return this;
    }

    /**
     * Takes the length as text; nothing here computes it from the body.
     */
    public HttpResponse setContentLength(String value) {
        return setHeader(HttpHeaderNames.CONTENT_LENGTH.toString(), value);
    }

    public HttpResponse setContentType(String value) {
        return setHeader(HttpHeaderNames.CONTENT_TYPE.toString(), value);
    }

    public final void send(String content) {
        send(HttpResponseStatus.OK, content);
    }

    public final void sendNotFound() {
        send(HttpResponseStatus.NOT_FOUND, "");
    }

    /**
     * The body is copied into a new UTF-8 buffer, the accumulated headers become the response
     * headers, and an empty header set serves as the trailers.
     */
    public final void send(HttpResponseStatus status, String content) {
        mContext.writeAndFlush(new DefaultFullHttpResponse(
                HttpVersion.HTTP_1_1,
                status,
                Unpooled.copiedBuffer(content, CharsetUtil.UTF_8),
                mHeaders,
                new DefaultHttpHeaders()
        )).addListener(ChannelFutureListener.CLOSE);
    }

}
