/*
 * Lombok data holder that pairs an iOS version string with its download URL.
 */
package com.renvonex.nbiot.smartglass.dao.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * iOS版本更新信息
 */
@AllArgsConstructor
@Data
@NoArgsConstructor
public class IosUpdate {
    private String version;
    private String url;
}
