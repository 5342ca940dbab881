/*
 * Lombok data holder that links a userId to an Apple user identifier string and a creation time.
 */
package com.renvonex.nbiot.smartglass.dao.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 苹果账户与用户的绑定
 */
@AllArgsConstructor
@Data
@NoArgsConstructor
public class AppleAccount {
    private Long userId;
    private String appleUserId;
    private String createTime;
}
