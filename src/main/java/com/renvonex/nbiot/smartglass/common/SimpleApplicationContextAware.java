/*
 * Keeps the Spring ApplicationContext in a static field, so that code outside the container, such
 * as User and the WebSocket frame handler, can look up beans and properties through static calls.
 */
package com.renvonex.nbiot.smartglass.common;

import java.util.Map;

import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 静态持有ApplicationContext，供非Spring管理的类及静态代码块获取Bean和配置
 * <p>
 * 实现BeanFactoryPostProcessor使其先于普通Bean实例化，因而在任何Bean的静态代码块或@PostConstruct之前已持有上下文
 */
@Component
public class SimpleApplicationContextAware implements ApplicationContextAware, BeanFactoryPostProcessor {

    /**
     * Null until the container calls setApplicationContext. Every static lookup below throws
     * NullPointerException if it runs before then.
     */
    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) {
        applicationContext = context;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
    }

    public static ApplicationContext getApplicationContext() {
        return applicationContext;
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    /**
     * Returns the matching beans keyed by bean name, or an empty map when none match.
     */
    public static <T> Map<String, T> getBeansOfType(Class<T> clazz) {
        return applicationContext.getBeansOfType(clazz);
    }

    /**
     * Returns null when the key is not set in the Environment.
     */
    public static String getProperty(String key) {
        return applicationContext.getEnvironment().getProperty(key);
    }
}
