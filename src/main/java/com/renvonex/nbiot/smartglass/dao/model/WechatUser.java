/*
 * Holds one user record as a plain mutable bean whose 27 fields are all strings, filled either at
 * once through the all-arguments constructor or one at a time through setters on an instance from
 * the no-argument constructor.
 */
package com.renvonex.nbiot.smartglass.dao.model;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field below; because
 * constructors are written out explicitly, Lombok adds no constructor of its own.
 */
@Data
public class WechatUser {
    private String user_id;
    private String name;
    private String mobile;
    private String create_time;
    /**
     * Amounts, counts and points are kept as strings, so nothing here parses, validates or does
     * arithmetic on them; callers must convert them.
     */
    private String virtual_currency;
    private String points;
    private String superior_user_id;
    private String top_user_id;
    private String three_user_id;
    private String openid;
    private String unionid;
    private String subscribe;
    private String nickname;
    private String sex;
    private String headimgurl;
    private String superior_user_unionid;
    private String top_user_unionid;
    private String three_user_unionid;
    private String is_agent;
    private String total_count;
    private String total_price;
    private String total_points;
    private String rank_id;
    private String rank_name;
    private String balance;
    private String remaining_commission;
    private String user_update_time;

    /**
     * Arguments are positional and all of type String, so passing two of them in swapped order
     * still compiles and silently stores values in the wrong fields.
     */
    public WechatUser(String user_id, String name, String mobile, String create_time, String virtual_currency, String points, String superior_user_id, String top_user_id, String three_user_id, String openid, String unionid, String subscribe, String nickname, String sex, String headimgurl, String superior_user_unionid, String top_user_unionid, String three_user_unionid, String is_agent, String total_count, String total_price, String total_points, String rank_id, String rank_name, String balance, String remaining_commission, String user_update_time) {
        this.user_id = user_id;
        this.name = name;
        this.mobile = mobile;
        this.create_time = create_time;
        this.virtual_currency = virtual_currency;
        this.points = points;
        this.superior_user_id = superior_user_id;
        this.top_user_id = top_user_id;
        this.three_user_id = three_user_id;
        this.openid = openid;
        this.unionid = unionid;
        this.subscribe = subscribe;
        this.nickname = nickname;
        this.sex = sex;
        this.headimgurl = headimgurl;
        this.superior_user_unionid = superior_user_unionid;
        this.top_user_unionid = top_user_unionid;
        this.three_user_unionid = three_user_unionid;
        this.is_agent = is_agent;
        this.total_count = total_count;
        this.total_price = total_price;
        this.total_points = total_points;
        this.rank_id = rank_id;
        this.rank_name = rank_name;
        this.balance = balance;
        this.remaining_commission = remaining_commission;
        this.user_update_time = user_update_time;
    }

    /**
     * Leaves every field null until setters assign them.
     */
    public WechatUser() {
    }
}
