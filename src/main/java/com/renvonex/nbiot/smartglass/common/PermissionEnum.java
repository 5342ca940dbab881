/*
 * Three permission kinds as plain constants with no attached data.
 */
package com.renvonex.nbiot.smartglass.common;

public enum PermissionEnum {
    PURCHASE,
    SAVE_OPTOMETRY_DATA,
    DEVICE_OPERATION;
}
