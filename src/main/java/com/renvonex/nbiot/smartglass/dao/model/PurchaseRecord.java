/*
 * Lombok data holder for one purchase by a user; accessors, equals and both constructors are
 * generated.
 */
package com.renvonex.nbiot.smartglass.dao.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Data
@NoArgsConstructor
public class PurchaseRecord {
    private Long userId;
    /**
     * Kept as a plain string with no format enforced here.
     */
    private String time;
    private Integer purchaseLength;
    private Integer leftTimeBeforePurchase;
    private Integer leftTimeAfterPurchase;

}
