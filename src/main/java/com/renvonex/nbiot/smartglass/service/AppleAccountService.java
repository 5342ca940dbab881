/*
 * Declares persistence operations for Apple account records: wrapper-driven list, update and
 * delete, an insert that returns an affected-row count, and a single lookup by Apple user id.
 */
package com.renvonex.nbiot.smartglass.service;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.renvonex.nbiot.smartglass.dao.model.AppleAccount;

import java.util.List;

public interface AppleAccountService {
    List<AppleAccount> find(Wrapper<AppleAccount> wrapper);

    AppleAccount findByAppleUserId(String appleUserId);

    int create(AppleAccount appleAccount);

    int update(AppleAccount appleAccount, Wrapper<AppleAccount> wrapper);

    int delete(Wrapper<AppleAccount> wrapper);
}
