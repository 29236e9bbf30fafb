/*
 * Registers a PostgresNotifierSpi as the NotifierSpi bean when the DataSource class is present and
 * substrate.postgresql.notifier.enabled is true or unset. It is ordered after the Postgres
 * auto-configuration and before the core substrate one, so this bean exists by the time the core
 * configuration's beans are processed.
 */
package org.torratro.substrate.postgresql.notifier;

import javax.sql.DataSource;

import org.torratro.substrate.core.autoconfigure.SubstrateAutoConfiguration;
import org.torratro.substrate.core.notifier.NotifierSpi;
import org.torratro.substrate.postgresql.PostgresAutoConfiguration;
import org.torratro.substrate.postgresql.PostgresProperties;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

@AutoConfiguration(
    after = PostgresAutoConfiguration.class,
    before = SubstrateAutoConfiguration.class)
@ConditionalOnClass(DataSource.class)
@ConditionalOnProperty(
    prefix = "substrate.postgresql.notifier",
    name = "enabled",
    havingValue = "true",
    matchIfMissing = true)
public class PostgresNotifierAutoConfiguration {

  /**
   * Backs off when the application already defines any NotifierSpi, so a user bean replaces this
   * one.
   */
  @Bean
  @ConditionalOnMissingBean(NotifierSpi.class)
  public PostgresNotifierSpi postgresNotifier(
      DataSource dataSource, PostgresProperties properties) {
    // Channel and timeout come from the notifier properties; toMillis drops sub-millisecond parts
    // before the int cast, so a pollTimeout of 2.5 seconds becomes 2500.
    return new PostgresNotifierSpi(
        new JdbcTemplate(dataSource),
        dataSource,
        properties.notifier().channel(),
        (int) properties.notifier().pollTimeout().toMillis());
  }
}
