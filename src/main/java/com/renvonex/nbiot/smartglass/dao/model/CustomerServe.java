/*
 * Lombok data holder with one customer telephone string and generated accessors and constructors.
 */
package com.renvonex.nbiot.smartglass.dao.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Data
@NoArgsConstructor
public class CustomerServe {
    private String customerTelephone;
}
