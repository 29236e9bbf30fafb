/*
 * Extends the in-process notifier across processes. publish sends pg_notify on the channel, and a
 * daemon thread listening on its own connection hands each received payload to the base class's
 * publish, which runs this process's listeners for that key. A local publish therefore reaches
 * local listeners only after a round trip through the database.
 */
package org.torratro.substrate.postgresql.notifier;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.postgresql.PGConnection;
import org.postgresql.PGNotification;
import org.torratro.substrate.core.notifier.NotifierSpi;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Carries signals between processes through LISTEN and pg_notify on one channel.
 */
public class PostgresNotifierSpi extends NotifierSpi implements AutoCloseable {
  private final JdbcTemplate jdbcTemplate;
  private final String channel;
  private volatile boolean closed;

  public PostgresNotifierSpi(
      JdbcTemplate jdbcTemplate, DataSource dataSource, String channel, int pollTimeoutMillis) {
    this.jdbcTemplate = jdbcTemplate;
    this.channel = channel;
    try {
      // The connection stays open for the thread's whole life, since LISTEN binds to the session;
      // the channel name is quoted, so its case is kept.
      Connection connection = dataSource.getConnection();
      connection.createStatement().execute("LISTEN \"" + channel + "\"");
      Thread thread = new Thread(() -> poll(connection, pollTimeoutMillis), "substrate-notifier");
      thread.setDaemon(true);
      thread.start();
    } catch (SQLException e) {
      throw new IllegalStateException(e);
    }
  }

  private void poll(Connection connection, int pollTimeoutMillis) {
    try (connection) {
      PGConnection pgConnection = connection.unwrap(PGConnection.class);
      while (!closed) {
        // Blocks for up to pollTimeoutMillis, which bounds how long the loop takes to notice
        // closed.
        PGNotification[] notifications = pgConnection.getNotifications(pollTimeoutMillis);
        for (int i = 0; notifications != null && i < notifications.length; i++) {
          super.publish(notifications[i].getParameter());
        }
      }
    } catch (SQLException e) {
      // An SQLException after close ends the thread quietly; before close it is rethrown on this
      // thread.
      if (!closed) {
        throw new IllegalStateException(e);
      }
    }
  }

  @Override
  public void publish(String key) {
    jdbcTemplate.queryForObject("SELECT pg_notify(?, ?)", String.class, channel, key);
  }

  @Override
  public void close() {
    // Only stops the polling loop; the connection closes when poll leaves its try block.
    closed = true;
  }
}
