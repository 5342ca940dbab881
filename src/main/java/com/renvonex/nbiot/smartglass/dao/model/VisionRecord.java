/*
 * Holds one vision examination record and checks its own field ranges. fastjson serializes it to
 * JSON without userId and time. Lombok's @Data, @NoArgsConstructor and @AllArgsConstructor
 * generate the accessors, equals, hashCode, toString and both constructors. isFieldValueValid
 * returns the name of every field that fails its check, so a caller can report all bad fields at
 * once.
 */
package com.renvonex.nbiot.smartglass.dao.model;

import com.alibaba.fastjson.annotation.JSONField;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class VisionRecord {
    /**
     * Left out of JSON output only, so the value can still be set through the setter or the
     * all-args constructor.
     */
    @JSONField(serialize = false)
    private Long userId;
    
    @JSONField(serialize = false)
    private Long time;
    
    private String dioptricType;
    
    private Integer leftEyeDegree;
    
    private Integer rightEyeDegree;
    
    private Integer leftAstigmastismDegree;
    
    private Integer rightAstigmastismDegree;
    
    private Integer leftAxis;
    
    private Integer rightAxis;
    
    private Double leftEyeVision;
    
    private Double rightEyeVision;
    
    private Double doubleEyeVision;
    
    private Double leftEyeCorrectiveVision;
    
    private Double rightEyeCorrectiveVision;
    
    private Double doubleEyeCorrectiveVision;
    
    private Integer trainedTime;
    
    /**
     * Returns the names of all fields that are missing or out of range; empty if all are valid.
     */
    @JSONField(serialize = false)
    public List<String> isFieldValueValid() {
        // A new list is built on each call, and nothing is cached on the record.
        List<String> list = new ArrayList<>();
        final List<String> dioptricTypes = Arrays.asList("myopia", "farsightedness", "presbyopia", "amblyopia");
        // Several types may be given, separated by commas, and each piece must match a listed name
        // exactly. For example, "myopia,presbyopia" passes, but "myopia, presbyopia" fails because
        // of the space, and "" fails because splitting it yields one empty piece.
        if (dioptricType == null || dioptricType.length() > 100 || !dioptricTypes.containsAll(Arrays.asList(dioptricType.split(",")))) {
            list.add("dioptricType");
        }
        if (leftEyeDegree == null || leftEyeDegree > 1000 || leftEyeDegree < 0) {
            list.add("leftEyeDegree");
        }
        if (rightEyeDegree == null || rightEyeDegree > 1000 || rightEyeDegree < 0) {
            list.add("rightEyeDegree");
        }
        // The accepted range lies entirely below zero, from -600 to -100 inclusive, so 0 and -50
        // are both reported.
        if (leftAstigmastismDegree == null || leftAstigmastismDegree < -600 || leftAstigmastismDegree > -100) {
            list.add("leftAstigmastismDegree");
        }
        if (rightAstigmastismDegree == null || rightAstigmastismDegree < -600 || rightAstigmastismDegree > -100) {
            list.add("rightAstigmastismDegree");
        }
        // Both bounds are inclusive, so 25 and 75 pass while 24 and 76 fail.
        if (leftAxis == null || leftAxis > 75 || leftAxis < 25) {
            list.add("leftAxis");
        }
        if (rightAxis == null || rightAxis > 75 || rightAxis < 25) {
            list.add("rightAxis");
        }
        // The inclusive range is 4.0 to 5.3, and the same range is checked for the five vision
        // fields that follow.
        if (leftEyeVision == null || leftEyeVision > 5.3 || leftEyeVision < 4) {
            list.add("leftEyeVision");
        }
        if (rightEyeVision == null || rightEyeVision > 5.3 || rightEyeVision < 4) {
            list.add("rightEyeVision");
        }
        if (doubleEyeVision == null || doubleEyeVision > 5.3 || doubleEyeVision < 4) {
            list.add("doubleEyeVision");
        }
        if (leftEyeCorrectiveVision == null || leftEyeCorrectiveVision > 5.3 || leftEyeCorrectiveVision < 4) {
            list.add("leftEyeCorrectiveVision");
        }
        if (rightEyeCorrectiveVision == null || rightEyeCorrectiveVision > 5.3 || rightEyeCorrectiveVision < 4) {
            list.add("rightEyeCorrectiveVision");
        }
        if (doubleEyeCorrectiveVision == null || doubleEyeCorrectiveVision > 5.3 || doubleEyeCorrectiveVision < 4) {
            list.add("doubleEyeCorrectiveVision");
        }
        // The names appear in field declaration order.
        return list;
    }
}
