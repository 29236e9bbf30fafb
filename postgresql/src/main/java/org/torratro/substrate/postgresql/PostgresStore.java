/*
 * Backs atoms, journals and mailboxes with two tables: a key row holding a completed flag and an
 * expiry, and entry rows of JSON numbered by a growing id. Writers go through create, append and
 * update, which check liveness and expiry inside the SQL and publish the key on the notifier after
 * a change. Readers build a PollingSubscription whose poll step reads the key's state and then the
 * next entry after the last id it returned. Each subclass fixes the table name and how many
 * entries a key keeps, and its handles call back into the enclosing store's jdbc, table and
 * notifier.
 */
package org.torratro.substrate.postgresql;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.sql.DataSource;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.torratro.codec.spi.TypeRef;
import org.torratro.substrate.*;
import org.torratro.substrate.NextResult.*;
import org.torratro.substrate.atom.*;
import org.torratro.substrate.core.PollingSubscription;
import org.torratro.substrate.core.notifier.NotifierSpi;
import org.torratro.substrate.journal.*;
import org.torratro.substrate.mailbox.*;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Keys with an expiry in one table and their entries, as JSON, in another; atoms, journals and
 * mailboxes are its three nested factories.
 */
public abstract class PostgresStore {
  private final JdbcTemplate jdbc;
  private final NotifierSpi notifier;
  /**
   * Base table name: the entry table is this name plus _entry, and both names are spliced into the
   * SQL strings.
   */
  private final String table;
  /**
   * How many of the newest entries each key keeps after an append; atoms and mailboxes pass 1.
   */
  private final long maxLen;
  private final ObjectMapper mapper = new ObjectMapper();

  PostgresStore(DataSource dataSource, NotifierSpi notifier, String table, long maxLen,
      boolean autoCreateSchema) {
    this.jdbc = new JdbcTemplate(dataSource);
    this.notifier = notifier;
    this.table = table;
    this.maxLen = maxLen;
    if (autoCreateSchema) {
      jdbc.execute("CREATE TABLE IF NOT EXISTS " + table
          + "(key TEXT PRIMARY KEY, completed BOOLEAN, expires_at TIMESTAMPTZ)");
      // ON DELETE CASCADE means deleting a key row also removes all of its entries, which create
      // and Handle.delete rely on.
      jdbc.execute("CREATE TABLE IF NOT EXISTS " + table + "_entry(id BIGSERIAL PRIMARY KEY,"
          + " key TEXT REFERENCES " + table + " ON DELETE CASCADE, data TEXT,"
          + " timestamp TIMESTAMPTZ DEFAULT now())");
    }
  }

  boolean create(String key, Duration ttl) {
    // Removes an expired row for the key first, so the key can be reused; its old entries go with
    // it through the cascade.
    jdbc.update("DELETE FROM " + table + " WHERE key = ? AND expires_at <= now()", key);
    // The insert reports true only when no row for the key remained, so a key that is still
    // unexpired makes create return false.
    return jdbc.update("INSERT INTO " + table + " VALUES (?, false,"
        + " now() + make_interval(secs => ?)) ON CONFLICT DO NOTHING", key, seconds(ttl)) == 1;
  }

  /** The new entry's id, or null when the key is completed, expired or gone. */
  String append(String key, Object data, Duration ttl, boolean complete) {
    // One statement does both steps. The CTE sets completed and extends the expiry only when the
    // key is open and unexpired, and the insert adds an entry only for a row the CTE returned, so
    // a completed, expired or missing key gets nothing. A null ttl gives a null interval, and
    // COALESCE then keeps the old expiry.
    List<String> ids = jdbc.queryForList("WITH k AS (UPDATE " + table + " SET completed = ?,"
        + " expires_at = COALESCE(now() + make_interval(secs => ?), expires_at)"
        + " WHERE key = ? AND NOT completed AND expires_at > now() RETURNING key)"
        + " INSERT INTO " + table + "_entry(key, data) SELECT key, ? FROM k RETURNING id",
        String.class, complete, seconds(ttl), key, mapper.valueToTree(data).toString());
    // No row came back from the CTE, so no entry was written and nobody is signalled.
    if (ids.isEmpty()) {
      return null;
    }
    // Keeps only the newest maxLen entries: with maxLen 3 and ids 1 to 4, OFFSET 3 skips ids 4, 3
    // and 2 and deletes id 1.
    jdbc.update("DELETE FROM " + table + "_entry WHERE id IN (SELECT id FROM " + table
        + "_entry WHERE key = ? ORDER BY id DESC OFFSET ?)", key, maxLen);
    // Subscribers woken here read the new entry from the table, since a signal carries no value.
    notifier.publish(key);
    return ids.get(0);
  }

  boolean update(String key, Duration ttl, boolean complete) {
    // completed OR ? keeps a completed key completed even when complete is false. The expiry is
    // reset from now, and a key already past its expiry is left alone, which gives false.
    boolean live = jdbc.update("UPDATE " + table + " SET completed = completed OR ?,"
        + " expires_at = now() + make_interval(secs => ?) WHERE key = ? AND expires_at > now()",
        complete, seconds(ttl), key) == 1;
    if (live) {
      notifier.publish(key);
    }
    return live;
  }

  private static Double seconds(Duration ttl) {
    // Fractional seconds for make_interval, e.g. 1500 ms gives 1.5; a null ttl passes through as
    // SQL null.
    return ttl == null ? null : ttl.toNanos() / 1e9;
  }

  <R> NextResult<R> state(String key) {
    // Codes the row as 2 when past its expiry, checked first so an expired completed key reads as
    // expired, 1 when completed and 0 otherwise. No row maps to index 3. The list turns 0 into
    // Timeout, which stands for an open key, 1 into Completed, 2 into Expired and 3 into Deleted.
    List<Integer> states = jdbc.queryForList("SELECT CASE WHEN expires_at <= now() THEN 2 WHEN"
        + " completed THEN 1 ELSE 0 END FROM " + table + " WHERE key = ?", Integer.class, key);
    return List.<NextResult<R>>of(new Timeout<>(), new Completed<>(), new Expired<>(),
        new Deleted<>()).get(states.isEmpty() ? 3 : states.get(0));
  }

  static boolean live(NextResult<?> state) {
    // Open (Timeout) and completed keys still have readable entries; Expired and Deleted keys do
    // not.
    return state instanceof Timeout || state instanceof Completed;
  }

  String lastId(String key, int count) {
    // Id of the entry just before the newest count entries, so a subscription after it yields the
    // last count entries: with ids 6, 7, 8 and count 2, OFFSET 2 gives id 6. When the key has
    // count entries or fewer, it returns "0", which lies before every id.
    List<String> ids = jdbc.queryForList("SELECT id FROM " + table + "_entry WHERE key = ?"
        + " ORDER BY id DESC OFFSET ? LIMIT 1", String.class, key, count);
    return ids.isEmpty() ? "0" : ids.get(0);
  }

  <T, R> PollingSubscription<R> subscribe(
      String key, String lastId, TypeRef<T> type, Function<JournalEntry<T>, R> map) {
    // Resolved once from the TypeRef, so each row's JSON is read back into the full generic type.
    JavaType javaType = mapper.constructType(type.type());
    // One-element array, so the poll lambda can advance the cursor between calls.
    String[] last = {lastId};
    return new PollingSubscription<>(notifier, key, () -> {
      // State is read before entries, so a completed key still hands out its remaining entries and
      // returns Completed only once none are left after the cursor.
      NextResult<R> state = state(key);
      // Expired or Deleted ends the subscription at once, even if entries remain.
      if (!live(state)) {
        return state;
      }
      // Reads one entry per poll: the next one after the cursor by id. The cursor is parsed as a
      // number, so "0" starts at the first entry, since BIGSERIAL ids start at 1.
      List<JournalEntry<T>> entries = jdbc.query("SELECT id, data, timestamp FROM " + table
          + "_entry WHERE key = ? AND id > ? ORDER BY id LIMIT 1", (rs, i) -> {
            try {
              return new JournalEntry<T>(rs.getString(1), key,
                  mapper.readValue(rs.getString(2), javaType), rs.getTimestamp(3).toInstant());
            } catch (IOException e) {
              throw new UncheckedIOException(e);
            }
          }, key, Long.parseLong(last[0]));
      if (entries.isEmpty()) {
        // Null tells PollingSubscription that nothing is new yet, so it waits for a signal on the
        // key.
        return state instanceof Completed ? state : null;
      }
      // The cursor advances only after a row is read, so each entry is delivered once per
      // subscription.
      last[0] = entries.get(0).id();
      return new Value<>(map.apply(entries.get(0)));
    });
  }

  /**
   * Shared base of the three handle types: it holds the key and element type, and routes the
   * overloads that start a background subscriber to the subclass's subscribe().
   */
  abstract class Handle<T, E> {
    final String key;
    final TypeRef<T> type;

    Handle(String key, TypeRef<T> type) {
      this.key = key;
      this.type = type;
    }

    public String key() {
      return key;
    }

    public void delete() {
      // Removing the key row cascades to its entries, and the signal makes open subscriptions poll
      // again and see Deleted.
      jdbc.update("DELETE FROM " + table + " WHERE key = ?", key);
      notifier.publish(key);
    }

    public abstract PollingSubscription<E> subscribe();

    public Subscription subscribe(Subscriber<E> subscriber) {
      return subscribe().start(subscriber);
    }

    public Subscription subscribe(Consumer<SubscriberConfig<E>> config) {
      return subscribe().start(config);
    }
  }

  /**
   * Registered only when substrate.postgresql.atom.enabled is true; a cap of one entry per key
   * leaves just the current value in the entry table.
   */
  @ConditionalOnProperty(
      prefix = "substrate.postgresql.atom", name = "enabled", havingValue = "true")
  public static class AtomStore extends PostgresStore implements AtomFactory {
    public AtomStore(DataSource dataSource, NotifierSpi notifier, PostgresProperties properties) {
      super(dataSource, notifier, properties.atom().prefix() + "atom", 1,
          properties.atom().autoCreateSchema());
    }

    @Override
    public <T> Atom<T> create(String key, TypeRef<T> type, T initialValue, Duration ttl) {
      // False from create means a row for the key is still unexpired.
      if (!create(key, ttl)) {
        throw new AtomAlreadyExistsException(key);
      }
      AtomHandle<T> atom = new AtomHandle<>(key, type);
      // Writes the initial value as the first entry; passing the same ttl sets the expiry again
      // from now.
      atom.set(initialValue, ttl);
      return atom;
    }

    @Override
    public <T> Atom<T> connect(String key, TypeRef<T> type) {
      if (!live(state(key))) {
        throw new AtomNotFoundException(key);
      }
      return new AtomHandle<>(key, type);
    }

    /**
     * Maps each entry to a Snapshot whose token is the entry id, so subscribe(last) waits for a
     * write newer than that snapshot.
     */
    class AtomHandle<T> extends Handle<T, Snapshot<T>> implements Atom<T> {
      AtomHandle(String key, TypeRef<T> type) {
        super(key, type);
      }

      @Override
      public void set(T value, Duration ttl) {
        // Null from append means the key is expired or gone; set and touch never mark an atom
        // completed.
        if (append(key, value, ttl, false) == null) {
          throw new AtomExpiredException(key);
        }
      }

      @Override
      public boolean touch(Duration ttl) {
        return update(key, ttl, false);
      }

      @Override
      public Snapshot<T> get() {
        // A zero timeout polls once. The stored value comes back as a Value, while an expired or
        // deleted key, or an empty entry table, falls through to the exception.
        try (PollingSubscription<Snapshot<T>> subscription = subscribe()) {
          if (subscription.next(Duration.ZERO) instanceof Value<Snapshot<T>> value) {
            return value.value();
          }
        }
        throw new AtomExpiredException(key);
      }

      @Override
      public PollingSubscription<Snapshot<T>> subscribe() {
        // Starting at "0" yields the current value first, because only one entry is kept.
        return subscribeAfter("0");
      }

      @Override
      public BlockingSubscription<Snapshot<T>> subscribe(Snapshot<T> last) {
        return subscribeAfter(last.token());
      }

      @Override
      public Subscription subscribe(Snapshot<T> last, Subscriber<Snapshot<T>> subscriber) {
        return subscribeAfter(last.token()).start(subscriber);
      }

      @Override
      public Subscription subscribe(
          Snapshot<T> last, Consumer<SubscriberConfig<Snapshot<T>>> config) {
        return subscribeAfter(last.token()).start(config);
      }

      private PollingSubscription<Snapshot<T>> subscribeAfter(String lastId) {
        return AtomStore.this.subscribe(key, lastId, type, e -> new Snapshot<>(e.data(), e.id()));
      }
    }
  }

  /**
   * Registered only when substrate.postgresql.journal.enabled is true; the entry cap comes from
   * the journal max-len property.
   */
  @ConditionalOnProperty(
      prefix = "substrate.postgresql.journal", name = "enabled", havingValue = "true")
  public static class JournalStore extends PostgresStore implements JournalFactory {
    public JournalStore(
        DataSource dataSource, NotifierSpi notifier, PostgresProperties properties) {
      super(dataSource, notifier, properties.journal().prefix() + "journal",
          properties.journal().maxLen(), properties.journal().autoCreateSchema());
    }

    @Override
    public <T> Journal<T> create(String key, TypeRef<T> type, Duration ttl) {
      if (!create(key, ttl)) {
        throw new JournalAlreadyExistsException(key);
      }
      return new JournalHandle<>(key, type);
    }

    @Override
    public <T> Journal<T> connect(String key, TypeRef<T> type) {
      if (!live(state(key))) {
        throw new JournalNotFoundException(key);
      }
      return new JournalHandle<>(key, type);
    }

    class JournalHandle<T> extends Handle<T, JournalEntry<T>> implements Journal<T> {
      JournalHandle(String key, TypeRef<T> type) {
        super(key, type);
      }

      @Override
      public String append(T data, Duration ttl) {
        String id = JournalStore.this.append(key, data, ttl, false);
        if (id == null) {
          // After a failed append, the key's state tells the two causes apart: Completed raises
          // the completed error, and anything else the expired one.
          throw state(key) instanceof Completed
              ? new JournalCompletedException(key)
              : new JournalExpiredException(key);
        }
        return id;
      }

      @Override
      public void complete(Duration ttl) {
        // Marks the key completed; subscribers then drain the remaining entries and finish with
        // Completed.
        if (!update(key, ttl, true)) {
          throw new JournalExpiredException(key);
        }
      }

      @Override
      public PollingSubscription<JournalEntry<T>> subscribe() {
        return subscribeAfter("0");
      }

      @Override
      public PollingSubscription<JournalEntry<T>> subscribeAfter(String lastId) {
        return JournalStore.this.subscribe(key, lastId, type, Function.identity());
      }

      @Override
      public PollingSubscription<JournalEntry<T>> subscribeLast(int count) {
        // The cursor is fixed from the entries that exist when this is called.
        return subscribeAfter(lastId(key, count));
      }

      @Override
      public Subscription subscribeAfter(String lastId, Subscriber<JournalEntry<T>> subscriber) {
        return subscribeAfter(lastId).start(subscriber);
      }

      @Override
      public Subscription subscribeAfter(
          String lastId, Consumer<SubscriberConfig<JournalEntry<T>>> config) {
        return subscribeAfter(lastId).start(config);
      }

      @Override
      public Subscription subscribeLast(int count, Subscriber<JournalEntry<T>> subscriber) {
        return subscribeLast(count).start(subscriber);
      }

      @Override
      public Subscription subscribeLast(
          int count, Consumer<SubscriberConfig<JournalEntry<T>>> config) {
        return subscribeLast(count).start(config);
      }
    }
  }

  /**
   * Registered only when substrate.postgresql.mailbox.enabled is true; each key keeps one entry.
   */
  @ConditionalOnProperty(
      prefix = "substrate.postgresql.mailbox", name = "enabled", havingValue = "true")
  public static class MailboxStore extends PostgresStore implements MailboxFactory {
    public MailboxStore(
        DataSource dataSource, NotifierSpi notifier, PostgresProperties properties) {
      super(dataSource, notifier, properties.mailbox().prefix() + "mailbox", 1,
          properties.mailbox().autoCreateSchema());
    }

    @Override
    public <T> Mailbox<T> create(String key, TypeRef<T> type, Duration ttl) {
      create(key, ttl);
      return new MailboxHandle<>(key, type);
    }

    @Override
    public <T> Mailbox<T> connect(String key, TypeRef<T> type) {
      if (!live(state(key))) {
        throw new MailboxNotFoundException(key);
      }
      return new MailboxHandle<>(key, type);
    }

    class MailboxHandle<T> extends Handle<T, T> implements Mailbox<T> {
      MailboxHandle(String key, TypeRef<T> type) {
        super(key, type);
      }

      @Override
      public void deliver(T value) {
        // Delivering marks the key completed in the same statement, so a mailbox takes one value;
        // a second deliver finds it completed and raises the full error.
        if (append(key, value, null, true) == null) {
          throw state(key) instanceof Completed
              ? new MailboxFullException(key)
              : new MailboxExpiredException(key);
        }
      }

      @Override
      public PollingSubscription<T> subscribe() {
        // Unwraps entries to the bare value; with the key completed after its one entry, a
        // subscriber gets the value and then Completed.
        return MailboxStore.this.subscribe(key, "0", type, JournalEntry::data);
      }
    }
  }
}
