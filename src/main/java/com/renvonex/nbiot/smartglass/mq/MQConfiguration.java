/*
 * Sets up the message queue. It builds a type-to-handler map from every MQConsumerMsgHandler bean
 * and exposes a producer and a broadcasting consumer configured from Config. The consumer reads
 * the "type" field of each message and passes the message to the matching handler; that outcome
 * decides whether the message is committed or delivered again. On Windows hosts both beans are
 * null and no queue connection is made.
 */
package com.renvonex.nbiot.smartglass.mq;

import com.alibaba.fastjson.JSON;
import com.aliyun.openservices.ons.api.Action;
import com.aliyun.openservices.ons.api.Consumer;
import com.aliyun.openservices.ons.api.ONSFactory;
import com.aliyun.openservices.ons.api.Producer;
import com.renvonex.nbiot.smartglass.common.Config;
import com.renvonex.nbiot.smartglass.common.SimpleApplicationContextAware;
import com.renvonex.nbiot.smartglass.util.ErrorPrintUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * <p>用阿里消息引擎(Alibaba Message Service)实现</p>
 */
@Configuration
public class MQConfiguration {

    private static final Logger log = LoggerFactory.getLogger(MQConfiguration.class);

    /**
     * The map is static, so the consumer callback reads the same map that setup fills. Keys are
     * the handlers' getType values, and a later bean with an equal type replaces an earlier one.
     */
    private static Map<String, MQConsumerMsgHandler> type2HandlerMap;


    @Autowired
    private Config config;


    /**
     * 初始化类型与消息处理Bean的映射
     */
    @PostConstruct
    public void setup() {
        // The map is built only once, even if setup runs again.
        if (type2HandlerMap != null) {
            return;
        }
        Map<String, MQConsumerMsgHandler> beans = SimpleApplicationContextAware.getBeansOfType(MQConsumerMsgHandler.class);
        type2HandlerMap = new HashMap<>();
        beans.values().forEach(bean -> type2HandlerMap.put(bean.getType(), bean));
    }

    @Bean
    public Producer producer() {
        if (System.getProperty("os.name").toLowerCase().contains("window")) {
            return null;
        }
        Producer producer = ONSFactory.createProducer(getProperties());
        producer.start();
        log.debug(">>>>> MQ_PRODUCER_STARTED");
        return producer;
    }

    @Bean
    public Consumer consumer() {
        if (System.getProperty("os.name").toLowerCase().contains("window")) {
            return null;
        }
        Properties properties = getProperties();
        // In broadcasting mode every consumer instance in the group receives each message instead
        // of sharing messages out between instances.
        properties.put("MessageModel", "BROADCASTING");
        Consumer consumer = ONSFactory.createConsumer(properties);
        consumer.subscribe(config.getMqTopic(), "*", (message, context) -> {
            String messageContent = new String(message.getBody());
            log.debug(">>>>> ON_MQ_MESSAGE: [{}]", messageContent);
            try {
                String type = JSON.parseObject(messageContent).getString("type");
                MQConsumerMsgHandler msgHandler = type2HandlerMap.get(type);
                if (msgHandler != null) {
                    msgHandler.handleMessage(messageContent);
                } else {
                    log.info(">>>>> NON_MQ_MSG_HANDLER_FOUND");
                }
                // Messages with no matching handler are still committed, so unknown types are not
                // delivered again.
                return Action.CommitMessage;
            } catch (Exception e) {
                ErrorPrintUtil.printErrorMsg(log, e);
                // Any exception, including unparsable JSON or a handler failure, asks the broker
                // to deliver the message again later.
                return Action.ReconsumeLater;
            }
        });
        consumer.start();
        log.debug(">>>>> MQ_CONSUMER_STARTED");
        return consumer;
    }

    /**
     * Used by both the producer and the consumer. Group id, credentials and name server address
     * come from Config, and the send timeout is fixed at 3000 ms.
     */
    public Properties getProperties() {
        Properties properties = new Properties();
        properties.setProperty("GROUP_ID", config.getMqGroupId());
        properties.put("AccessKey", config.getAliyunAccessKeyId());
        properties.put("SecretKey", config.getAliyunAccessKeySecret());
        properties.setProperty("SendMsgTimeoutMillis", "3000");

        properties.put("NAMESRV_ADDR", config.getMqEndpoint());
        return properties;
    }
}
