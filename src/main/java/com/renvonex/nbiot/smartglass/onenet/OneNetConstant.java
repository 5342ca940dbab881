package com.renvonex.nbiot.smartglass.onenet;

public class OneNetConstant {
    public static final Integer OBJECT_ID = 3340;   // 对象标识符
    public static final Integer INSTANCE_ID = 0;    // 实例编号
    public static final Integer BATTERY_OBJECT_ID = 3; // 电池对象 ID
    public static final Integer BATTERY_RESOURCE_ID = 9; // 电池电量
    /**
     * Key form is object_instance_resource; it must match the "ds_id" of a pushed data point to
     * reach a handler.
     */
    public static final String BATTERY_RESOURCE = "3_0_9";
    public static final Integer PURCHASE_LENGTH_RESOURCE_ID = 5501; // 可用购买时长
    public static final Integer TRAIN_STATUS_RESOURCE_ID = 5526; // 训练状态的资源标识符
    /**
     * Built from OBJECT_ID, INSTANCE_ID and TRAIN_STATUS_RESOURCE_ID, so it must change together
     * with them.
     */
    public static final String TRAIN_STATUS_RESOURCE = "3340_0_5526";
    public static final Integer USAGE_LENGTH_RESOURCE_ID = 5750;  // 用户使用时长 - 资源标识符
    /**
     * Same object_instance_resource form, here 3340, 0 and 5750.
     */
    public static final String USAGE_LENGTH_RESOURCE = "3340_0_5750";
    public static final Integer COMMAND_RESOURCE_ID = 5523; // 指令功能
    public static final String COMMAND_START = "start";
    public static final String COMMAND_STOP = "stop";
    public static final String COMMAND_RESET = "reset";
    public static final String COMMAND_CLEAR = "clear";
    public static final String COMMAND_SEND_DEGREE = "degreeLEFT,RIGHT";
}
