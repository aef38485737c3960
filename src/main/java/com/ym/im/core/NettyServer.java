/*
 * Runs the WebSocket server on its own Netty port, beside Spring's HTTP port. It starts only once
 * the application is ready, so every injected handler already exists. Each connection gets one
 * pipeline in this order: HTTP decoding and aggregation, IndexHandler, the WebSocket handshake on
 * NettyConstant.WS, then MessageDecoder, MessageEncoder and SingleChatHandler. The event loop
 * groups are created with the bean and shut down when Spring destroys it.
 */
package com.ym.im.core;

import com.ym.im.entity.NettyConstant;
import com.ym.im.handler.IndexHandler;
import com.ym.im.handler.SingleChatHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

/**
 * Netty WebSocket服务，随应用启动
 */
@Component
public class NettyServer {

    private static final Logger log = LoggerFactory.getLogger(NettyServer.class);

    @Value("${im.netty.port}")
    private int port;

    @Autowired
    private IndexHandler indexHandler;

    @Autowired
    private MessageDecoder messageDecoder;

    @Autowired
    private MessageEncoder messageEncoder;

    @Autowired
    private SingleChatHandler singleChatHandler;

    /**
     * One boss thread is enough, because it only accepts connections on the single bound port. The
     * worker group uses Netty's default thread count.
     */
    private final EventLoopGroup bossGroup = new NioEventLoopGroup(1);

    private final EventLoopGroup workerGroup = new NioEventLoopGroup();

    /**
     * Runs on ApplicationReadyEvent. sync() blocks this event thread until the bind completes and
     * rethrows a bind failure, such as a port already in use.
     */
    @EventListener(ApplicationReadyEvent.class)
    public void start() throws InterruptedException {
        new ServerBootstrap().group(bossGroup, workerGroup)
                .channel(NioServerSocketChannel.class)
                .childHandler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        // Order matters: IndexHandler sees the whole aggregated HTTP request
                        // before the handshake handler runs. The same injected handler instances
                        // go into every channel's pipeline.
                        ch.pipeline().addLast(new HttpServerCodec(),
                                new HttpObjectAggregator(NettyConstant.MAX_FRAME_LENGTH),
                                indexHandler,
                                new WebSocketServerProtocolHandler(NettyConstant.WS),
                                messageDecoder,
                                messageEncoder,
                                singleChatHandler);
                    }
                })
                .bind(port).sync();
        log.info("WebSocket服务启动，端口: " + port);
    }

    @PreDestroy
    public void stop() {
        // shutdownGracefully returns at once and does not wait for the loops to finish.
        bossGroup.shutdownGracefully();
        workerGroup.shutdownGracefully();
    }
}
