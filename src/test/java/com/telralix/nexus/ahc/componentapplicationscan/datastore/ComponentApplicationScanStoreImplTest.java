/*
 * Exercises the component application scan store end to end against one shared store instance.
 * Each test instance gets a fresh random repository id, so a test finds only its own rows through
 * that id, and the after-each hook deletes them by repository, namespace and name. The tests rely
 * on four things. Saved rows read back with their trigger regex list intact, and null and empty
 * lists stay distinct. An update changes a row in place. A save without a stage is refused.
 */
package com.telralix.nexus.ahc.componentapplicationscan.datastore;

import com.telralix.nexus.ahc.componentapplicationscan.ComponentApplicationScan;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.sonatype.nexus.common.entity.DetachedEntityId;
import org.sonatype.nexus.common.entity.EntityId;
import org.sonatype.nexus.datastore.api.DataSessionSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ComponentApplicationScanStoreImplTest
{
  /**
   * Static, so every test shares one store, and tests are kept apart only by the per-instance
   * repositoryId.
   */
  private static final ComponentApplicationScanStoreImpl store =
      new ComponentApplicationScanStoreImpl(new DataSessionSupplier());

  private final EntityId repositoryId = new DetachedEntityId(UUID.randomUUID().toString());

  @AfterEach
  void cleanUp() {
    // Deletes each row still stored under this test's repository, whether or not the test reached
    // its own delete.
    store.findByRepositoryId(repositoryId)
        .forEach(scan -> store.deleteByRepositoryIdAndNamespaceAndName(repositoryId, scan.getNamespace(), scan.getName()));
  }

  @Test
  void savesFindsUpdatesAndDeletes() {
    store.saveComponentApplicationScan(null, "app", "build", repositoryId, "org.a", "lib", null, "lib-.*\\.jar",
        Arrays.asList("a.*", "b.*"), 5);
    // Null and empty trigger lists are saved as separate rows so that the reads below can show the
    // two stay distinct.
    store.saveComponentApplicationScan(null, "app", "build", repositoryId, "org.a", "none", null, null, null, null);
    store.saveComponentApplicationScan(null, "app", "build", repositoryId, "org.a", "empty", null, null,
        Collections.emptyList(), null);

    ComponentApplicationScan found = store.findByRepositoryIdAndNamespaceAndName(repositoryId, "org.a", "lib").get();
    assertEquals(repositoryId, found.getRepositoryId());
    assertEquals("lib-.*\\.jar", found.getScanTargetRegex());
    assertEquals(Arrays.asList("a.*", "b.*"), found.getScanTriggerRegexes());
    assertEquals(5, found.getEvaluationDelay());
    assertNull(store.findByRepositoryIdAndNamespaceAndName(repositoryId, "org.a", "none").get().getScanTriggerRegexes());
    assertEquals(Collections.emptyList(),
        store.findByRepositoryIdAndNamespaceAndName(repositoryId, "org.a", "empty").get().getScanTriggerRegexes());

    // The trailing nulls are why the trigger regexes read back as null afterwards, though the save
    // gave them two patterns.
    store.updateByRepositoryIdAndNamespaceAndName("scan-1", "app2", "release", repositoryId, "org.a", "lib", "1.2",
        null, null, null);
    found = store.findByRepositoryIdAndNamespaceAndName(repositoryId, "org.a", "lib").get();
    assertEquals("scan-1", found.getLastScanId());
    assertEquals("app2", found.getApplicationPublicId());
    assertEquals("release", found.getStageTypeId());
    assertEquals("1.2", found.getComponentLastEvaluatedVersion());
    assertNull(found.getScanTriggerRegexes());
    // Still three rows, so the update changed the existing lib row instead of adding one.
    assertEquals(3, store.findByRepositoryId(repositoryId).size());

    store.deleteByRepositoryIdAndNamespaceAndName(repositoryId, "org.a", "lib");
    assertFalse(store.findByRepositoryIdAndNamespaceAndName(repositoryId, "org.a", "lib").isPresent());
    List<ComponentApplicationScan> rest = store.findByRepositoryId(repositoryId);
    assertEquals(2, rest.size());
  }

  @Test
  void refusesSaveWithoutStage() {
    // Only the stage argument, given as build elsewhere, is null here, and the save must throw.
    assertThrows(NullPointerException.class, () -> store.saveComponentApplicationScan(null, "app", null,
        repositoryId, "org.a", "lib", null, null, null, null));
  }
}
