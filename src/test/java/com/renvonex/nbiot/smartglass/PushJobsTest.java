/*
 * Drives the running application end to end: users log in and open WebSocket clients, connect to
 * random IMEIs, then push signed OneNET-style bodies to /nbiot, send MQ messages, or call the
 * training-time service directly. The tests then check socket frames, Redis keys, database rows,
 * and the JSON-lines log of commands each device was sent. The helpers chain in order: connect
 * creates or finds the device, oneNetDeviceId looks it up by IMEI, dataPoint needs that id, and
 * push signs and posts the message. All tests share one started application and one command log,
 * so the tests that use devices take a fresh random IMEI and filter the log by it.
 */
package com.renvonex.nbiot.smartglass;

import static com.renvonex.nbiot.smartglass.AppTestSupport.bean;
import static com.renvonex.nbiot.smartglass.AppTestSupport.login;
import static com.renvonex.nbiot.smartglass.AppTestSupport.post;
import static com.renvonex.nbiot.smartglass.AppTestSupport.redis;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.aliyun.openservices.ons.api.Message;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.renvonex.nbiot.smartglass.AppTestSupport.Session;
import com.renvonex.nbiot.smartglass.AppTestSupport.WsClient;
import com.renvonex.nbiot.smartglass.common.Config;
import com.renvonex.nbiot.smartglass.dao.mapper.DeviceUsageRecordMapper;
import com.renvonex.nbiot.smartglass.dao.model.Device;
import com.renvonex.nbiot.smartglass.dao.model.DeviceUsageRecord;
import com.renvonex.nbiot.smartglass.dao.model.PurchaseRecord;
import com.renvonex.nbiot.smartglass.dao.model.TrainTime;
import com.renvonex.nbiot.smartglass.dao.model.VisionRecord;
import com.renvonex.nbiot.smartglass.mq.MQConfiguration;
import com.renvonex.nbiot.smartglass.service.DeviceService;
import com.renvonex.nbiot.smartglass.service.PurchaseRecordService;
import com.renvonex.nbiot.smartglass.service.TrainTimeService;
import com.renvonex.nbiot.smartglass.service.VisionRecordService;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * OneNET pushes into /nbiot, the WebSocket actions and the MQ consumer, and the usage rules under them.
 */
class PushJobsTest {
    /**
     * Prefix of every signed text, both in push and in the GET check; the tests expect
     * right-signed pushes to answer ok, so it has to match the token the application signs with.
     */
    private static final String TOKEN = "local-onenet-token";

    /**
     * Runs once before any test in the class; every helper below talks to the application it
     * starts.
     */
    @BeforeAll
    static void start() throws Exception {
        AppTestSupport.start();
    }

    private static String randomImei() {
        // "86" plus a zero-padded number below 10^13 gives 15 digits, e.g. 42 becomes
        // 860000000000042; random values keep devices of different tests apart in the shared
        // database and log.
        return "86" + String.format("%013d", ThreadLocalRandom.current().nextLong(10_000_000_000_000L));
    }

    private static String md5Base64(String text) throws Exception {
        // A 16-byte digest always encodes to 24 Base64 characters ending in "==".
        return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Every socket frame carries its action in data.action; callers add the other fields.
     */
    private static JSONObject data(String action) {
        JSONObject data = new JSONObject();
        data.put("action", action);
        return data;
    }

    /**
     * Connects the session's user to the device over the socket; the answer of CONNECT_DEVICE.
     */
    private static JSONObject connect(WsClient ws, Session session, String imei) throws Exception {
        JSONObject data = data("CONNECT_DEVICE");
        data.put("imei", imei);
        // The IMSI swaps the "86" prefix for "46"; the first test shows that a frame without imsi
        // is answered with 4023 instead.
        data.put("imsi", "46" + imei.substring(2));
        ws.send(session, data);
        return ws.receive(10);
    }

    private static String oneNetDeviceId(String imei) {
        // Takes the first device with this IMEI; get(0) throws if CONNECT_DEVICE has not created
        // the device yet, so connect must come first.
        return bean(DeviceService.class).find(new QueryWrapper<Device>().lambda().eq(Device::getImei, imei)).get(0).getOneNetDeviceId();
    }

    /**
     * A push as OneNET signs it: Base64 MD5 of token + nonce + msg; the body of the answer.
     */
    private static String push(JSONObject msg, boolean rightSign) throws Exception {
        return push(msg.toString(), rightSign);
    }

    private static String push(String text, boolean rightSign) throws Exception {
        // A new nonce per push, so each of the concurrent pushes in the signature test signs a
        // different text.
        String nonce = "n" + System.nanoTime();
        // msg is spliced in as raw text, not re-serialised, so the signed text equals the bytes
        // inside the body; a wrong sign appends "x" to the signed text only, leaving msg itself
        // valid.
        String body = "{\"msg\":" + text + ",\"nonce\":\"" + nonce + "\",\"msg_signature\":\""
                + md5Base64(TOKEN + nonce + text + (rightSign ? "" : "x")) + "\"}";
        // Only the body is returned: the tests expect "ok" for an accepted push and an empty body
        // for a bad signature.
        return post("/nbiot", body, Map.of()).body();
    }

    private static JSONObject dataPoint(String imei, String dsId, Object value) {
        // new JSONObject(true) keeps keys in insertion order, so the serialised msg, which the
        // signature covers, is stable.
        JSONObject msg = new JSONObject(true);
        msg.put("type", 1);
        msg.put("imei", imei);
        // dev_id is the numeric id stored for the device, so this also needs the device to be
        // connected first.
        msg.put("dev_id", Long.parseLong(oneNetDeviceId(imei)));
        msg.put("ds_id", dsId);
        msg.put("value", value);
        return msg;
    }

    /**
     * What the device was sent on the OneNET stand-in, one JSON a line.
     */
    private static List<JSONObject> deviceLog(String imei) throws Exception {
        // One file holds the commands of every device; reading it whole on each call sees
        // everything written so far, and the filter keeps lines with this imei.
        Path log = Path.of(AppTestSupport.RUN_DIR, "onenet_commands.jsonl");
        return Files.readAllLines(log).stream().map(JSON::parseObject)
                .filter(line -> imei.equals(line.getString("imei"))).collect(Collectors.toList());
    }

    private static boolean sent(List<JSONObject> log, String args) {
        // Exact match on args, so a longer args string that merely contains the text does not
        // count.
        return log.stream().anyMatch(line -> args.equals(line.getString("args")));
    }

    private static boolean wrotePurchaseTotal(List<JSONObject> log, int total) {
        // Matches a write whose first data element has res_id 5501 and val equal to total; e.g.
        // after purchase(userId, 600) an online push must log val 600.
        return log.stream().anyMatch(line -> "write".equals(line.getString("type"))
                && line.getJSONArray("data").getJSONObject(0).getIntValue("res_id") == 5501
                && line.getJSONArray("data").getJSONObject(0).getIntValue("val") == total);
    }

    private static void writeBattery(String imei, int battery) throws Exception {
        // Posts to the local endpoint on port 18081 for object 3, instance 0, resource 9; later
        // CONNECT_DEVICE answers and online notices report this value, as the tests show with 80,
        // 64 and 33.
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:18081/nbiot?imei=" + imei + "&obj_id=3&obj_inst_id=0&mode=1"))
                .header("api-key", "local-onenet-api-key")
                .POST(HttpRequest.BodyPublishers.ofString("{\"data\":[{\"res_id\":9,\"val\":" + battery + "}]}")).build();
        // The response is ignored, so a failed write only shows up later as a wrong battery value.
        HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
    }

    private static void purchase(Long userId, int length) {
        PurchaseRecord record = new PurchaseRecord();
        record.setUserId(userId);
        // The time is the current milliseconds as a string; the usage tests rely on the purchase
        // raising the user's left time, e.g. 300 bought less 40 used leaves 260.
        record.setTime(String.valueOf(System.currentTimeMillis()));
        record.setPurchaseLength(length);
        bean(PurchaseRecordService.class).createAndUpdateTotal(record);
    }

    @Test
    void connectDeviceCreatesBindsAndReadsBatteryAndSendCommandReachesTheDevice() throws Exception {
        String imei = randomImei();
        Session host = login();
        Session guest = login();
        try (WsClient hostWs = new WsClient(); WsClient guestWs = new WsClient()) {
            // Without imsi the frame is refused with 4023.
            JSONObject noImsi = data("CONNECT_DEVICE");
            noImsi.put("imei", imei);
            hostWs.send(host, noImsi);
            assertEquals("4023", hostWs.receive(10).getString("code"));

            // The first connection creates the device: its name is the first six IMEI digits and
            // its creator gets DEVICE_OPERATION.
            JSONObject created = connect(hostWs, host, imei).getJSONObject("data");
            assertEquals("[\"DEVICE_OPERATION\"]", created.getString("permissions"));
            assertEquals(imei.substring(0, 6), created.getString("deviceName"));
            String oneNetDeviceId = oneNetDeviceId(imei);
            // Redis key DEVICE_USER::<oneNetDeviceId> holds JSON mapping the IMEI to its bound
            // user ids; only the host is in it so far.
            assertEquals(List.of(host.userId()), JSON.parseObject(redis().opsForValue().get("DEVICE_USER::" + oneNetDeviceId))
                    .getJSONArray(imei).toJavaList(Long.class));

            // The battery is written before the guest connects, so the guest's answer can report
            // 80.
            writeBattery(imei, 80);
            // A second user on the same IMEI gets the same deviceId and no permissions, and is
            // added to the Redis binding.
            JSONObject known = connect(guestWs, guest, imei).getJSONObject("data");
            assertEquals(created.getLong("deviceId"), known.getLong("deviceId"));
            assertEquals("[]", known.getString("permissions"));
            assertEquals("online", known.getString("status"));
            assertEquals(80, known.getIntValue("battery"));
            assertTrue(redis().opsForValue().get("DEVICE_USER::" + oneNetDeviceId).contains(guest.userId().toString()));

            JSONObject command = data("SEND_COMMAND");
            command.put("command", "reset");
            // The single frame read after both sends must be fly's 4015 naming command, so the
            // test relies on reset sending no frame back.
            hostWs.send(host, command);
            command.put("command", "fly");
            hostWs.send(host, command);
            JSONObject invalid = hostWs.receive(10);
            assertEquals("4015", invalid.getString("code"));
            assertEquals("[\"command\"]", invalid.getJSONObject("data").getString("invalidValueParams"));
            // The log shows that only the valid command reached the device.
            assertTrue(sent(deviceLog(imei), "reset"));
            assertFalse(sent(deviceLog(imei), "fly"));
        }
    }

    @Test
    void heartBeatBaseRequestAndFramesWithABadTokenOrUnknownAction() throws Exception {
        Session session = login();
        try (WsClient ws = new WsClient()) {
            JSONObject heartBeat = data("HEART_BEAT");
            // The heart value comes back unchanged.
            heartBeat.put("heart", "ping-7");
            ws.send(session, heartBeat);
            assertEquals("ping-7", ws.receive(10).getJSONObject("data").getString("heart"));

            ws.send(session, data("BASE_REQUEST"));
            assertEquals("I'm netty websocket server", ws.receive(10).getJSONObject("data").getString("message"));

            // An unknown action gets 4022.
            ws.send(session, data("FLY"));
            assertEquals("4022", ws.receive(10).getString("code"));

            // The token changes on the same open socket, so it is checked per frame; the 4016
            // answer echoes the action as reply.
            session.token = "not-a-token";
            ws.send(session, data("BASE_REQUEST"));
            JSONObject badToken = ws.receive(10);
            assertEquals("4016", badToken.getString("code"));
            assertEquals("BASE_REQUEST", badToken.getJSONObject("data").getString("reply"));
        }
    }

    @Test
    void signaturesOfTheUrlCheckAndOfPushes() throws Exception {
        // The GET check answers with msg itself when the signature over token + nonce + msg
        // matches and with an empty body otherwise; the second call changes only the nonce, abc to
        // abd.
        String query = "/nbiot?msg=hello&nonce=abc&signature=";
        // Base64 can hold +, / and =, so the signature is URL-encoded to reach the query intact.
        assertEquals("hello", AppTestSupport.get(query + URLEncoder.encode(md5Base64(TOKEN + "abc" + "hello"), StandardCharsets.UTF_8)).body());
        assertEquals("", AppTestSupport.get(query + URLEncoder.encode(md5Base64(TOKEN + "abd" + "hello"), StandardCharsets.UTF_8)).body());

        String imei = randomImei();
        Session session = login();
        try (WsClient ws = new WsClient()) {
            connect(ws, session, imei);
            // A bad signature gives an empty body and no frame within 2; the right one gives ok
            // and a frame.
            assertEquals("", push(dataPoint(imei, "3_0_9", 40), false));
            assertNull(ws.receive(2));
            assertEquals("ok", push(dataPoint(imei, "3_0_9", 40), true));
            assertNotNull(ws.receive(5));
        }
        // the signature is over msg as it stands in the body, and holds when pushes come at once
        assertEquals("ok", push("{\"type\": 1, \"dev_id\": 1, \"ds_id\": \"0_0_0\", \"value\": 1.50}", true));
        // Forty pushes from eight threads, each with its own nonce and value, must all be answered
        // ok.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        try {
            List<Future<String>> answers = new ArrayList<>();
            for (int i = 0; i < 40; i++) {
                // text is a new local on each pass, so each task captures its own value.
                String text = "{\"type\":1,\"dev_id\":1,\"ds_id\":\"0_0_0\",\"value\":" + i + "}";
                answers.add(pool.submit(() -> push(text, true)));
            }
            for (Future<String> answer : answers) {
                assertEquals("ok", answer.get());
            }
        } finally {
            // shutdown only stops new tasks; every future was awaited above.
            pool.shutdown();
        }
    }

    @Test
    void onlinePushNoticesUsersAndSendsPurchaseTotalAndDegree() throws Exception {
        String imei = randomImei();
        Session session = login();
        // 600 bought and a vision record of 75 and 120 are stored before the online push, so it
        // has a total and degrees to send.
        purchase(session.userId(), 600);
        VisionRecord vision = new VisionRecord();
        vision.setUserId(session.userId());
        vision.setTime(System.currentTimeMillis());
        vision.setLeftEyeDegree(75);
        vision.setRightEyeDegree(120);
        bean(VisionRecordService.class).create(vision);
        try (WsClient ws = new WsClient()) {
            connect(ws, session, imei);
            writeBattery(imei, 64);
            JSONObject msg = new JSONObject(true);
            // Type 2 with status 1 carries only dev_id, no imei, and is expected to produce an
            // online notice.
            msg.put("type", 2);
            msg.put("status", 1);
            msg.put("dev_id", Long.parseLong(oneNetDeviceId(imei)));
            assertEquals("ok", push(msg, true));

            // The online notice comes first, then the battery notice with the 64 written above.
            JSONObject online = ws.receive(10).getJSONObject("data");
            assertEquals("ON_OFF_LINE_NOTICE", online.getString("action"));
            assertEquals("online", online.getString("status"));
            JSONObject battery = ws.receive(10).getJSONObject("data");
            assertEquals("BATTERY_NOTICE", battery.getString("action"));
            assertEquals(64, battery.getIntValue("battery"));
            assertTrue(wrotePurchaseTotal(deviceLog(imei), 600));
            // Degrees go out left then right, zero-padded to four digits: 75 and 120 become
            // degree0075,0120.
            assertTrue(sent(deviceLog(imei), "degree0075,0120"));
        }
    }

    @Test
    void batteryAndTrainingStatusPushesReachTheUsers() throws Exception {
        String imei = randomImei();
        Session session = login();
        try (WsClient ws = new WsClient()) {
            connect(ws, session, imei);
            // A battery data point is answered by an online notice before the battery notice, so
            // the first frame is read off before the value.
            push(dataPoint(imei, "3_0_9", 55), true);
            assertEquals("ON_OFF_LINE_NOTICE", ws.receive(10).getJSONObject("data").getString("action"));
            assertEquals(55, ws.receive(10).getJSONObject("data").getIntValue("battery"));

            // Value 1 on this data stream gives training true, value 0 gives false.
            push(dataPoint(imei, "3340_0_5526", 1), true);
            JSONObject training = ws.receive(10).getJSONObject("data");
            assertEquals("TRAIN_STATUS_NOTICE", training.getString("action"));
            assertTrue(training.getBoolean("training"));
            push(dataPoint(imei, "3340_0_5526", 0), true);
            assertFalse(ws.receive(10).getJSONObject("data").getBoolean("training"));
        }
    }

    @Test
    void usagePushUpdatesTrainTimeAndTheMonthClearsTheDeviceAndSendsTheTotal() throws Exception {
        String imei = randomImei();
        Session session = login();
        purchase(session.userId(), 300);
        try (WsClient ws = new WsClient()) {
            // The socket closes right after connecting; the rest of the test checks the database
            // and the device log, not frames.
            connect(ws, session, imei);
        }
        // Report times are epoch seconds.
        long now = System.currentTimeMillis() / 1000;
        // Total 40 with one entry of length 40: with 300 bought, used becomes 40 and left 260.
        JSONObject usage = JSON.parseObject("{\"total\":40,\"list\":[{\"time\":" + now + ",\"count\":2,\"length\":40}]}");
        assertEquals("ok", push(dataPoint(imei, "3340_0_5750", usage), true));

        TrainTime trainTime = bean(TrainTimeService.class).findByUserId(session.userId());
        assertEquals(40, trainTime.getUsedTime());
        assertEquals(260, trainTime.getLeftTime());
        String today = LocalDate.now().toString();
        // Usage rows live in a monthly table named by the year and month of today, the first six
        // digits of the date without dashes.
        List<DeviceUsageRecord> rows = bean(DeviceUsageRecordMapper.class)
                .findByDate("device_usage_record_" + today.replace("-", "").substring(0, 6), session.userId(), today);
        assertEquals(1, rows.size());
        assertEquals(40, rows.get(0).getUsageLength());
        // After the report the device was sent clear and a write of the purchase total, 300.
        assertTrue(sent(deviceLog(imei), "clear"));
        assertTrue(wrotePurchaseTotal(deviceLog(imei), 300));
    }

    @Test
    void mqMessagesOfTheThreeTypesReachTheBoundUsers() throws Exception {
        String imei = randomImei();
        Session session = login();
        // The producer uses the application's own MQ properties, so its messages land where the
        // application's consumer reads.
        Producer producer = ONSFactory.createProducer(bean(MQConfiguration.class).getProperties());
        producer.start();
        try (WsClient ws = new WsClient()) {
            connect(ws, session, imei);
            String topic = bean(Config.class).getMqTopic();
            String device = "\"oneNetDeviceId\":" + oneNetDeviceId(imei);
            JSONObject received = null;
            // Sends until a frame arrives, at most five times with a wait of 3 each.
            for (int i = 0; i < 5 && received == null; i++) {
                producer.send(new Message(topic, "", ("{\"type\":\"TRAIN_STATUS_NOTICE\"," + device + ",\"training\":true}").getBytes()));
                received = ws.receive(3);
            }
            assertEquals("TRAIN_STATUS_NOTICE", received.getJSONObject("data").getString("action"));
            // Reads until a wait comes back empty, so the next receives see only frames of the
            // battery message.
            while (ws.receive(1) != null) {
                // a late copy of a resent message
            }

            producer.send(new Message(topic, "", ("{\"type\":\"BATTERY_NOTICE\"," + device + ",\"battery\":42}").getBytes()));
            // A battery message gives an online notice first, then the battery with the 42 it
            // carried.
            assertEquals("ON_OFF_LINE_NOTICE", ws.receive(10).getJSONObject("data").getString("action"));
            assertEquals(42, ws.receive(10).getJSONObject("data").getIntValue("battery"));

            // DEVICE_ONLINE carries no battery, so the 33 reported must come from the value
            // written here.
            writeBattery(imei, 33);
            producer.send(new Message(topic, "", ("{\"type\":\"DEVICE_ONLINE\"," + device + "}").getBytes()));
            assertEquals("online", ws.receive(10).getJSONObject("data").getString("status"));
            assertEquals(33, ws.receive(10).getJSONObject("data").getIntValue("battery"));
        } finally {
            // The producer is shut down even when an assert fails.
            producer.shutdown();
        }
    }

    /**
     * A first report for a user with purchases and no training-time row takes the whole total off;
     * a report without its list fails and changes nothing, so the same report with its list counts.
     */
    @Test
    void usageReportWithoutATrainTimeRowOrWithoutItsList() throws Exception {
        TrainTimeService service = bean(TrainTimeService.class);
        Long userId = AppTestSupport.newUser(null).getUserId();
        PurchaseRecord record = new PurchaseRecord();
        record.setUserId(userId);
        // The time holds nanoTime and the user id, so it differs on each run.
        record.setTime(System.nanoTime() + "-" + userId);
        record.setPurchaseLength(300);
        // Stored with create and its left time set by hand, not through createAndUpdateTotal.
        record.setLeftTimeAfterPurchase(300);
        bean(PurchaseRecordService.class).create(record);
        long now = System.currentTimeMillis() / 1000;
        // A report of 40 leaves 300 - 40 = 260.
        assertTrue(service.updateAndInsertUsageDetail(userId, 1L, JSON.parseObject(
                "{\"total\":40,\"list\":[{\"time\":" + now + ",\"count\":1,\"length\":40}]}")));
        assertEquals(260, service.findByUserId(userId).getLeftTime());

        // An empty list returns false and used time stays 40, so the total of 50 is not applied.
        assertFalse(service.updateAndInsertUsageDetail(userId, 1L, JSON.parseObject("{\"total\":50,\"list\":[]}")));
        assertEquals(40, service.findByUserId(userId).getUsedTime());
        // Left becomes 300 - 50 = 250, so the total replaces used time rather than adding to it;
        // today's row becomes 40 + 10 = 50, as the entry at another time adds to it.
        assertTrue(service.updateAndInsertUsageDetail(userId, 1L, JSON.parseObject(
                "{\"total\":50,\"list\":[{\"time\":" + (now + 1) + ",\"count\":1,\"length\":10}]}")));
        assertEquals(250, service.findByUserId(userId).getLeftTime());
        String today = LocalDate.now().toString();
        assertEquals(50, bean(DeviceUsageRecordMapper.class)
                .findByDate("device_usage_record_" + today.replace("-", "").substring(0, 6), userId, today).get(0).getUsageLength());
    }

    /**
     * Entries of one date merge (counts and lengths add, the latest time stays, an exact repeat is
     * dropped); a date without a row is inserted, a stored equal time is replaced, a stored other time
     * is added to; another user's rows on the same dates are not touched.
     */
    @Test
    void usageDetailMergesInsertsReplacesAndAdds() throws Exception {
        TrainTimeService service = bean(TrainTimeService.class);
        DeviceUsageRecordMapper mapper = bean(DeviceUsageRecordMapper.class);
        // Days 1 and 2 of this month at 09:00 local time, so both fall in one monthly table.
        LocalDate first = LocalDate.now().withDayOfMonth(1);
        LocalDate second = first.plusDays(1);
        String table = "device_usage_record_" + first.toString().replace("-", "").substring(0, 6);
        long day1 = first.atTime(9, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
        long day2 = second.atTime(9, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
        // Both users share this device id, so the other user's row shows whether rows are kept per
        // user.
        long deviceId = ThreadLocalRandom.current().nextLong(1_000_000_000L);

        Long other = AppTestSupport.newUser(null).getUserId();
        // The other user's day-1 row of length 10 must come through the later reports unchanged.
        purchase(other, 1000);
        assertTrue(service.updateAndInsertUsageDetail(other, deviceId, JSON.parseObject(
                "{\"total\":10,\"list\":[{\"time\":" + day1 + ",\"count\":1,\"length\":10}]}")));

        Long userId = AppTestSupport.newUser(null).getUserId();
        purchase(userId, 1000);
        // On day 1 the exact repeat is dropped: count 1 + 2 = 3, length 10 + 20 = 30, time
        // day1+60; day 2 gets count 3, length 30.
        assertTrue(service.updateAndInsertUsageDetail(userId, deviceId, JSON.parseObject("{\"total\":60,\"list\":["
                + "{\"time\":" + day1 + ",\"count\":1,\"length\":10},"
                + "{\"time\":" + (day1 + 60) + ",\"count\":2,\"length\":20},"
                + "{\"time\":" + (day1 + 60) + ",\"count\":2,\"length\":20},"
                + "{\"time\":" + day2 + ",\"count\":3,\"length\":30}]}")));
        DeviceUsageRecord merged = mapper.findByDate(table, userId, first.toString()).get(0);
        assertEquals(3, merged.getCount());
        assertEquals(30, merged.getUsageLength());

        // day1+60 equals the stored time, so that row becomes 4 and 25; day2+60 differs from the
        // stored day2, so 1 and 15 add to 3 and 30, giving 4 and 45.
        assertTrue(service.updateAndInsertUsageDetail(userId, deviceId, JSON.parseObject("{\"total\":100,\"list\":["
                + "{\"time\":" + (day1 + 60) + ",\"count\":4,\"length\":25},"
                + "{\"time\":" + (day2 + 60) + ",\"count\":1,\"length\":15}]}")));
        DeviceUsageRecord replaced = mapper.findByDate(table, userId, first.toString()).get(0);
        assertEquals(4, replaced.getCount());
        assertEquals(25, replaced.getUsageLength());
        DeviceUsageRecord added = mapper.findByDate(table, userId, second.toString()).get(0);
        assertEquals(4, added.getCount());
        assertEquals(45, added.getUsageLength());
        assertEquals(10, mapper.findByDate(table, other, first.toString()).get(0).getUsageLength());
        // Left is 1000 - 100 = 900: only the last total counts, not the sum 60 + 100.
        assertEquals(900, service.findByUserId(userId).getLeftTime());
    }
}
