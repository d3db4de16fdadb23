/*
 * Starts a short-lived Spring context that holds only the three property beans, with their
 * defaults, and hands them to the static setters of the message and descriptor helpers. Tests call
 * this before they use those helpers.
 */
package org.calnevan.springbidib.utils;

import org.springframework.boot.convert.ApplicationConversionService;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;

/**
 * Feeds the static message settings from the property classes with their defaults, as the configurations do.
 */
public final class CalnevanTestProperties {

    private CalnevanTestProperties() {
    }

    public static void initialise() {
        // The shared ApplicationConversionService gives the bean factory Spring Boot's type
        // conversions while it creates the property beans.
        new ApplicationContextRunner()
            .withInitializer(ctx -> ctx.getBeanFactory().setConversionService(ApplicationConversionService.getSharedInstance()))
            .withBean(CalnevanProperties.class)
            .withBean(NetCalnevanProperties.class)
            .withBean(CalnevanDescriptorProperties.class)
            .run(ctx -> {
                // This runs inside run, before the runner closes the context, so the beans are
                // read while the context is live.
                CalnevanMessageUtils.setProperties(ctx.getBean(CalnevanProperties.class),
                    ctx.getBean(NetCalnevanProperties.class), ctx.getBean(CalnevanDescriptorProperties.class));
                // The descriptor properties bean goes to both helpers, so both get the same
                // instance.
                CalnevanDescriptorUtils.setProperties(ctx.getBean(CalnevanDescriptorProperties.class));
            });
    }
}
