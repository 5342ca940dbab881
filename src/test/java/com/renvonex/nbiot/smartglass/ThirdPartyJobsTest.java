/*
 * End-to-end tests that drive the app's WeChat and Apple sign-in, the shop's purchase report and
 * the shop token refresh job over HTTP, then check the results in the database and Redis. WeChat
 * logins first write a one-time code into the run folder's codes file. Apple logins sign a JWT
 * with a key pair made once in start and put the matching key set into Redis. Purchase reports are
 * signed with the shop private key from YoudanConfig. All tests share one database and Redis, so
 * some delete rows or keys first to reach a known state, and start must run before any helper.
 */
package com.renvonex.nbiot.smartglass;

import static com.renvonex.nbiot.smartglass.AppTestSupport.bean;
import static com.renvonex.nbiot.smartglass.AppTestSupport.call;
import static com.renvonex.nbiot.smartglass.AppTestSupport.newUser;
import static com.renvonex.nbiot.smartglass.AppTestSupport.randomPhone;
import static com.renvonex.nbiot.smartglass.AppTestSupport.redis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.renvonex.nbiot.smartglass.dao.mapper.WechatUserMapper;
import com.renvonex.nbiot.smartglass.dao.model.PurchaseRecord;
import com.renvonex.nbiot.smartglass.dao.model.User;
import com.renvonex.nbiot.smartglass.dao.model.WechatUser;
import com.renvonex.nbiot.smartglass.service.AppleAccountService;
import com.renvonex.nbiot.smartglass.service.PurchaseRecordService;
import com.renvonex.nbiot.smartglass.service.TrainTimeService;
import com.renvonex.nbiot.smartglass.service.UserService;
import com.renvonex.nbiot.smartglass.task.ScheduleTask;
import com.renvonex.nbiot.smartglass.youdan.YoudanConfig;
import com.renvonex.nbiot.smartglass.youdan.YoudanHandler;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * WeChat and Apple sign-in, the Youdan shop's purchase report and the Youdan token refresh.
 */
class ThirdPartyJobsTest {
    /**
     * The shop's user info for SHOP_UNION_ID must report this phone, as both the first WeChat
     * login and the token refresh test assert.
     */
    private static final String SHOP_PHONE = "13800000001";
    private static final String SHOP_UNION_ID = "union-known-1";
    /**
     * Only tokens signed with this pair's private key should verify, because appleToken always
     * publishes this pair's public key.
     */
    private static KeyPair appleKey;

    @BeforeAll
    static void start() throws Exception {
        // The pair is generated once, so every appleToken call in the class publishes the same
        // public key.
        AppTestSupport.start();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        appleKey = generator.generateKeyPair();
    }

    /**
     * wechatLogin with a fresh code for the union id (none: a code WeChat does not know). The WeChat
     * stand-in's codes work once, so the code is issued in its run folder's codes file first.
     */
    private static JSONObject wechatLogin(String unionId) throws Exception {
        String code = "code-" + UUID.randomUUID();
        // A null union id skips issuing, so the random code is unknown and the login must fail
        // with 5000.
        if (unionId != null) {
            Path codes = Path.of(AppTestSupport.RUN_DIR, "wechat_codes.json");
            // Earlier codes in the file are kept; the random UUID code cannot clash with them.
            JSONObject issued = Files.exists(codes) ? JSON.parseObject(Files.readString(codes)) : new JSONObject();
            issued.put(code, unionId);
            Files.writeString(codes, issued.toJSONString());
        }
        return call("/app/v1/wechatLogin", data("wechatLogin", "code", code));
    }

    private static JSONObject data(String action, String... pairs) {
        JSONObject data = new JSONObject();
        data.put("action", action);
        // The arguments are read as key, value, key, value; for example data("x", "phone", "1")
        // gives {"action":"x","phone":"1"}, and an odd count would throw.
        for (int i = 0; i < pairs.length; i += 2) {
            data.put(pairs[i], pairs[i + 1]);
        }
        return data;
    }

    private static List<WechatUser> wechatUsers(String unionId) {
        return bean(WechatUserMapper.class).selectList(new QueryWrapper<WechatUser>().lambda().eq(WechatUser::getUnionid, unionId));
    }

    @Test
    void wechatLoginOfANewShopUserSetsThePasswordThenLogsInDirectly() throws Exception {
        // Removing the user, the WeChat row and the cached shop token makes this the first login,
        // which must fetch and cache a new shop token.
        bean(UserService.class).delete(new QueryWrapper<User>().lambda().eq(User::getPhone, SHOP_PHONE));
        bean(WechatUserMapper.class).delete(new QueryWrapper<WechatUser>().lambda().eq(WechatUser::getUnionid, SHOP_UNION_ID));
        redis().delete("YOUDAN_TOKEN");

        JSONObject first = wechatLogin(SHOP_UNION_ID).getJSONObject("data");
        // A positive expiry shows the login cached the shop token with a time limit rather than
        // without one.
        assertTrue(redis().getExpire("YOUDAN_TOKEN") > 0);
        assertTrue(first.getBooleanValue("needSetPassword"));
        assertEquals(SHOP_PHONE, first.getString("phone"));
        assertEquals(SHOP_PHONE, wechatUsers(SHOP_UNION_ID).get(0).getMobile());

        // setPassword is tied to the first login by its sessionId; it creates the user and returns
        // the same token that is stored under USER_NEW_TOKEN for that user.
        JSONObject set = call("/app/v1/setPassword", data("setPassword", "sessionId", first.getString("sessionId"),
                "phone", SHOP_PHONE, "password", "password123"));
        assertEquals("2000", set.getString("code"));
        Long userId = bean(UserService.class).findByPhone(SHOP_PHONE).getUserId();
        assertEquals(userId, set.getJSONObject("data").getLong("userId"));
        assertEquals(set.getJSONObject("data").getString("token"), redis().opsForValue().get("USER_NEW_TOKEN::" + userId));

        JSONObject again = wechatLogin(SHOP_UNION_ID);
        assertEquals("2000", again.getString("code"));
        assertFalse(again.getJSONObject("data").getBooleanValue("needSetPassword"));
        assertEquals(userId, again.getJSONObject("data").getLong("userId"));
        // The second login reuses the WeChat row instead of adding a duplicate for the same union
        // id.
        assertEquals(1, wechatUsers(SHOP_UNION_ID).size());
    }

    @Test
    void wechatLoginRefusesUnknownCodesAndShopStrangersAndSetPasswordChecksTheSession() throws Exception {
        assertEquals("5000", wechatLogin(null).getString("code"));
        JSONObject stranger = wechatLogin("union-" + UUID.randomUUID());
        // A union id the shop does not know gets 4014, and the reply carries the zhuoyunPublic
        // value.
        assertEquals("4014", stranger.getString("code"));
        assertEquals("zhuoyun_public", stranger.getJSONObject("data").getString("zhuoyunPublic"));

        String phone = randomPhone();
        String sessionId = UUID.randomUUID().toString();
        // The session is seeded directly in Redis as session id to phone; an unknown session id
        // gives 4019, a phone that differs from the session's gives 4020, and neither creates a
        // user.
        redis().opsForValue().set("SESSION_PHONE::" + sessionId, phone);
        assertEquals("4019", call("/app/v1/setPassword", data("setPassword", "sessionId", "expired-" + sessionId,
                "phone", phone, "password", "password123")).getString("code"));
        assertEquals("4020", call("/app/v1/setPassword", data("setPassword", "sessionId", sessionId,
                "phone", randomPhone(), "password", "password123")).getString("code"));
        assertNull(bean(UserService.class).findByPhone(phone));
        redis().delete("SESSION_PHONE::" + sessionId);
    }

    /**
     * An identity token for sub, signed with the key, whose JWKS (kid "test-kid") is the cached Apple key set.
     */
    private static String appleToken(KeyPair key, String sub, boolean withAuthTime) {
        // The key set always holds appleKey's public half whatever key is passed, so signing with
        // another pair yields a token the server cannot verify.
        RSAPublicKey publicKey = (RSAPublicKey) appleKey.getPublic();
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        redis().opsForValue().set("APPLE_LOGIN_VERIFY_PUBLIC_KEY", "{\"keys\":[{\"kid\":\"test-kid\",\"kty\":\"RSA\",\"n\":\""
                + encoder.encodeToString(publicKey.getModulus().toByteArray()) + "\",\"e\":\""
                + encoder.encodeToString(publicKey.getPublicExponent().toByteArray()) + "\"}]}");
        Date now = new Date();
        // The token lives 600000 ms, that is ten minutes; auth_time is in seconds, and with
        // withAuthTime false the claim gets a null value, which the login must refuse with 4021.
        return Jwts.builder().setHeaderParam("kid", "test-kid").setIssuer("https://appleid.apple.com")
                .setAudience("com.example.smartglass").setSubject(sub).setIssuedAt(now)
                .setExpiration(new Date(now.getTime() + 600_000)).claim("auth_time", withAuthTime ? now.getTime() / 1000 : null)
                .signWith(SignatureAlgorithm.RS256, key.getPrivate()).compact();
    }

    @Test
    void appleLoginOfANewAppleUserSetsThePhoneThenLogsInDirectly() throws Exception {
        User user = newUser("password123");
        String sub = "apple-" + UUID.randomUUID();

        JSONObject first = call("/app/v1/appleLogin", data("appleLogin", "identityToken", appleToken(appleKey, sub, true)));
        assertEquals("2000", first.getString("code"));
        assertTrue(first.getJSONObject("data").getBooleanValue("needSetPhone"));

        // setPhone links the Apple subject to the existing user who owns that phone, and the link
        // is then found by findByAppleUserId.
        JSONObject set = call("/app/v1/setPhone", data("setPhone", "sessionId", first.getJSONObject("data").getString("sessionId"),
                "phone", user.getPhone()));
        assertEquals("2000", set.getString("code"));
        assertEquals(user.getUserId(), set.getJSONObject("data").getLong("userId"));
        assertEquals(user.getUserId(), bean(AppleAccountService.class).findByAppleUserId(sub).getUserId());

        // A fresh token is built for the same subject; the linked account lets this login skip
        // needSetPhone and return the user's stored token.
        JSONObject again = call("/app/v1/appleLogin", data("appleLogin", "identityToken", appleToken(appleKey, sub, true)));
        assertFalse(again.getJSONObject("data").getBooleanValue("needSetPhone"));
        assertEquals(user.getUserId(), again.getJSONObject("data").getLong("userId"));
        assertEquals(again.getJSONObject("data").getString("token"), redis().opsForValue().get("USER_NEW_TOKEN::" + user.getUserId()));
    }

    @Test
    void appleLoginRefusesForeignKeysAndMissingAuthTimeAndSetPhoneChecksSessionAndPhone() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        String sub = "apple-" + UUID.randomUUID();
        assertEquals("4021", call("/app/v1/appleLogin", data("appleLogin", "identityToken",
                appleToken(generator.generateKeyPair(), sub, true))).getString("code"));
        assertEquals("4021", call("/app/v1/appleLogin", data("appleLogin", "identityToken",
                appleToken(appleKey, sub, false))).getString("code"));

        // This login is valid but unlinked, so it yields a sessionId for the setPhone checks
        // below.
        String sessionId = call("/app/v1/appleLogin", data("appleLogin", "identityToken", appleToken(appleKey, sub, true)))
                .getJSONObject("data").getString("sessionId");
        // An unknown session gives 4020 even for a registered phone; a valid session with a phone
        // that has no user gives 4014, and neither links the subject.
        assertEquals("4020", call("/app/v1/setPhone", data("setPhone", "sessionId", "x" + sessionId,
                "phone", newUser(null).getPhone())).getString("code"));
        assertEquals("4014", call("/app/v1/setPhone", data("setPhone", "sessionId", sessionId,
                "phone", randomPhone())).getString("code"));
        assertNull(bean(AppleAccountService.class).findByAppleUserId(sub));
    }

    /**
     * The shop's purchase report, signed as the shop signs it unless sign is given.
     */
    private static String purchase(String phone, String length, String sign) throws Exception {
        // The signed text is createTime, phone and purchaseLength joined as key=value with "&", in
        // that order, for example createTime=...&phone=13800000001&purchaseLength=60.
        String createTime = String.valueOf(System.currentTimeMillis());
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(
                Base64.getDecoder().decode(bean(YoudanConfig.class).getPrivateKey()))));
        signature.update(("createTime=" + createTime + "&phone=" + phone + "&purchaseLength=" + length)
                .getBytes(StandardCharsets.UTF_8));
        // data puts action as null, and removing it leaves only the four report fields in the
        // body; the reply body is plain text, "success" or "failure".
        JSONObject body = data(null, "phone", phone, "createTime", createTime, "purchaseLength", length,
                "sign", sign != null ? sign : Base64.getEncoder().encodeToString(signature.sign()));
        body.remove("action");
        return AppTestSupport.post("/app/v1/purchaseLength", body.toJSONString(), Map.of()).body();
    }

    private static List<PurchaseRecord> purchases(Long userId) {
        // Records are sorted by time, so index 0 is the earlier purchase.
        return bean(PurchaseRecordService.class).find(new QueryWrapper<PurchaseRecord>().lambda()
                .eq(PurchaseRecord::getUserId, userId).orderByAsc(PurchaseRecord::getTime));
    }

    @Test
    void purchaseLengthAddsThePurchaseToTheLeftTime() throws Exception {
        User user = newUser(null);
        assertEquals("success", purchase(user.getPhone(), "60", null));
        assertEquals(60, bean(TrainTimeService.class).findByUserId(user.getUserId()).getLeftTime());
        // The short pause gives the second record a later time than the first, so sorting keeps
        // purchase order.
        Thread.sleep(5);
        assertEquals("success", purchase(user.getPhone(), "30", null));
        assertEquals(90, bean(TrainTimeService.class).findByUserId(user.getUserId()).getLeftTime());
        List<PurchaseRecord> records = purchases(user.getUserId());
        assertEquals(2, records.size());
        // The first purchase goes from 0 to 60 left time, the second from 60 to 90.
        assertEquals(List.of(0, 60), List.of(records.get(0).getLeftTimeBeforePurchase(), records.get(0).getLeftTimeAfterPurchase()));
        assertEquals(List.of(60, 90), List.of(records.get(1).getLeftTimeBeforePurchase(), records.get(1).getLeftTimeAfterPurchase()));
    }

    @Test
    void purchaseLengthRefusesBadSignaturesAndUnknownPhonesWithoutWriting() throws Exception {
        User user = newUser(null);
        // A Base64 signature that the shop key did not make must be refused with no purchase
        // record or train time row written.
        String otherSign = Base64.getEncoder().encodeToString(new byte[256]);
        assertEquals("failure", purchase(user.getPhone(), "60", otherSign));
        assertTrue(purchases(user.getUserId()).isEmpty());
        assertNull(bean(TrainTimeService.class).findByUserId(user.getUserId()));
        // A correctly signed report for a phone with no user also fails.
        assertEquals("failure", purchase(randomPhone(), "60", null));
    }

    @Test
    void refreshYoudanTokenCachesAFreshTokenThatTheShopAccepts() throws Exception {
        // A known old value lets the test see that the job replaced the token.
        redis().opsForValue().set("YOUDAN_TOKEN", "stale");
        bean(ScheduleTask.class).refreshYoudanToken();
        assertNotEquals("stale", redis().opsForValue().get("YOUDAN_TOKEN"));
        long ttl = redis().getExpire("YOUDAN_TOKEN");
        // getExpire returns seconds here, so the new token's lifetime must be above 0 and at most
        // 7200.
        assertTrue(ttl > 0 && ttl <= 7200);
        // The shop accepts the new token: a user info lookup with it returns SHOP_PHONE as the
        // mobile.
        assertEquals(SHOP_PHONE, JSON.parseObject(bean(YoudanHandler.class).getUserInfo(SHOP_UNION_ID)).getString("mobile"));
    }
}
