/*
 * Runs the three factories against a local PostgreSQL through auto-configuration, and each test
 * waits on a background write or subscription before asserting. Each test gets a fresh random key,
 * since JUnit makes a new instance per test method.
 */
package org.torratro.substrate.postgresql;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;

import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.*;

import org.junit.jupiter.api.Test;
import org.torratro.substrate.*;
import org.torratro.substrate.atom.*;
import org.torratro.substrate.journal.*;
import org.torratro.substrate.mailbox.*;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * max-len 3 makes the journal keep only its last three entries, which the journal test depends on.
 */
@SpringBootTest(classes = SubstrateTest.class, properties = {
    "spring.datasource.url=jdbc:postgresql://localhost/postgres",
    "spring.datasource.username=postgres",
    "spring.datasource.password=postgres",
    "substrate.postgresql.journal.max-len=3"})
@EnableAutoConfiguration
class SubstrateTest {
  final Duration ttl = Duration.ofMinutes(1);
  final String key = UUID.randomUUID().toString();
  @Autowired AtomFactory atoms;
  @Autowired JournalFactory journals;
  @Autowired MailboxFactory mailboxes;

  @Test
  void atom() {
    Atom<String> atom = atoms.create(key, String.class, "a", ttl);
    assertThrows(AtomAlreadyExistsException.class, () -> atoms.create(key, String.class, "b", ttl));
    // Subscribing after the snapshot of "a" skips that value, so the next result is the one
    // written later.
    BlockingSubscription<Snapshot<String>> changes = atom.subscribe(atom.get());
    // The delayed write runs on another thread, so next must wake on the notifier signal.
    CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS).execute(() -> atom.set("b", ttl));
    var next = (NextResult.Value<Snapshot<String>>) changes.next(Duration.ofSeconds(5));
    assertEquals("b", next.value().value());
    atom.delete();
    // After delete, the poll finds no key row, which maps to Deleted.
    assertEquals(new NextResult.Deleted<>(), changes.next(Duration.ofSeconds(5)));
  }

  @Test
  void journal() throws Exception {
    Journal<Integer> journal = journals.create(key, Integer.class, ttl);
    // Eight appends with a cap of three leave entries 6, 7 and 8.
    for (int i = 1; i <= 8; i++) {
      journal.append(i, ttl);
    }
    List<Integer> seen = new CopyOnWriteArrayList<>();
    CountDownLatch completed = new CountDownLatch(1);
    // Only three entries exist, so lastId finds none at offset 5 and returns "0"; the subscriber
    // sees all three, then Completed.
    journal.subscribeLast(5, (SubscriberConfig<JournalEntry<Integer>> config) -> config
        .onNext(entry -> seen.add(entry.data())).onCompleted(completed::countDown));
    journal.complete(ttl);
    assertTrue(completed.await(5, SECONDS));
    assertEquals(List.of(6, 7, 8), seen);
    assertThrows(JournalCompletedException.class, () -> journal.append(9, ttl));
  }

  @Test
  void mailbox() throws Exception {
    Mailbox<String> mailbox = mailboxes.create(key, String.class, ttl);
    CompletableFuture<String> value = new CompletableFuture<>();
    mailbox.subscribe((SubscriberConfig<String> config) -> config.onNext(value::complete));
    mailboxes.connect(key, String.class).deliver("hello");
    assertEquals("hello", value.get(5, SECONDS));
    // The first delivery completed the mailbox, so a second one fails as full.
    assertThrows(MailboxFullException.class, () -> mailbox.deliver("again"));
  }
}
