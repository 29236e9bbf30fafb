/*
 * Binds settings under the substrate.postgresql prefix into one immutable record, with one nested
 * record per component, each holding an enabled flag and that component's own options.
 */
package org.torratro.substrate.postgresql;

import java.time.Duration;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "substrate.postgresql")
public record PostgresProperties(
    AtomProperties atom,
    JournalProperties journal,
    MailboxProperties mailbox,
    NotifierProperties notifier) {

  public record AtomProperties(boolean enabled, String prefix, boolean autoCreateSchema) {}

  public record JournalProperties(
      boolean enabled, String prefix, long maxLen, boolean autoCreateSchema) {}

  public record MailboxProperties(boolean enabled, String prefix, boolean autoCreateSchema) {}

  /**
   * pollTimeout is a Duration; the notifier configuration turns it into whole milliseconds as an
   * int.
   */
  public record NotifierProperties(boolean enabled, String channel, Duration pollTimeout) {}
}
