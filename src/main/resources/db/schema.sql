-- Schema of the smart_glass database (MariaDB). Safe to load again.
create database if not exists smart_glass default character set utf8mb4;
use smart_glass;

create table if not exists user (
    user_id bigint primary key auto_increment,
    phone varchar(20) not null unique,
    password varchar(64),
    salt varchar(64),
    nick_name varchar(50),
    avatar mediumtext,
    gender varchar(10),
    birthday varchar(10),
    create_time varchar(40),
    update_time varchar(40)
);

create table if not exists device (
    device_id bigint primary key auto_increment,
    one_net_device_id varchar(32),
    imei varchar(32),
    imsi varchar(32),
    create_time varchar(40),
    key idx_device_imei (imei)
);

create table if not exists user_device (
    user_id bigint not null,
    device_id bigint not null,
    is_host tinyint(1) not null default 0,
    can_control tinyint(1) not null default 0,
    bound tinyint(1) not null default 1,
    bind_time varchar(40),
    primary key (user_id, device_id)
);

create table if not exists vision_record (
    user_id bigint not null,
    time bigint not null,
    dioptric_type varchar(100),
    left_eye_degree int,
    right_eye_degree int,
    left_astigmastism_degree int,
    right_astigmastism_degree int,
    left_axis int,
    right_axis int,
    left_eye_vision double,
    right_eye_vision double,
    double_eye_vision double,
    left_eye_corrective_vision double,
    right_eye_corrective_vision double,
    double_eye_corrective_vision double,
    trained_time int,
    key idx_vision_record_user (user_id, time)
);

create table if not exists train_time (
    user_id bigint primary key,
    used_time int,
    left_time int,
    reward_points int
);

create table if not exists purchase_record (
    user_id bigint not null,
    time varchar(40),
    purchase_length int,
    left_time_before_purchase int,
    left_time_after_purchase int,
    key idx_purchase_record_user (user_id)
);

create table if not exists customer_serve (
    customer_telephone varchar(32)
);

create table if not exists usual_problem (
    question varchar(255),
    answer text
);

create table if not exists ios_update (
    version varchar(32),
    url varchar(255)
);

create table if not exists apple_account (
    user_id bigint not null,
    apple_user_id varchar(128) not null unique,
    create_time varchar(40)
);

create table if not exists wechat_user (
    user_id varchar(64),
    name varchar(100),
    mobile varchar(20),
    create_time varchar(40),
    virtual_currency varchar(32),
    points varchar(32),
    superior_user_id varchar(64),
    top_user_id varchar(64),
    three_user_id varchar(64),
    openid varchar(128),
    unionid varchar(128),
    subscribe varchar(8),
    nickname varchar(100),
    sex varchar(8),
    headimgurl varchar(512),
    superior_user_unionid varchar(128),
    top_user_unionid varchar(128),
    three_user_unionid varchar(128),
    is_agent varchar(8),
    total_count varchar(32),
    total_price varchar(32),
    total_points varchar(32),
    rank_id varchar(32),
    rank_name varchar(100),
    balance varchar(32),
    remaining_commission varchar(32),
    user_update_time varchar(40),
    key idx_wechat_user_unionid (unionid)
);

-- One copy a month: device_usage_record_yyyyMM (create table ... like device_usage_record).
-- batchInsert fills the six columns in this order.
create table if not exists device_usage_record (
    user_id bigint not null,
    device_id bigint not null,
    date varchar(10) not null,
    time int,
    count int,
    usage_length int,
    unique key uk_device_usage_record (user_id, device_id, date)
);
