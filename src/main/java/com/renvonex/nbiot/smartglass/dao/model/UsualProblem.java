/*
 * Lombok data holder whose generated equals compares question and answer, so lists can be searched
 * by content.
 */
package com.renvonex.nbiot.smartglass.dao.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 常见问题
 */
@AllArgsConstructor
@Data
@NoArgsConstructor
public class UsualProblem {
    private String question;
    private String answer;
}
