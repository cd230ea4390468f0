/**
 * Ties every component in this package to the nexus.app.scan.enabled feature flag.
 */
@FeatureFlag(name = "nexus.app.scan.enabled")
package com.telralix.nexus.ahc.internal.iq.component;

import org.sonatype.nexus.common.app.FeatureFlag;
