/*
 * Starts the Spring Boot application with scheduling enabled, then puts keys into Redis and
 * launches the WebSocket server. The order matters: Spring must be running before
 * SimpleApplicationContextAware can return beans and properties. initialize runs before the server
 * thread starts, so the Apple login public key and the RSA key pair are in Redis first.
 */
package com.renvonex.nbiot.smartglass;

import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.APPLE_LOGIN_VERIFY_PUBLIC_KEY;
import static com.renvonex.nbiot.smartglass.common.RedisKeyConstant.RSA_PRIVATE_KEY;

import com.renvonex.nbiot.smartglass.common.SimpleApplicationContextAware;
import com.renvonex.nbiot.smartglass.netty.NettyWebSocketServer;
import com.renvonex.nbiot.smartglass.task.ScheduleTask;
import com.renvonex.nbiot.smartglass.util.AppleLoginVerifyPublicKeyUtil;

import java.util.Objects;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public class SmartGlassStarter {
    public static void main(String[] args) {
        SpringApplication.run(SmartGlassStarter.class, args);
        initialize();
        String protocol = SimpleApplicationContextAware.getProperty("websocket.protocol");
        String host = SimpleApplicationContextAware.getProperty("websocket.host");
        // A missing websocket.port property throws NullPointerException here, and a non-numeric
        // one throws NumberFormatException, so startup ends before the server thread exists.
        int port = Integer.parseInt(Objects.requireNonNull(SimpleApplicationContextAware.getProperty("websocket.port")));
        // Runs the Netty server on its own new thread, so main returns once it has been started.
        new Thread(new NettyWebSocketServer(protocol, host, port)).start();
    }

    private static void initialize() {
        StringRedisTemplate redisTemplate = SimpleApplicationContextAware.getBean(StringRedisTemplate.class);
        ValueOperations<String, String> ops = redisTemplate.opsForValue();
        String publicKeyJson = ops.get(APPLE_LOGIN_VERIFY_PUBLIC_KEY);
        // The key is fetched only when Redis has none; if the fetch also yields null, nothing is
        // stored and startup goes on.
        if (publicKeyJson == null) {
            publicKeyJson = AppleLoginVerifyPublicKeyUtil.fetchPublicKey();
        }
        if (publicKeyJson != null) {
            ops.set(APPLE_LOGIN_VERIFY_PUBLIC_KEY, publicKeyJson);
        }
        // The RSA key pair is otherwise made only on 1 January: make it now when Redis has none.
        if (ops.get(RSA_PRIVATE_KEY) == null) {
            SimpleApplicationContextAware.getBean(ScheduleTask.class).updateRSAKey();
        }
    }
}
