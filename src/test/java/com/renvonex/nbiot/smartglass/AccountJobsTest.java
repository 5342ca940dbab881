/*
 * Exercises the running app end to end. @BeforeAll boots it once through AppTestSupport.start, and
 * each test drives it with the call, post and get helpers. Each test checks the answer's code
 * field and, where relevant, the Redis keys and database rows behind it. Tests make their own
 * phones, request addresses and tagged rows, using randomness, UUIDs or nanoTime, so they can run
 * in any order and repeatedly against the same data. They delete the lookup rows they insert.
 */
package com.renvonex.nbiot.smartglass;

import static com.renvonex.nbiot.smartglass.AppTestSupport.bean;
import static com.renvonex.nbiot.smartglass.AppTestSupport.call;
import static com.renvonex.nbiot.smartglass.AppTestSupport.get;
import static com.renvonex.nbiot.smartglass.AppTestSupport.login;
import static com.renvonex.nbiot.smartglass.AppTestSupport.newUser;
import static com.renvonex.nbiot.smartglass.AppTestSupport.post;
import static com.renvonex.nbiot.smartglass.AppTestSupport.randomPhone;
import static com.renvonex.nbiot.smartglass.AppTestSupport.redis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.renvonex.nbiot.smartglass.AppTestSupport.Session;
import com.renvonex.nbiot.smartglass.controller.AppController;
import com.renvonex.nbiot.smartglass.dao.mapper.CustomerServeMapper;
import com.renvonex.nbiot.smartglass.dao.mapper.IosUpdateMapper;
import com.renvonex.nbiot.smartglass.dao.mapper.UsualProblemMapper;
import com.renvonex.nbiot.smartglass.dao.model.CustomerServe;
import com.renvonex.nbiot.smartglass.dao.model.IosUpdate;
import com.renvonex.nbiot.smartglass.dao.model.User;
import com.renvonex.nbiot.smartglass.dao.model.UsualProblem;
import com.renvonex.nbiot.smartglass.interceptor.RequestLimitInterceptor;
import com.renvonex.nbiot.smartglass.service.CustomerServeService;
import com.renvonex.nbiot.smartglass.service.UsualProblemService;
import com.renvonex.nbiot.smartglass.service.UserService;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.web.method.HandlerMethod;

/**
 * Account, profile and app-info jobs of /app/v1, /sample and /protocol over the encrypted envelope.
 */
class AccountJobsTest {

    @BeforeAll
    static void start() throws Exception {
        // The app is shared by the whole class, so state such as Redis keys and created users
        // persists between tests.
        AppTestSupport.start();
    }

    /**
     * pairs alternate name and value after the action, so data("login", "phone", p) gives
     * {action:login, phone:p}. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static JSONObject data(String action, Object... pairs) {
        JSONObject data = new JSONObject();
        data.put("action", action);
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        return data;
    }

    private static String code(JSONObject answer) {
        return answer.getString("code");
    }

    private static String randomIp() {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Picks a random address in one private block, with a last octet from 1 to 254, so each
        // test starts its own per-address request count.
        return "10." + random.nextInt(256) + "." + random.nextInt(256) + "." + random.nextInt(1, 255);
    }

    private static JSONObject sendSms(String phone, String type, String ip) throws Exception {
        // The address goes in X-Forwarded-For, which is what the limiter counts for calls that
        // arrive through the HTTP helpers.
        return call("/app/v1/sendSMSVerificationCode",
                data("sendSMSVerificationCode", "phone", phone, "type", type), Map.of("X-Forwarded-For", ip));
    }

    /**
     * The code the SMS stand-in last recorded for the phone.
     */
    private static String smsCode(String phone) throws Exception {
        // Reads from the last line backwards so the newest message for the phone wins.
        // templateParam is itself a JSON string and is parsed a second time.
        List<String> lines = Files.readAllLines(Path.of(AppTestSupport.RUN_DIR, "sms_outbox.jsonl"));
        for (int i = lines.size() - 1; i >= 0; i--) {
            JSONObject sms = JSON.parseObject(lines.get(i));
            if (phone.equals(sms.getString("phone"))) {
                return JSON.parseObject(sms.getString("templateParam")).getString("code");
            }
        }
        throw new IllegalStateException("no SMS for " + phone);
    }

    @Test
    void sampleGetRSAPublicKeyAnswersTheKeyInPlain() throws Exception {
        // Sent as a plain envelope with no salt. The answer's key and expiry must match the
        // RSA_PUBLIC_KEY entry in Redis.
        JSONObject request = new JSONObject();
        request.put("requestTime", "1");
        request.put("data", data("getRSAPublicKey"));
        JSONObject answer = JSON.parseObject(post("/sample/getRSAPublicKey", request.toString(), Map.of()).body());
        assertEquals("2000", code(answer));
        JSONObject key = JSON.parseObject(redis().opsForValue().get("RSA_PUBLIC_KEY"));
        assertEquals(key.getString("rsaPublicKey"), answer.getJSONObject("data").getString("rsaPublicKey"));
        assertEquals(key.getString("expireTime"), answer.getJSONObject("data").getString("expireTime"));
    }

    @Test
    void sampleAddPhoneThenRemovePhone() throws Exception {
        String phone = randomPhone();
        // Adding the same phone twice and removing an absent phone both get the same refusal code.
        assertEquals("2000", code(call("/sample/addPhone", data("addPhone", "phone", phone))));
        assertNotNull(bean(UserService.class).findByPhone(phone));
        assertEquals("5000", code(call("/sample/addPhone", data("addPhone", "phone", phone))));
        assertEquals("2000", code(call("/sample/removePhone", data("removePhone", "phone", phone))));
        assertNull(bean(UserService.class).findByPhone(phone));
        assertEquals("5000", code(call("/sample/removePhone", data("removePhone", "phone", phone))));
    }

    @Test
    void smsCodeResetsPasswordThenLogsIn() throws Exception {
        String phone = randomPhone();
        String ip = randomIp();
        call("/sample/addPhone", data("addPhone", "phone", phone));
        JSONObject sent = sendSms(phone, "forgotPassword", ip);
        assertEquals("2000", code(sent));
        assertTrue(sent.getJSONObject("data").getLongValue("expireTime") > System.currentTimeMillis());
        String code = smsCode(phone);
        // The sent code is stored in Redis under a key prefixed by its purpose, here
        // FORGOTPASSWORD.
        assertEquals(code, redis().opsForValue().get("FORGOTPASSWORD_PHONE_VERIFICATION_CODE::" + phone));

        String forgot = "/app/v1/forgotPassword";
        // The wrong code always differs from the real one as a number: 1234 gives 1235, and 9999
        // wraps to 0.
        String wrong = String.valueOf((Integer.parseInt(code) + 1) % 10000);
        // The order matters. The wrong code and the short password are refused without using the
        // code up, the right one succeeds, and the same code then fails.
        assertEquals("4005", code(call(forgot, data("forgotPassword", "phone", phone, "smsVerificationCode", wrong, "password", "newpass123"))));
        assertEquals("4013", code(call(forgot, data("forgotPassword", "phone", phone, "smsVerificationCode", code, "password", "short"))));
        assertEquals("2000", code(call(forgot, data("forgotPassword", "phone", phone, "smsVerificationCode", code, "password", "newpass123"))));
        assertEquals("4005", code(call(forgot, data("forgotPassword", "phone", phone, "smsVerificationCode", code, "password", "newpass123"))));

        JSONObject byPassword = call("/app/v1/login", data("login", "phone", phone, "password", "newpass123"));
        assertEquals("2000", code(byPassword));
        // The password login returns the userId stored for the phone.
        assertEquals(bean(UserService.class).findByPhone(phone).getUserId(), byPassword.getJSONObject("data").getLong("userId"));

        assertEquals("2000", code(sendSms(phone, "login", ip)));
        code = smsCode(phone);
        // Logging in with a fresh login-type code also returns a token.
        JSONObject byCode = call("/app/v1/login", data("login", "phone", phone, "smsVerificationCode", code));
        assertEquals("2000", code(byCode));
        assertNotNull(byCode.getJSONObject("data").getString("token"));
        assertEquals(2, byCode.getJSONObject("data").getJSONArray("permissions").size());
        // the code is used up by the login
        assertEquals("4005", code(call("/app/v1/login", data("login", "phone", phone, "smsVerificationCode", code))));
    }

    @Test
    void sendSmsCodeRefusesBadPhoneTypeAndUser() throws Exception {
        String ip = randomIp();
        User noPassword = newUser(null);
        // The three inputs are a malformed phone, register for a phone that already has a user,
        // and forgotPassword for a phone with none; each gets its own code.
        assertEquals("4003", code(sendSms("12345", "login", ip)));
        assertEquals("4017", code(sendSms(noPassword.getPhone(), "register", ip)));
        assertEquals("4014", code(sendSms(randomPhone(), "forgotPassword", ip)));
        // a login code needs a user with a password
        assertEquals("4010", code(sendSms(noPassword.getPhone(), "login", ip)));
        // The refused login send leaves no code in Redis.
        assertNull(redis().opsForValue().get("LOGIN_PHONE_VERIFICATION_CODE::" + noPassword.getPhone()));
    }

    @Test
    void sendSmsCodeAllowsTenAnHourFromOneIp() throws Exception {
        String ip = randomIp();
        // Sends refused for a bad phone still count against the address, so ten pass the limit
        // check and the eleventh is stopped by it.
        for (int i = 0; i < 10; i++) {
            assertEquals("4003", code(sendSms("1", "login", ip)));
        }
        JSONObject refused = sendSms("1", "login", ip);
        assertEquals("4002", code(refused));
        // The limit's refusal still echoes the action as reply.
        assertEquals("sendSMSVerificationCode", refused.getJSONObject("data").getString("reply"));
        // A new address starts its own count.
        assertEquals("4003", code(sendSms("1", "login", randomIp())));

        // a client that comes in directly is counted by its own address, whatever header it sends
        HandlerMethod handler = new HandlerMethod(bean(AppController.class),
                AppController.class.getMethod("sendSMSVerificationCode", JSONObject.class));
        // The nanoTime suffix makes the remote address new on each run, so no earlier count
        // carries over.
        String direct = "192.0.2.1:" + System.nanoTime();
        for (int i = 0; i <= 10; i++) {
            MockHttpServletRequest request = new MockHttpServletRequest("POST", "/app/v1/sendSMSVerificationCode");
            request.setRemoteAddr(direct);
            request.addHeader("X-Forwarded-For", randomIp());
            // A fresh X-Forwarded-For on each call does not reset the count: preHandle is true for
            // the first ten calls and false for the eleventh.
            assertEquals(i < 10, bean(RequestLimitInterceptor.class).preHandle(request, new MockHttpServletResponse(), handler));
        }
    }

    @Test
    void smsCodeIsDroppedAfterFiveWrongTriesAndANewCodeCountsAfresh() throws Exception {
        String phone = newUser("password123").getPhone();
        // In round 0, four wrong tries are followed by a new code; one more wrong try then fails
        // and the new code still works, so the count restarted. In round 1, five wrong tries and
        // then the right code is refused, so the fifth wrong try dropped the code.
        for (int round = 0; round < 2; round++) {
            assertEquals("2000", code(sendSms(phone, "login", randomIp())));
            String code = smsCode(phone);
            String wrong = String.valueOf((Integer.parseInt(code) + 1) % 10000);
            // (round == 0 ? 4 : 5) sets how many wrong tries each round makes.
            for (int i = 0; i < (round == 0 ? 4 : 5); i++) {
                assertEquals("4005", code(call("/app/v1/login", data("login", "phone", phone, "smsVerificationCode", wrong))));
            }
            if (round == 0) {
                assertEquals("2000", code(sendSms(phone, "login", randomIp())));
                code = smsCode(phone);
                assertEquals("4005", code(call("/app/v1/login", data("login", "phone", phone, "smsVerificationCode", wrong))));
                assertEquals("2000", code(call("/app/v1/login", data("login", "phone", phone, "smsVerificationCode", code))));
            } else {
                assertEquals("4005", code(call("/app/v1/login", data("login", "phone", phone, "smsVerificationCode", code))));
            }
        }
    }

    @Test
    void loginByPasswordChecksPhonePasswordAndAccount() throws Exception {
        User user = newUser("password123");
        String phone = user.getPhone();
        JSONObject answer = call("/app/v1/login", data("login", "phone", phone, "password", "password123"));
        assertEquals("2000", code(answer));
        assertEquals(user.getUserId(), answer.getJSONObject("data").getLong("userId"));
        // The returned token is the one stored under USER_NEW_TOKEN for the user.
        assertEquals(answer.getJSONObject("data").getString("token"), redis().opsForValue().get("USER_NEW_TOKEN::" + user.getUserId()));
        assertEquals("4011", code(call("/app/v1/login", data("login", "phone", phone, "password", "password124"))));
        // Replacing the leading 1 breaks the phone format. The next call sends neither a password
        // nor a code, and the last uses an unknown phone.
        assertEquals("4003", code(call("/app/v1/login", data("login", "phone", "2" + phone.substring(1), "password", "password123"))));
        assertEquals("4009", code(call("/app/v1/login", data("login", "phone", phone))));
        assertEquals("4010", code(call("/app/v1/login", data("login", "phone", randomPhone(), "password", "password123"))));
    }

    @Test
    void updatePasswordNeedsTheOldOne() throws Exception {
        String phone = newUser("password123").getPhone();
        String path = "/app/v1/updatePassword";
        // A short new password and a wrong old password are each refused, and only after the
        // successful update does the new password log in.
        assertEquals("4013", code(call(path, data("updatePassword", "phone", phone, "password", "password123", "newPassword", "short"))));
        assertEquals("4011", code(call(path, data("updatePassword", "phone", phone, "password", "password124", "newPassword", "another123"))));
        assertEquals("2000", code(call(path, data("updatePassword", "phone", phone, "password", "password123", "newPassword", "another123"))));
        assertEquals("2000", code(call("/app/v1/login", data("login", "phone", phone, "password", "another123"))));
        assertEquals("4011", code(call("/app/v1/login", data("login", "phone", phone, "password", "password123"))));
    }

    @Test
    void tokenRotatesKeepsTheOldOneAndLogoutDropsBoth() throws Exception {
        Session session = login();
        String first = session.token;
        // After an authenticated call session.token holds a new value, so each call rotates the
        // token.
        JSONObject answer = session.call("/app/v1/getRechargeWechatPublic", data("getRechargeWechatPublic"));
        assertEquals("2000", code(answer));
        assertEquals("zhuoyun_public", answer.getJSONObject("data").getString("wechatPublic"));
        String second = session.token;
        assertNotEquals(first, second);
        // the rotated-out token is still taken and answers the current one
        Session old = new Session(session.user, first);
        // The previous token is still accepted after being rotated out, and the Session that used
        // it ends up with the current token.
        assertEquals("2000", code(old.call("/app/v1/getRechargeWechatPublic", data("getRechargeWechatPublic"))));
        assertEquals(second, old.token);
        // An unknown token and a missing token are refused with the same code.
        assertEquals("4012", code(new Session(session.user, "unknown").call("/app/v1/getSimpleInfo", data("getSimpleInfo"))));
        assertEquals("4012", code(call("/app/v1/getSimpleInfo", data("getSimpleInfo", "userId", session.userId()))));

        assertEquals("2000", code(session.call("/app/v1/logout", data("logout"))));
        // Logout deletes the stored token, after which neither the current token nor the previous
        // one is accepted.
        assertNull(redis().opsForValue().get("USER_NEW_TOKEN::" + session.userId()));
        assertEquals("4012", code(new Session(session.user, second).call("/app/v1/getSimpleInfo", data("getSimpleInfo"))));
        assertEquals("4012", code(new Session(session.user, first).call("/app/v1/logout", data("logout"))));
    }

    @Test
    void saveUserChangesTheProfileGetSimpleInfoShows() throws Exception {
        Session session = login();
        JSONObject info = session.call("/app/v1/getSimpleInfo", data("getSimpleInfo")).getJSONObject("data");
        // A fresh login shows the defaults: this nickname, this avatar and zero leftTime.
        assertEquals("SmartGlass User", info.getString("nickName"));
        assertEquals("default-avatar.png", info.getString("avatar"));
        assertEquals(session.user.getPhone(), info.getString("phone"));
        assertEquals(0, info.getIntValue("leftTime"));
        // The profile answer leaves out password, salt and userId.
        assertFalse(info.containsKey("password") || info.containsKey("salt") || info.containsKey("userId"));

        // The avatar a.png is short enough to pass, so only the other three names come back, in
        // check order.
        JSONObject invalid = session.call("/app/v1/saveUser",
                data("saveUser", "nickName", " ", "gender", "other", "birthday", "2999-01-01", "avatar", "a.png"));
        assertEquals("4015", code(invalid));
        assertEquals(List.of("nickName", "gender", "birthday"), invalid.getJSONObject("data").getJSONArray("invalidValueParams"));

        // This save sends no avatar, so the avatar keeps its default.
        assertEquals("2000", code(session.call("/app/v1/saveUser",
                data("saveUser", "nickName", "Lin", "gender", "female", "birthday", "2015-03-02"))));
        info = session.call("/app/v1/getSimpleInfo", data("getSimpleInfo")).getJSONObject("data");
        assertEquals("Lin", info.getString("nickName"));
        assertEquals("female", info.getString("gender"));
        assertEquals("2015-03-02", info.getString("birthday"));
        assertEquals("default-avatar.png", info.getString("avatar"));
    }

    @Test
    void usualProblemsAndCustomerServeTelephone() throws Exception {
        Session session = login();
        // The UUID keeps this question apart from rows left by earlier runs.
        String question = "question " + UUID.randomUUID();
        bean(UsualProblemService.class).create(new UsualProblem(question, "20 minutes a day"));
        List<CustomerServe> serves = bean(CustomerServeService.class).find(new QueryWrapper<>());
        // A customer-serve row is added only when the table is empty; the answer is checked
        // against the first row.
        if (serves.isEmpty()) {
            bean(CustomerServeService.class).create(new CustomerServe("400-800-1234"));
            serves = bean(CustomerServeService.class).find(new QueryWrapper<>());
        }
        JSONObject problems = session.call("/app/v1/getUsualProblem", data("getUsualProblem"));
        assertEquals("2000", code(problems));
        // This containment check relies on the Lombok-generated equals of UsualProblem.
        assertTrue(problems.getJSONObject("data").getJSONArray("usualProblems").toJavaList(UsualProblem.class)
                .contains(new UsualProblem(question, "20 minutes a day")));
        JSONObject telephone = session.call("/app/v1/getCustomerServeTelephone", data("getCustomerServeTelephone"));
        assertEquals("2000", code(telephone));
        assertEquals(serves.get(0).getCustomerTelephone(), telephone.getJSONObject("data").getString("customerServeTelephone"));
        // A lookup with a wrong token is refused too.
        assertEquals("4012", code(call("/app/v1/getUsualProblem", data("getUsualProblem", "userId", session.userId(), "token", "x"))));
        // Removes the rows this test may have added.
        bean(UsualProblemMapper.class).delete(new QueryWrapper<UsualProblem>().eq("question", question));
        bean(CustomerServeMapper.class).delete(new QueryWrapper<CustomerServe>().eq("customer_telephone", "400-800-1234"));
    }

    @Test
    void checkUpdateAnswersTheNewestApkAndTheIosRow() throws Exception {
        Path dir = Files.createDirectories(Path.of("target/test-app"));
        // Writes nine files, 8.0.1 to 8.0.9. The answer must name 8.0.9 and build its URL from
        // that file name.
        for (int i = 1; i <= 9; i++) {
            Files.writeString(dir.resolve("smartglass_8.0." + i + ".apk"), "apk");
        }
        Session session = login();
        JSONObject android = session.call("/app/v1/checkUpdate",
                data("checkUpdate", "platform", "android", "version", "8.0.0")).getJSONObject("data");
        assertTrue(android.getBooleanValue("needUpdate"));
        assertEquals("8.0.9", android.getString("newVersion"));
        assertEquals("http://127.0.0.1:8080/app/smartglass_8.0.9.apk", android.getString("url"));
        // Sending the newest version itself gives no update.
        assertFalse(session.call("/app/v1/checkUpdate", data("checkUpdate", "platform", "android", "version", "8.0.9"))
                .getJSONObject("data").getBooleanValue("needUpdate"));

        List<IosUpdate> rows = bean(IosUpdateMapper.class).selectList(new QueryWrapper<>());
        // An iOS row is inserted only when none exists. Version 0 is older than the first row's
        // version, and that row's own version needs no update.
        if (rows.isEmpty()) {
            bean(IosUpdateMapper.class).insert(new IosUpdate("1.2.0", "https://apps.example/smartglass"));
            rows = bean(IosUpdateMapper.class).selectList(new QueryWrapper<>());
        }
        JSONObject ios = session.call("/app/v1/checkUpdate", data("checkUpdate", "platform", "ios", "version", "0")).getJSONObject("data");
        assertTrue(ios.getBooleanValue("needUpdate"));
        assertEquals(rows.get(0).getVersion(), ios.getString("newVersion"));
        assertEquals(rows.get(0).getUrl(), ios.getString("url"));
        assertFalse(session.call("/app/v1/checkUpdate", data("checkUpdate", "platform", "ios", "version", rows.get(0).getVersion()))
                .getJSONObject("data").getBooleanValue("needUpdate"));
        bean(IosUpdateMapper.class).delete(new QueryWrapper<IosUpdate>().eq("url", "https://apps.example/smartglass"));
    }

    @Test
    void uploadWritesTheBodyUnderItsFileName() throws Exception {
        String name = "upload-" + UUID.randomUUID() + ".png";
        Path written = Path.of("/home/appuser/app/yunying/product/image/temp/image/" + name);
        // Without userId and token the upload fails and nothing is written.
        assertEquals("FAIL", JSON.parseObject(post("/app/v1/upload?filename=" + name, "image-bytes", Map.of()).body()).getString("uploaded"));
        assertFalse(Files.exists(written));
        Session session = login();
        // The name is sent with a leading ../, yet the file is expected directly in the image
        // directory under its bare name, and its URL uses that same name.
        JSONObject answer = JSON.parseObject(post("/app/v1/upload?filename=../" + name + "&userId=" + session.userId()
                + "&token=" + session.token, "image-bytes", Map.of()).body());
        try {
            assertEquals("SUCCESS", answer.getString("uploaded"));
            assertEquals("https://files.example:9449/image/" + name, answer.getString("url"));
            assertEquals("image-bytes", Files.readString(written));
        } finally {
            // Deletes the written file even when an assertion fails.
            Files.deleteIfExists(written);
        }
    }

    @Test
    void protocolPagesOpen() throws Exception {
        // The protocol pages are plain GET requests whose bodies must contain their titles.
        HttpResponse<String> agreement = get("/protocol/useragreement.html");
        assertEquals(200, agreement.statusCode());
        assertTrue(agreement.body().contains("用户协议"));
        HttpResponse<String> privacy = get("/protocol/privacy.html");
        assertEquals(200, privacy.statusCode());
        assertTrue(privacy.body().contains("隐私政策"));
    }
}
