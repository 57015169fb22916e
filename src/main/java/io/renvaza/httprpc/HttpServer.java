/*
 * Runs a Netty HTTP server that routes GET and POST requests to handlers registered for an exact
 * path. Each connection's pipeline decodes and aggregates the request. RequestHandler then looks
 * up the handler map for that method by URI path, parses the request eagerly and posts the handler
 * call to mHandler; unmatched requests get a 404. Handlers are added with addGetHandler or
 * addPostHandler and start binds the port. stop shuts down the event loop and waits on the
 * listening channel that start stored.
 */
package io.renvaza.httprpc;

import io.renvaza.os.Handler;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpContentCompressor;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpRequestDecoder;
import io.netty.handler.codec.http.HttpResponseEncoder;
import io.netty.handler.stream.ChunkedWriteHandler;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class HttpServer {

    private class RequestHandler extends SimpleChannelInboundHandler<FullHttpRequest> {

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
            // Any failure closes the connection without a response, including a malformed URI from
            // the URI constructor.
            ctx.close();
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, FullHttpRequest rawRequest) throws Exception {
            HttpResponse response = new HttpResponse(ctx);
            // getPath excludes the query, so /items?id=3 matches a handler registered for /items.
            URI uri = new URI(rawRequest.uri());
            if (rawRequest.method() == HttpMethod.GET) {
                HttpRequestHandler handler = mGetHandlers.get(uri.getPath());
                if (handler != null) {
                    // Built before posting because SimpleChannelInboundHandler releases the raw
                    // request when channelRead0 returns; parsing now captures the body and
                    // parameters while the buffer is still valid.
                    HttpRequest request = new HttpRequest(rawRequest);
                    mHandler.post(() -> handler.handle(request, response));
                    return;
                }
            }
            if (rawRequest.method() == HttpMethod.POST) {
                HttpRequestHandler handler = mPostHandlers.get(uri.getPath());
                if (handler != null) {
                    HttpRequest request = new HttpRequest(rawRequest);
                    mHandler.post(() -> handler.handle(request, response));
                    return;
                }
            }
            // Reached for methods other than GET and POST, and for paths with no registered
            // handler.
            response.sendNotFound();
        }

    }

    private final Handler mHandler;

    private final Map<String, HttpRequestHandler> mGetHandlers = new HashMap<>();
    private final Map<String, HttpRequestHandler> mPostHandlers = new HashMap<>();

    private final EventLoopGroup mEventLoopGroup;
    private Channel mChannel;

    public HttpServer(int port) {
        mHandler = new Handler();
        mPort = port;
        mEventLoopGroup = new NioEventLoopGroup();
    }

    public final void addGetHandler(String path, HttpRequestHandler handler) {
        mGetHandlers.put(path, handler);
    }

    public final void addPostHandler(String path, HttpRequestHandler handler) {
        mPostHandlers.put(path, handler);
    }

    private final int mPort;

    public final void start() {
        ServerBootstrap bootstrap = new ServerBootstrap()
                .group(mEventLoopGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel channel) throws Exception {
                        channel.pipeline()
                                .addLast("decoder", new HttpRequestDecoder())
                                .addLast("encoder", new HttpResponseEncoder())
                                .addLast("aggregator", new HttpObjectAggregator(65536))
                                .addLast("chunkedWriter", new ChunkedWriteHandler())
                                .addLast("deflater", new HttpContentCompressor())
                                .addLast("handler", new RequestHandler());
                    }
                });
        try {
            // Blocks until the port is bound; if the thread is interrupted, mChannel stays unset.
            mChannel = bootstrap.bind(mPort).sync().channel();
            System.out.println("Server is listening on port " + mPort);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public final void stop() {
        // Shutting down the event loops also closes the server channel, which lets the wait below
        // return.
        mEventLoopGroup.shutdownGracefully();
        try {
            mChannel.closeFuture().sync();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

}
