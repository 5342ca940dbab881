/*
 * Registers MyBatis mapper interfaces from any package under dao that ends in mapper, and adds the
 * MyBatis-Plus pagination interceptor bean for paged queries.
 */
package com.renvonex.nbiot.smartglass.common;

import com.baomidou.mybatisplus.extension.plugins.PaginationInterceptor;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@MapperScan("com.renvonex.nbiot.smartglass.dao.**.mapper")
@Configuration
public class MybatisPlusConfiguration {
    @Bean
    public PaginationInterceptor paginationInterceptor() {
        return new PaginationInterceptor();
    }
}
