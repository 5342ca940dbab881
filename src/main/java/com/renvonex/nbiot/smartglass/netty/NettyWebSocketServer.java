/*
 * Runs a Netty WebSocket server on one host and port and answers encrypted text frames. run builds
 * an action-to-handler map from every TextFrameHandler bean, binds, and then blocks until the
 * server channel closes, so it needs a thread of its own. Every connection gets the same pipeline:
 * HTTP codec, aggregation, WebSocket upgrade, then TextFrameInboundHandler. That handler parses
 * the frame, decrypts it, checks the token, registers the channel in WebSocketChannelManager under
 * the user id, and passes the decrypted request to the handler for its action. Each failed check
 * is answered with a Result on the same channel.
 */
package com.renvonex.nbiot.smartglass.netty;

import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.RSA_PRIVATE_KEY;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renvonex.nbiot.smartglass.common.Authentication;
import com.renvonex.nbiot.smartglass.common.Result;
import com.renvonex.nbiot.smartglass.common.ResultEnum;
import com.renvonex.nbiot.smartglass.common.SimpleApplicationContextAware;
import com.renvonex.nbiot.smartglass.util.AESUtil;
import com.renvonex.nbiot.smartglass.util.ErrorPrintUtil;
import com.renvonex.nbiot.smartglass.util.RSAUtil;
import com.renvonex.nbiot.smartglass.websocket.TextFrameHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Netty WebSocket服务
 * <p>
 * 文本帧与HTTP接口的加密请求体相同：{requestTime, salt, data}，salt为RSA公钥加密的IV，data为以requestTime为密钥的AES密文。
 * 解密并校验userId/token后，按data.action分发给对应的TextFrameHandler
 */
public class NettyWebSocketServer implements Runnable {

    private static final Logger log = LoggerFactory.getLogger(NettyWebSocketServer.class);

    /**
     * protocol appears only in the startup log line; binding uses host and port.
     */
    private final String protocol;
    private final String host;
    private final int port;

    public NettyWebSocketServer(String protocol, String host, int port) {
        this.protocol = protocol;
        this.host = host;
        this.port = port;
    }

    @Override
    public void run() {
        // The map is built once and only read afterwards, so all connections share it. If two
        // beans report the same action, the one visited last replaces the earlier one.
        Map<String, TextFrameHandler> action2HandlerMap = new HashMap<>();
        SimpleApplicationContextAware.getBeansOfType(TextFrameHandler.class)
                .values().forEach(handler -> action2HandlerMap.put(handler.getAction(), handler));

        // One thread accepts connections, and the worker group, sized by Netty's default, does the
        // reads and writes.
        EventLoopGroup bossGroup = new NioEventLoopGroup(1);
        EventLoopGroup workerGroup = new NioEventLoopGroup();
        try {
            ServerBootstrap bootstrap = new ServerBootstrap()
                    .group(bossGroup, workerGroup)
                    .channel(NioServerSocketChannel.class)
                    .childHandler(new ChannelInitializer<SocketChannel>() {
                        @Override
                        protected void initChannel(SocketChannel ch) {
                            ch.pipeline()
                                    .addLast(new HttpServerCodec())
                                    .addLast(new HttpObjectAggregator(65536))
                                    .addLast(new WebSocketServerProtocolHandler("/", null, true, 65536, false, true))
                                    .addLast(new TextFrameInboundHandler(action2HandlerMap));
                        }
                    });
            // The first sync waits for the bind and rethrows a bind failure. The second sync keeps
            // run here until the server channel closes.
            Channel channel = bootstrap.bind(host, port).sync().channel();
            log.info(">>>>> WEBSOCKET_SERVER_STARTED: [{}://{}:{}]", protocol, host, port);
            channel.closeFuture().sync();
        } catch (InterruptedException e) {
            ErrorPrintUtil.printErrorMsg(log, e);
            // Restores the interrupt flag so that the thread running this can still see it.
            Thread.currentThread().interrupt();
        } finally {
            // Runs on every exit so that the event loop threads stop.
            bossGroup.shutdownGracefully();
            workerGroup.shutdownGracefully();
        }
    }

    private static class TextFrameInboundHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {

        private final Map<String, TextFrameHandler> action2HandlerMap;

        TextFrameInboundHandler(Map<String, TextFrameHandler> action2HandlerMap) {
            this.action2HandlerMap = action2HandlerMap;
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) {
            Channel channel = ctx.channel();
            String text = frame.text();
            log.info(">>>>> WEBSOCKET_REQUEST: [{}]", text);
            JSONObject reqJsonObj;
            try {
                // Text that is not JSON gets a failure reply with no requestTime, since none could
                // be read.
                reqJsonObj = JSON.parseObject(text);
            } catch (Exception e) {
                ErrorPrintUtil.printErrorMsg(log, e);
                channel.writeAndFlush(new TextWebSocketFrame(new Result(ResultEnum.FAILED, null).toString()));
                return;
            }
            String requestTime = reqJsonObj.getString("requestTime");
            // 持有私钥解密iv
            String keysJSON = SimpleApplicationContextAware.getBean(StringRedisTemplate.class).opsForValue().get(RSA_PRIVATE_KEY);
            String rsaPrivateKey = JSON.parseObject(keysJSON).getString("rsaPrivateKey");
            // RSAUtil.decrypt returns null on any failure, including a missing salt field.
            String decryptIV = RSAUtil.decrypt(reqJsonObj.getString("salt"), rsaPrivateKey);
            if (decryptIV == null) {
                channel.writeAndFlush(new TextWebSocketFrame(new Result(ResultEnum.INVALID_SALT, requestTime).toString()));
                return;
            }
            JSONObject dataJsonObj;
            try {
                // The AES key is the requestTime text and the IV is the decrypted salt. A throw
                // from decryption or parsing is turned into the same null check below.
                dataJsonObj = JSON.parseObject(AESUtil.decryptWithSpec(reqJsonObj.getString("data"), requestTime, decryptIV));
            } catch (Exception e) {
                dataJsonObj = null;
            }
            if (dataJsonObj == null) {
                channel.writeAndFlush(new TextWebSocketFrame(new Result(ResultEnum.INVALID_AES_DATA, requestTime).toString()));
                return;
            }
            // The handler receives the request without salt and with data replaced by the
            // decrypted object.
            reqJsonObj.remove("salt");
            reqJsonObj.put("data", dataJsonObj);
            String action = dataJsonObj.getString("action");
            JSONObject responseJsonObj = new JSONObject();
            // reply echoes the action so the answer can be matched to its request.
            responseJsonObj.put("reply", action);

            // 校验token
            Long userId = dataJsonObj.getLong("userId");
            Authentication authentication = SimpleApplicationContextAware.getBean(Authentication.class);
            // String.valueOf turns a missing userId into the text null rather than failing here.
            if (authentication.checkToken(String.valueOf(userId), dataJsonObj.getString("token")) == null) {
                // From this point, error replies also pass requestTime and the IV to Result; the
                // earlier replies had no IV to pass.
                channel.writeAndFlush(new TextWebSocketFrame(new Result(ResultEnum.EXPIRED_TOKEN_OR_NOT_LOGIN,
                        requestTime, responseJsonObj, requestTime, decryptIV).toString()));
                return;
            }
            // The channel is registered before the action lookup, so a user whose token passed can
            // be found through getChannel even when the action is unknown. Each later frame
            // overwrites the stored requestTime and IV.
            WebSocketChannelManager.addChannel(String.valueOf(userId), requestTime, decryptIV, channel);

            TextFrameHandler handler = action2HandlerMap.get(action);
            if (handler == null) {
                channel.writeAndFlush(new TextWebSocketFrame(new Result(ResultEnum.NOT_SUPPORTED_ACTION,
                        requestTime, responseJsonObj, requestTime, decryptIV).toString()));
                return;
            }
            handler.handle(channel, reqJsonObj, userId, requestTime, decryptIV);
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // Drops this channel's mapping before the close continues along the pipeline.
            WebSocketChannelManager.removeChannel(ctx.channel());
            super.channelInactive(ctx);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.error(">>>>> WEBSOCKET_ERROR", cause);
            ctx.close();
        }
    }
}
