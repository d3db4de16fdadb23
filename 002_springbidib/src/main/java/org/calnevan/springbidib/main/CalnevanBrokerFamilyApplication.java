/*
 * Spring Boot entry point. Component scanning from this package picks up the configuration class
 * that sits beside it.
 */
package org.calnevan.springbidib.main;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class CalnevanBrokerFamilyApplication {

    public static void main(String[] args) {
        SpringApplication.run(CalnevanBrokerFamilyApplication.class, args);
    }
}
