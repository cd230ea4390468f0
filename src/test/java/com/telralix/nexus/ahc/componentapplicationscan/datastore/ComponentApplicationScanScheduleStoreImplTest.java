/*
 * Tests the component application scan schedule store against a DataSessionSupplier, with one
 * static store shared by all tests. Each test instance uses a random repository id and filters to
 * it, and counts are compared as differences from a baseline, so rows left by other code do not
 * change the results. Schedules keyed by repository, namespace, name and version are saved only
 * when absent, updated with a start time, counted as pending or running, listed oldest first and
 * deleted by key or by age.
 */
package com.telralix.nexus.ahc.componentapplicationscan.datastore;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScanSchedule;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ComponentApplicationScanScheduleStoreImplTest
{
  private static final ComponentApplicationScanScheduleStoreImpl store =
      new ComponentApplicationScanScheduleStoreImpl(new DataSessionSupplier());

  /**
   * JUnit creates a new instance for each test, so each test gets a new repository id.
   */
  private final EntityId repositoryId = new DetachedEntityId(UUID.randomUUID().toString());

  @AfterEach
  void cleanUp() {
    // Removes all three versions any test may create, so a test that fails part-way leaves nothing
    // behind.
    for (String version : asList("1", "2", "3")) {
      store.deleteByRepositoryIdAndNamespaceAndNameAndVersion(repositoryId, "org.a", "lib", version);
    }
  }

  @Test
  void savesOnceUpdatesAndDeletes() {
    Date scheduled = ago(Duration.ofMinutes(5));
    store.maybeSaveComponentApplicationScanSchedule(repositoryId, "org.a", "lib", "1", scheduled, null);
    // A second save for the same key does not overwrite: the scheduled time stays the first one
    // and the started time stays null.
    store.maybeSaveComponentApplicationScanSchedule(repositoryId, "org.a", "lib", "1", new Date(), new Date());

    ComponentApplicationScanSchedule found = find("1");
    assertEquals(scheduled, found.getScanScheduledTime());
    assertNull(found.getScanStartedTime());

    Date started = new Date();
    // Setting a started time marks the schedule as being processed.
    store.updateByRepositoryIdAndNamespaceAndNameAndVersion(repositoryId, "org.a", "lib", "1", scheduled, started);
    assertEquals(started, find("1").getScanStartedTime());

    store.deleteByRepositoryIdAndNamespaceAndNameAndVersion(repositoryId, "org.a", "lib", "1");
    assertFalse(store.findByRepositoryIdAndNamespaceAndNameAndVersion(repositoryId, "org.a", "lib", "1").isPresent());
  }

  @Test
  void countsAndListsPendingOldestFirst() {
    // Baselines, because the shared store may hold schedules from outside this test.
    long toBeProcessed = store.countToBeProcessed();
    long beingProcessed = store.countBeingProcessed();
    store.maybeSaveComponentApplicationScanSchedule(repositoryId, "org.a", "lib", "1", ago(Duration.ofMinutes(1)), null);
    store.maybeSaveComponentApplicationScanSchedule(repositoryId, "org.a", "lib", "2", ago(Duration.ofMinutes(3)), null);
    // Version 1 is 1 minute old, 2 is 3 minutes and 3 is 2 minutes but started, so pending rises
    // by 2 and running by 1.
    store.maybeSaveComponentApplicationScanSchedule(repositoryId, "org.a", "lib", "3", ago(Duration.ofMinutes(2)),
        new Date());

    assertEquals(toBeProcessed + 2, store.countToBeProcessed());
    assertEquals(beingProcessed + 1, store.countBeingProcessed());
    List<String> pending = store.findToBeProcessedByOldestScanScheduledTime().stream()
        .filter(schedule -> repositoryId.equals(schedule.getRepositoryId()))
        .map(ComponentApplicationScanSchedule::getVersion)
        .collect(Collectors.toList());
    // Only unstarted schedules are listed, oldest first: 2 (3 minutes) before 1 (1 minute), while
    // the started 3 is absent.
    assertEquals(asList("2", "1"), pending);
  }

  @Test
  void deletesSchedulesOlderThanTheGivenAge() {
    store.maybeSaveComponentApplicationScanSchedule(repositoryId, "org.a", "lib", "1", ago(Duration.ofDays(3)), null);
    store.maybeSaveComponentApplicationScanSchedule(repositoryId, "org.a", "lib", "2", ago(Duration.ofDays(1)), null);

    // The age is given in seconds, 172800 for two days, so the three-day-old schedule is removed
    // and the one-day-old one stays.
    store.deleteByScanScheduledTimeOlderThan(Duration.ofDays(2).getSeconds());

    assertFalse(store.findByRepositoryIdAndNamespaceAndNameAndVersion(repositoryId, "org.a", "lib", "1").isPresent());
    assertTrue(store.findByRepositoryIdAndNamespaceAndNameAndVersion(repositoryId, "org.a", "lib", "2").isPresent());
  }

  private ComponentApplicationScanSchedule find(final String version) {
    // get throws if no schedule exists, which fails the test.
    return store.findByRepositoryIdAndNamespaceAndNameAndVersion(repositoryId, "org.a", "lib", version).get();
  }

  private static Date ago(final Duration duration) {
    return new Date(System.currentTimeMillis() - duration.toMillis());
  }
}
