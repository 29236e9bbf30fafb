package org.torratro.substrate.core.autoconfigure;

import org.torratro.substrate.core.notifier.NotifierSpi;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * Falls back to the in-process notifier when no backend gives one.
 */
@AutoConfiguration
public class SubstrateAutoConfiguration {
    @Bean
    @ConditionalOnMissingBean(NotifierSpi.class)
    public NotifierSpi notifierSpi() {
        return new NotifierSpi();
    }
}
