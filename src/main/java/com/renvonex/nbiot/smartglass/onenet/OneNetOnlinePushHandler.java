/*
 * Reacts to an OneNet online/offline push. When a device logs in, it publishes a DEVICE_ONLINE
 * message through sendMqMsg, then pushes the host user's total purchased length and latest vision
 * degrees back to the device through OneNetHandler. Each step stops early with a log line when the
 * device or its bound host user is not found.
 */
package com.renvonex.nbiot.smartglass.onenet;

import static com.renvonex.nbiot.smartglass.mq.MQConsumerMsgHandler.DEVICE_ONLINE;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.renvonex.nbiot.smartglass.dao.model.Device;
import com.renvonex.nbiot.smartglass.dao.model.UserDevice;
import com.renvonex.nbiot.smartglass.dao.model.VisionRecord;
import com.renvonex.nbiot.smartglass.service.DeviceService;
import com.renvonex.nbiot.smartglass.service.PurchaseRecordService;
import com.renvonex.nbiot.smartglass.service.UserDeviceService;
import com.renvonex.nbiot.smartglass.service.VisionRecordService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OneNetOnlinePushHandler implements OneNetPushHandler{

    private static final Logger log = LoggerFactory.getLogger(OneNetOnlinePushHandler.class);

    @Autowired
    private DeviceService deviceService;

    @Autowired
    private UserDeviceService userDeviceService;

    @Autowired
    private PurchaseRecordService purchaseRecordService;

    @Autowired
    private VisionRecordService visionRecordService;

    @Autowired
    private OneNetHandler oneNetHandler;

    /**
     * Claims type 2, the online/offline pushes.
     */
    @Override
    public int getType() {
        return onOfflineType;
    }

    @Override
    public void handle(JSONObject msgJsonObj) {
        // Only status 1 continues; any other status, or a missing one, returns without side
        // effects.
        Integer loginStatus = 1;
        if (!loginStatus.equals(msgJsonObj.getInteger("status"))) {
            return;
        }

        Long oneNetDeviceId = msgJsonObj.getLong("dev_id");
        // Device stores the OneNet id as a string, so the numeric dev_id is converted before
        // matching, and only the first match is used.
        List<Device> devices = deviceService.find(new QueryWrapper<Device>()
                .lambda()
                .eq(Device::getOneNetDeviceId, String.valueOf(oneNetDeviceId)));
        if (devices == null || devices.size() == 0) {
            log.info(">>>>> NON_DEVICE_FOUND, ONENET_DEVICE_ID: [{}]", oneNetDeviceId);
            return;
        }

        Device device = devices.get(0);
        Long deviceId = device.getDeviceId();

        JSONObject mqMsgJsonObj = new JSONObject();
        mqMsgJsonObj.put("type", DEVICE_ONLINE);
        mqMsgJsonObj.put("oneNetDeviceId", oneNetDeviceId);

        // This is sent before the user lookup, so the online message goes out even when no user is
        // bound.
        sendMqMsg(mqMsgJsonObj);

        String imei = device.getImei();

        // Only the host user with an active binding counts; if several match, the first is taken.
        List<UserDevice> userDevices = userDeviceService.find(new QueryWrapper<UserDevice>()
                .lambda()
                .eq(UserDevice::getDeviceId, deviceId)
                .eq(UserDevice::getIsHost, true)
                .eq(UserDevice::getBound, true));
        if (userDevices == null || userDevices.size() == 0) {
            log.info(">>>>> NON_BOUND_USER_FOUND, DEVICE_ID: [{}]", deviceId);
            return;
        }

        Long userId = userDevices.get(0).getUserId();
        Long totalLength = purchaseRecordService.findTotalLength(userId);
        Map<Integer, Object> data = new HashMap<>();
        // A user without purchase records gets 0, and the total is written as a long under the
        // purchase-length resource.
        data.put(OneNetConstant.PURCHASE_LENGTH_RESOURCE_ID, totalLength == null ? 0L : totalLength.longValue());

        log.info(">>>>> SENDING_TOTAL_PURCHASE_LENGTH_TO_DEVICE");
        // The degree step below runs whatever this write returns.
        oneNetHandler.writeResource(imei, OneNetConstant.OBJECT_ID, OneNetConstant.INSTANCE_ID, null, data);

        VisionRecord visionRecord = visionRecordService.findLatestByUserId(userId);
        if (visionRecord != null) {
            String leftEyeDegree = String.valueOf(visionRecord.getLeftEyeDegree());
            String rightEyeDegree = String.valueOf(visionRecord.getRightEyeDegree());

            // Each degree is left-padded to four characters before it fills the LEFT or RIGHT
            // placeholder, so left 150 becomes "0150" and right 75 becomes "0075".
            String command = OneNetConstant.COMMAND_SEND_DEGREE.replace("LEFT", leftPadZero(leftEyeDegree, 4 - leftEyeDegree.length()))
                    .replace("RIGHT", leftPadZero(rightEyeDegree, 4 - rightEyeDegree.length()));

            log.info(">>>>> SENDING_DEGREE_TO_DEVICE");
            oneNetHandler.execute(imei, OneNetConstant.OBJECT_ID, OneNetConstant.INSTANCE_ID,
                    OneNetConstant.COMMAND_RESOURCE_ID, command, null);
        }
    }

    /**
     * 左补零
     */
    private String leftPadZero(String s, int n) {
        // Prepends n zeros; an n of zero or less returns s unchanged, so strings of four or more
        // characters are never trimmed.
        StringBuilder builder = new StringBuilder(s);
        while (n > 0) {
            builder.insert(0, '0');
            n--;
        }
        return builder.toString();
    }
}
