/*
 * Routes data-point push messages to handler methods by their "ds_id", using a lookup table built
 * by reflection on first use from methods marked with ResourceId. Battery and training-status
 * pushes become MQ notice objects keyed by the OneNet device id. A usage-length push is traced to
 * a device and then to its host user. The usage is recorded, and only if that succeeds is a clear
 * command sent and the user's total purchase length written back to the device.
 */
package com.renvonex.nbiot.smartglass.onenet;

import static com.renvonex.nbiot.smartglass.mq.MQConsumerMsgHandler.BATTERY_NOTICE;
import static com.renvonex.nbiot.smartglass.mq.MQConsumerMsgHandler.TRAIN_STATUS_NOTICE;

import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.renvonex.nbiot.smartglass.common.ResourceId;
import com.renvonex.nbiot.smartglass.dao.model.Device;
import com.renvonex.nbiot.smartglass.dao.model.UserDevice;
import com.renvonex.nbiot.smartglass.service.DeviceService;
import com.renvonex.nbiot.smartglass.service.PurchaseRecordService;
import com.renvonex.nbiot.smartglass.service.TrainTimeService;
import com.renvonex.nbiot.smartglass.service.UserDeviceService;
import com.renvonex.nbiot.smartglass.util.ErrorPrintUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OneNetDataPointPushHandler implements OneNetPushHandler {
    private static final Logger log = LoggerFactory.getLogger(OneNetDataPointPushHandler.class);
    /**
     * Maps a ResourceId value such as "3_0_9" to the method carrying it; filled lazily by
     * initResourceId2MethodMap and then only read.
     */
    private final Map<String, Method> resourceId2MethodMap = new HashMap<>();
    @Autowired
    private DeviceService deviceService;
    @Autowired
    private UserDeviceService userDeviceService;
    @Autowired
    private TrainTimeService trainTimeService;
    @Autowired
    private OneNetHandler oneNetHandler;
    @Autowired
    private PurchaseRecordService purchaseRecordService;

    @Override
    public int getType() {
        return dataPointType;
    }

    private void initResourceId2MethodMap() {
        // getDeclaredMethods sees only methods declared in this class, so a handler must be
        // written here to be found; if two carry the same value, whichever is put last replaces
        // the other.
        Method[] methods = OneNetDataPointPushHandler.class.getDeclaredMethods();
        for (Method method : methods) {
            ResourceId annotation = method.getAnnotation(ResourceId.class);
            if (annotation != null) {
                String resourceId = annotation.value();
                this.resourceId2MethodMap.put(resourceId, method);
            }
        }
    }

    @Override
    public void handle(JSONObject msgJsonObj) {
        // Checking and filling under the map's own lock keeps two first messages arriving together
        // from both scanning and writing the map at once.
        synchronized (this.resourceId2MethodMap) {
            if (this.resourceId2MethodMap.size() == 0) {
                initResourceId2MethodMap();
            }
        }
        String resourceId = msgJsonObj.getString("ds_id");
        Method method = this.resourceId2MethodMap.get(resourceId);
        // A push whose ds_id has no handler is dropped without logging.
        if (method != null) {
            try {
                // The message is the only argument passed, so every annotated handler must take a
                // single JSONObject; any failure, including a handler exception wrapped by invoke,
                // is logged and not rethrown.
                method.invoke(this, msgJsonObj);
            } catch (Exception e) {
                ErrorPrintUtil.printErrorMsg(log, e);
            }
        }
    }


    @ResourceId(OneNetConstant.BATTERY_RESOURCE)
    public void handleBattery(JSONObject msgJsonObj) {
        JSONObject mqMsgJsonObj = new JSONObject();
        mqMsgJsonObj.put("oneNetDeviceId", msgJsonObj.getString("dev_id"));
        mqMsgJsonObj.put("type", BATTERY_NOTICE);
        mqMsgJsonObj.put("battery", msgJsonObj.getInteger("value"));
        this.sendMqMsg(mqMsgJsonObj);
    }

    @ResourceId(OneNetConstant.TRAIN_STATUS_RESOURCE)
    public void handleTrainStatus(JSONObject msgJsonObj) {
        JSONObject mqMsgJsonObj = new JSONObject();
        mqMsgJsonObj.put("oneNetDeviceId", msgJsonObj.getString("dev_id"));
        mqMsgJsonObj.put("type", TRAIN_STATUS_NOTICE);
        // Only a value of 1 counts as training; any other number, or a missing value (getIntValue
        // gives 0), gives false.
        mqMsgJsonObj.put("training", msgJsonObj.getIntValue("value") == 1);
        this.sendMqMsg(mqMsgJsonObj);
    }

    @ResourceId(OneNetConstant.USAGE_LENGTH_RESOURCE)
    public void handleUsageLength(JSONObject msgJsonObj) {
        // dev_id is read as a Long to match the stored OneNet device id; if several devices match,
        // only the first is used.
        List<Device> devices = this.deviceService.find(new QueryWrapper<Device>().lambda().eq(Device::getOneNetDeviceId, msgJsonObj.getLong("dev_id")));
        if (devices == null || devices.size() == 0) {
            return;
        }
        Long deviceId = devices.get(0).getDeviceId();
        List<UserDevice> userDevices = this.userDeviceService.find(new QueryWrapper<UserDevice>().lambda().eq(UserDevice::getDeviceId, deviceId));
        if (userDevices == null || userDevices.size() == 0) {
            return;
        }
        // Usage is credited only to a host user; the first host found in the list is taken and the
        // rest are ignored.
        Long userId = null;
        for (UserDevice userDevice : userDevices) {
            if (userDevice.getIsHost()) {
                userId = userDevice.getUserId();
                break;
            }
        }
        if (userId == null) {
            log.info(">>>>> NON_HOST_USER, DEVICE_ID:[{}]", deviceId);
            return;
        }
        JSONObject usageJsonObj = msgJsonObj.getJSONObject("value");
        boolean success = this.trainTimeService.updateAndInsertUsageDetail(userId, deviceId, usageJsonObj);
        // The clear command and the length write both depend on the usage update reporting
        // success, so a failed update leaves the device's counter untouched.
        if (success) {
            String imei = msgJsonObj.getString("imei");
            this.oneNetHandler.execute(imei, OneNetConstant.OBJECT_ID, OneNetConstant.INSTANCE_ID, OneNetConstant.COMMAND_RESOURCE_ID, OneNetConstant.COMMAND_CLEAR, null);
            Long totalLength = this.purchaseRecordService.findTotalLength(userId);
            Map<Integer, Object> data = new HashMap<>();
            // A user with no purchase records gets 0 rather than null, so the device always
            // receives a number.
            data.put(OneNetConstant.PURCHASE_LENGTH_RESOURCE_ID, totalLength == null ? 0L : totalLength.longValue());
            log.info(">>>>> SENDING_TOTAL_PURCHASE_LENGTH_TO_DEVICE");
            this.oneNetHandler.writeResource(imei, OneNetConstant.OBJECT_ID, OneNetConstant.INSTANCE_ID, null, data);
        }
    }
}
