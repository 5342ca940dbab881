/*
 * Receives OneNET HTTP pushes on /nbiot. A GET is a signed handshake: the msg parameter is echoed
 * back only when its signature matches. A POST carries a JSON message whose signature is checked
 * against the raw text of its "msg" field. After that check, "ok" is written and the parsed msg
 * object goes to the push handler registered for its integer type. Both signatures are Base64 of
 * MD5 over the configured token, then nonce, then msg.
 */
package com.renvonex.nbiot.smartglass.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.renvonex.nbiot.smartglass.common.Config;
import com.renvonex.nbiot.smartglass.common.SimpleApplicationContextAware;
import com.renvonex.nbiot.smartglass.onenet.OneNetConfig;
import com.renvonex.nbiot.smartglass.onenet.OneNetHandler;
import com.renvonex.nbiot.smartglass.onenet.OneNetPushHandler;
import com.renvonex.nbiot.smartglass.util.ErrorPrintUtil;
import com.renvonex.nbiot.smartglass.util.ParamUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@Controller
public class OneNetController {
    private static final Logger log = LoggerFactory.getLogger(OneNetController.class);

    /**
     * Maps each handler's getType() to that handler. It is filled once, by the static block, from
     * whatever beans getBeansOfType returns when the class is initialized. If two beans report the
     * same type, only one of them is kept.
     */
    private static final Map<Integer, OneNetPushHandler> type2OneNetPushHandlerMap = new HashMap<>();

    /**
     * Shared MD5 instance for checkMsgSign; a MessageDigest keeps internal state between calls, so
     * every use of it is synchronized on it.
     */
    private static MessageDigest digest;

    @Autowired
    private Config config;

    @Autowired
    private OneNetHandler oneNetHandler;

    @Autowired
    private OneNetConfig oneNetConfig;

    static {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            ErrorPrintUtil.printErrorMsg(log, e);
        }

        Map<String, OneNetPushHandler> pushHandlerMap = SimpleApplicationContextAware.getBeansOfType(OneNetPushHandler.class);
        pushHandlerMap.forEach((key, value) -> type2OneNetPushHandlerMap.put(value.getType(), value));
    }

    @GetMapping(value = "/nbiot")
    public void check(HttpServletRequest request, HttpServletResponse response) throws Exception {
        Map<String, String> map = ParamUtil.getMap(request.getParameterMap());

        log.info(">>>>> PARAM_MAP: [{}]", map);

        String msg = map.get("msg");
        String nonce = map.get("nonce");
        String signature = map.get("signature");

        PrintWriter writer = response.getWriter();
        // Without a valid signature nothing is written, and the response body stays empty.
        if (signature != null && checkSignature(signature, nonce, msg)) {
            writer.write(msg);
        }
    }

    private boolean checkSignature(String signature, String nonce, String msg) throws NoSuchAlgorithmException {
        // For example, token "t", nonce "n" and msg "m" give the MD5 of the UTF-8 bytes of "tnm",
        // which is compared as Base64 text.
        String content = oneNetConfig.getToken() + nonce + msg;

        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] encrypts = digest.digest(content.getBytes(StandardCharsets.UTF_8));

        return signature.equals(Base64.getEncoder().encodeToString(encrypts));
    }

    @PostMapping(value = "/nbiot")
    public void receive(HttpServletResponse response, @RequestBody String body) throws IOException {
        JSONObject reqJsonObj = JSON.parseObject(body);
        log.info(">>>>> RECEIVING_PUSH_MESSAGE: [{}]", reqJsonObj);

        JSONObject msgJsonObj = reqJsonObj.getJSONObject("msg");
        // The signature covers the msg text exactly as it was sent, so getRawMsg is used instead
        // of re-serializing msgJsonObj, whose output could differ in key order or spacing. An
        // absent msg field makes getRawMsg return null, which fails this check, so the type lookup
        // below is never reached.
        if (!checkMsgSign(reqJsonObj.getString("nonce"), getRawMsg(body), reqJsonObj.getString("msg_signature"))) {
            log.info(">>>>> REQ_NOT_FROM_ONE_NET, DISCARD_ID");
            return;
        }

        // A verified message is acknowledged with "ok" even when no handler is registered for its
        // type.
        PrintWriter writer = response.getWriter();
        writer.write("ok");

        int type = msgJsonObj.getInteger("type");
        OneNetPushHandler oneNetPushHandler = type2OneNetPushHandlerMap.get(type);
        if (oneNetPushHandler != null) {
            oneNetPushHandler.handle(msgJsonObj);
        }
    }

    private boolean checkMsgSign(String nonce, String msg, String signature) {
        if (nonce != null && msg != null && signature != null) {
            byte[] sign = (oneNetConfig.getToken() + nonce + msg).getBytes(StandardCharsets.UTF_8);

            String generateSign;
            synchronized (digest) {
                generateSign = Base64.getEncoder().encodeToString(digest.digest(sign));
            }

            boolean signValid = generateSign.equals(signature);
            if (!signValid) {
                log.info("GENERATE_SIGN: [{}]", generateSign);
            }

            return signValid;
        }

        return false;
    }

    /**
     * The text of the top-level "msg" as it stands in the body, which is what OneNET signs; null when absent.
     */
    private static String getRawMsg(String body) throws IOException {
        try (JsonParser parser = new JsonFactory().createParser(body)) {
            // A body whose root is not an object has no msg.
            if (parser.nextToken() != JsonToken.START_OBJECT) {
                return null;
            }
            while (parser.nextToken() == JsonToken.FIELD_NAME) {
                String name = parser.getCurrentName();
                parser.nextToken();
                // This is the offset of the value's first character. skipChildren then moves past
                // a nested object or array and does nothing for a scalar, so the current location
                // marks the end of the value. For {"msg":{"a":1},"nonce":"x"} this returns
                // {"a":1}, and a string value keeps its quotes.
                int start = (int) parser.getTokenLocation().getCharOffset();
                parser.skipChildren();
                if ("msg".equals(name)) {
                    return body.substring(start, (int) parser.getCurrentLocation().getCharOffset());
                }
            }
        }
        return null;
    }
}
