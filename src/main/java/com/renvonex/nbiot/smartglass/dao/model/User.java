/*
 * Holds a user row and, through isFieldValueValid, checks the profile fields a client may edit.
 */
package com.renvonex.nbiot.smartglass.dao.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.renvonex.nbiot.smartglass.common.Config;
import com.renvonex.nbiot.smartglass.common.SimpleApplicationContextAware;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 用户信息
 */
@Data
@NoArgsConstructor
public class User {
    /**
     * 自增主键，插入后回填
     */
    @TableId(type = IdType.AUTO)
    private Long userId;

    private String phone;

    /**
     * 密码和盐不输出到JSON
     */
    @JSONField(serialize = false)
    private String password;

    @JSONField(serialize = false)
    private String salt;

    private String nickName;

    private String avatar;

    private String gender;

    /**
     * yyyy-MM-dd
     */
    private String birthday;

    private String createTime;

    private String updateTime;

    /**
     * 对外展示的用户标识，即手机号
     */
    public String getDisplayId() {
        // fastjson serializes this getter as a displayId property next to phone.
        return phone;
    }

    /**
     * 返回取值非法的字段名；为null的字段不修改，视为合法
     */
    @JSONField(serialize = false)
    public List<String> isFieldValueValid() {
        // Names are added in a fixed order: nickName, avatar, gender, birthday. An empty list
        // means every sent field passed. For example, nickName " ", gender "other", a future
        // birthday and a short avatar give [nickName, gender, birthday].
        List<String> list = new ArrayList<>();
        // A name that is blank after trimming is refused, but the 50 limit counts the untrimmed
        // length.
        if (nickName != null && (nickName.trim().isEmpty() || nickName.length() > 50)) {
            list.add("nickName");
        }
        // The limit comes from the Config bean through the static context, because User has no
        // injected fields.
        if (avatar != null && avatar.length() > SimpleApplicationContextAware.getBean(Config.class).getAvatarMaxSize()) {
            list.add("avatar");
        }
        // The check is case-sensitive, so only the exact lowercase words pass.
        if (gender != null && !Arrays.asList("male", "female").contains(gender)) {
            list.add("gender");
        }
        if (birthday != null) {
            try {
                // LocalDate.parse expects ISO yyyy-MM-dd. Today passes, tomorrow fails, and any
                // parse error also marks the field.
                if (LocalDate.parse(birthday).isAfter(LocalDate.now())) {
                    list.add("birthday");
                }
            } catch (Exception e) {
                list.add("birthday");
            }
        }
        return list;
    }
}
