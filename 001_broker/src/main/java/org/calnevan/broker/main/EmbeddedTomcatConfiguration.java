/*
 * Adds extra plain-HTTP connectors to the embedded Tomcat when server.additional-ports lists
 * ports. servletContainer asks additionalConnector for them and registers them, or logs at debug
 * level that no additional ports are configured.
 */
package org.calnevan.broker.main;

import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.catalina.connector.Connector;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.tomcat.TomcatServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/** Reads the additional configuration for an embedded Tomcat to support further ports. */
@Configuration
public class EmbeddedTomcatConfiguration {

    /**
     * Logger
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(EmbeddedTomcatConfiguration.class);

    /**
     * Comma-separated port list; the empty default means no additional connectors.
     */
    @Value("${server.additional-ports:}")
    private String additionalPorts;

    @Bean
    TomcatServletWebServerFactory servletContainer() {
        final TomcatServletWebServerFactory tomcat = new TomcatServletWebServerFactory();
        this.additionalConnector().ifPresentOrElse(additionalConnectors -> {
            tomcat.addAdditionalTomcatConnectors(additionalConnectors);
        }, () -> {
            LOGGER.debug("tomcat supports no additional ports");
        });
        return tomcat;
    }

    /**
     * @return -/additional Tomcat connectors
     */
    private Optional<Connector[]> additionalConnector() {
        // Empty or whitespace-only values give no connectors.
        if (StringUtils.isBlank(this.additionalPorts)) {
            return Optional.empty();
        }
        // tomcat supports further comma separated ports for HTTP
        final List<Connector> result = Stream.of(this.additionalPorts.split(",")).map(port -> {
            final Connector connector = new Connector("org.apache.coyote.http11.Http11NioProtocol");
            connector.setScheme("http");
            // Entries are trimmed, so "8081, 8082" yields two NIO HTTP/1.1 connectors on 8081 and
            // 8082; a non-numeric entry throws NumberFormatException while the bean is created.
            connector.setPort(Integer.valueOf(port.trim()));
            LOGGER.debug("now tomcat supports an additional port {}", port);
            return connector;
        }).toList();
        return Optional.of(result.toArray(new Connector[0]));
    }
}
