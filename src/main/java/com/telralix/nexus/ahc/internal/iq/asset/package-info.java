/**
 * Attaches the nexus.ahc.iq.enabled feature flag to this whole package.
 */
@FeatureFlag(name = "nexus.ahc.iq.enabled")
package com.telralix.nexus.ahc.internal.iq.asset;

import org.sonatype.nexus.common.app.FeatureFlag;
