/*
 * Starts the broker as a Spring Boot application; component scanning from this package picks up
 * configuration classes such as the Avatar one.
 */
package org.calnevan.broker.main;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Main class to start the calnevan-broker.
 *
 */
@SpringBootApplication
public class CalnevanBrokerApplication {

	public static void main(final String[] args) {
		SpringApplication.run(CalnevanBrokerApplication.class, args);
	}

}
