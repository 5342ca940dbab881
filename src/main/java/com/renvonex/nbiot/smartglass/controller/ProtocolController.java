/*
 * Serves two legal pages under /protocol: each GET returns a view name, useragreement or privacy,
 * which Spring's view resolution renders instead of writing a response body.
 */
package com.renvonex.nbiot.smartglass.controller;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("/protocol")
public class ProtocolController {
    private static final Logger log = LoggerFactory.getLogger(ProtocolController.class);

    @GetMapping("/useragreement.html")
    public String useragreement() {
        return "useragreement";
    }

    @GetMapping("/privacy.html")
    public String privacy() {
        return "privacy";
    }
}
