/*
 * Starts the application in this JVM on two free ports, with its outside hosts set to fixed local
 * addresses, and gives tests HTTP and WebSocket clients that speak its encrypted envelope.
 * Envelope.seal reads the RSA public key from Redis, RSA-encrypts a random 16-character IV as salt
 * and AES-encrypts the JSON data with requestTime and that IV. Envelope.open undoes the AES step
 * with the same instance's requestTime and IV, so on one Envelope open must follow the seal whose
 * answer it reads. Session and WsClient add userId and token to every payload, and Session keeps
 * whatever token an answer returns. Tests call start first, and the other helpers then reach the
 * server and beans it brought up.
 */
package com.renvonex.nbiot.smartglass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.renvonex.nbiot.smartglass.common.SimpleApplicationContextAware;
import com.renvonex.nbiot.smartglass.dao.model.User;
import com.renvonex.nbiot.smartglass.service.UserService;
import com.renvonex.nbiot.smartglass.util.AESUtil;
import com.renvonex.nbiot.smartglass.util.MD5Util;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Starts the program once per test JVM as SmartGlassStarter.main starts it, with the outside hosts
 * pointed at the stand-ins of stubs/ (started by the README's test command), and speaks its
 * encrypted envelope over HTTP and WebSocket.
 */
public final class AppTestSupport {
    /**
     * Chosen once when the class loads, before start passes them to the server as arguments.
     */
    public static final int HTTP_PORT = freePort();
    public static final int WS_PORT = freePort();
    /**
     * Taken from the STUBS_RUN_DIR environment variable, or "run" when it is unset.
     */
    public static final String RUN_DIR = System.getenv().getOrDefault("STUBS_RUN_DIR", "run");
    private static final HttpClient HTTP = HttpClient.newHttpClient();
    /**
     * Read and written only inside the synchronized start, and set only once the WebSocket port
     * accepts a connection.
     */
    private static boolean started;

    private AppTestSupport() {
    }

    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // The --key=value arguments override the configured ports, host addresses and app
        // directory; the loop below then waits for the WebSocket port after main returns.
        SmartGlassStarter.main(new String[]{
                "--server.port=" + HTTP_PORT, "--websocket.host=127.0.0.1", "--websocket.port=" + WS_PORT,
                "--onenet.host=http://127.0.0.1:18081", "--youdan.host=http://127.0.0.1:18082",
                "--wechat.host=http://127.0.0.1:18083", "--sms.endpoint=http://127.0.0.1:18084",
                "--update.app-dir=target/test-app"});
        // Tries up to 100 TCP connects 100 ms apart, about ten seconds plus connect time, before
        // giving up with an exception.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("127.0.0.1", WS_PORT)) {
                started = true;
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("WebSocket server did not start");
    }

    private static int freePort() {
        // Port 0 makes the OS choose a free port; try-with-resources closes the socket so the
        // server can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T bean(Class<T> clazz) {
        return SimpleApplicationContextAware.getBean(clazz);
    }

    public static StringRedisTemplate redis() {
        return bean(StringRedisTemplate.class);
    }

    public static String randomPhone() {
        // Eleven digits in all, since the random part is padded to eight: 4521 becomes
        // 13900004521.
        return "139" + String.format("%08d", ThreadLocalRandom.current().nextInt(100000000));
    }

    public static HttpResponse<String> post(String path, String body, Map<String, String> headers) throws Exception {
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + HTTP_PORT + path))
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body));
        // HttpRequest.Builder.header adds values rather than replacing them, so a caller's
        // Content-Type would be sent alongside the JSON one.
        headers.forEach(builder::header);
        return HTTP.send(builder.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> get(String path) throws Exception {
        return HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + HTTP_PORT + path)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The client's side of the envelope: a fixed IV, sent RSA-encrypted as salt, and AES data keyed
     * by requestTime.
     */
    public static class Envelope {
        /**
         * The first 16 characters of a UUID string are 16 ASCII bytes, the size an AES IV needs;
         * being final, every seal on one instance reuses it.
         */
        public final String iv = UUID.randomUUID().toString().substring(0, 16);
        /**
         * Overwritten by each seal and read by open, so open always decrypts with the requestTime
         * of the latest seal.
         */
        public String requestTime;

        public JSONObject seal(JSONObject data) throws Exception {
            requestTime = String.valueOf(System.currentTimeMillis());
            // The Redis value is JSON whose rsaPublicKey holds a Base64 X.509 key, decoded on the
            // next line.
            String publicKeyJson = redis().opsForValue().get("RSA_PUBLIC_KEY");
            PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
                    Base64.getDecoder().decode(JSON.parseObject(publicKeyJson).getString("rsaPublicKey"))));
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            JSONObject envelope = new JSONObject();
            envelope.put("requestTime", requestTime);
            // PKCS#1 padding is randomised, so the salt differs on each seal even though the IV
            // stays the same.
            envelope.put("salt", Base64.getEncoder().encodeToString(cipher.doFinal(iv.getBytes(StandardCharsets.UTF_8))));
            envelope.put("data", AESUtil.encryptWithSpec(data.toString(), requestTime, iv));
            return envelope;
        }

        /**
         * The answer with its data opened, when data came back encrypted.
         */
        public JSONObject open(String body) {
            JSONObject answer = JSON.parseObject(body);
            // Only string data is treated as ciphertext; object or absent data is returned as it
            // was parsed.
            if (answer.get("data") instanceof String) {
                answer.put("data", JSON.parseObject(AESUtil.decryptWithSpec(answer.getString("data"), requestTime, iv)));
            }
            return answer;
        }
    }

    public static JSONObject call(String path, JSONObject data) throws Exception {
        return call(path, data, Map.of());
    }

    public static JSONObject call(String path, JSONObject data, Map<String, String> headers) throws Exception {
        // A new Envelope per call gives each request its own IV and requestTime, and that same
        // instance opens the answer.
        Envelope envelope = new Envelope();
        return envelope.open(post(path, envelope.seal(data).toString(), headers).body());
    }

    /**
     * A user row made directly, with the given password (null for none).
     */
    public static User newUser(String password) throws Exception {
        User user = new User();
        user.setPhone(randomPhone());
        if (password != null) {
            // The salt is 32 hex characters, and the stored password is the MD5 of the password
            // followed by the salt, encoded with the platform default charset.
            user.setSalt(UUID.randomUUID().toString().replaceAll("-", ""));
            user.setPassword(MD5Util.encrypt((password + user.getSalt()).getBytes()));
        }
        bean(UserService.class).create(user);
        return user;
    }

    /**
     * A logged-in user: carries userId and the token, which each answer rotates.
     */
    public static class Session {
        public final User user;
        public String token;

        public Session(User user, String token) {
            this.user = user;
            this.token = token;
        }

        public Long userId() {
            return user.getUserId();
        }

        public JSONObject call(String path, JSONObject data) throws Exception {
            // Adds the fields to the caller's own object before it is sealed.
            data.put("userId", userId());
            data.put("token", token);
            JSONObject answer = AppTestSupport.call(path, data);
            JSONObject answerData = answer.getJSONObject("data");
            // Answers whose data carries no token leave the current token in place.
            if (answerData != null && answerData.getString("token") != null) {
                token = answerData.getString("token");
            }
            return answer;
        }
    }

    /**
     * A new user with a password, logged in through /app/v1/login.
     */
    public static Session login() throws Exception {
        User user = newUser("password123");
        JSONObject data = new JSONObject();
        data.put("action", "login");
        data.put("phone", user.getPhone());
        data.put("password", "password123");
        JSONObject answer = call("/app/v1/login", data);
        // The token from the login answer is the one the session sends next.
        return new Session(user, answer.getJSONObject("data").getString("token"));
    }

    /**
     * A WebSocket client of the server that SmartGlassStarter.main started.
     */
    public static class WsClient implements WebSocket.Listener, AutoCloseable {
        /**
         * Filled by the listener thread in onText and drained by receive.
         */
        private final LinkedBlockingQueue<String> messages = new LinkedBlockingQueue<>();
        /**
         * Collects the fragments of one message until the frame marked last arrives.
         */
        private final StringBuilder partial = new StringBuilder();
        /**
         * One Envelope per connection, so every send reuses one IV and receive opens with the
         * requestTime of the latest send.
         */
        private final Envelope envelope = new Envelope();
        private final WebSocket webSocket;

        public WsClient() throws Exception {
            // This object is registered as the listener; the constructor waits up to five seconds
            // for the handshake.
            webSocket = HTTP.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + WS_PORT + "/"), this)
                    .get(5, TimeUnit.SECONDS);
        }

        public void send(Session session, JSONObject data) throws Exception {
            data.put("userId", session.userId());
            data.put("token", session.token);
            sendRaw(envelope.seal(data).toString());
        }

        public void sendRaw(String text) throws Exception {
            webSocket.sendText(text, true).get(5, TimeUnit.SECONDS);
        }

        /**
         * The next frame, its data opened with the channel's last requestTime and IV; null when none
         * came in time.
         */
        public JSONObject receive(long seconds) throws Exception {
            String text = messages.poll(seconds, TimeUnit.SECONDS);
            return text == null ? null : envelope.open(text);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                messages.add(partial.toString());
                partial.setLength(0);
            }
            // java.net.http delivers no more messages until demand is requested, so each call asks
            // for one more; returning null marks the text as already consumed.
            webSocket.request(1);
            return null;
        }

        @Override
        public void close() {
            // Waits at most five seconds and swallows any failure, so close never throws.
            webSocket.sendClose(WebSocket.NORMAL_CLOSURE, "").orTimeout(5, TimeUnit.SECONDS).exceptionally(e -> null).join();
        }
    }
}
