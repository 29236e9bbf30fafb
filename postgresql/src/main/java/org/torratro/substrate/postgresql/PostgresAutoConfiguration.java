/*
 * Activates only when javax.sql.DataSource is on the classpath, binds PostgresProperties, and
 * brings in three nested PostgresStore classes; the class body itself declares no beans.
 */
package org.torratro.substrate.postgresql;

import javax.sql.DataSource;

import org.torratro.substrate.core.autoconfigure.SubstrateAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.PropertySource;

/**
 * Ordered before the core Substrate configuration, and loads this module's defaults file at lower
 * precedence than application properties.
 */
@AutoConfiguration(before = SubstrateAutoConfiguration.class)
@ConditionalOnClass(DataSource.class)
@EnableConfigurationProperties(PostgresProperties.class)
@PropertySource("classpath:substrate-postgresql-defaults.properties")
@Import({
  // These nested classes are registered through Import, so they are processed only when this
  // configuration's DataSource class condition holds.
  PostgresStore.AtomStore.class, PostgresStore.JournalStore.class, PostgresStore.MailboxStore.class
})
public class PostgresAutoConfiguration {}
