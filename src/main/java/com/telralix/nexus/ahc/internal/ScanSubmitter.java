/*
 * Uploads a finished scan file to the AHC service with an HTTP PUT and turns any unsuccessful
 * reply into an exception. The base URL is injected with a configured default. The HTTP client
 * comes from a provider on each submit and is closed when the submit finishes. The node identifier
 * travels as a query parameter.
 */
package com.telralix.nexus.ahc.internal;

import static com.google.common.base.Preconditions.checkNotNull;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Provider;
import javax.inject.Singleton;
import javax.ws.rs.core.UriBuilder;

import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.sonatype.goodies.common.ComponentSupport;
import org.sonatype.nexus.common.node.NodeAccess;

@Named
@Singleton
public class ScanSubmitter
    extends ComponentSupport
{
  /**
   * Scan files are gzip-compressed XML, so they are uploaded with this content type.
   */
  private static final ContentType GZIP_CONTENT_TYPE = ContentType.create("application/x-gzip");

  private final String ahcBaseUrl;

  private final Provider<CloseableHttpClient> httpClientProvider;

  private final NodeAccess nodeAccess;

  @Inject
  public ScanSubmitter(@Named("${nexus.ahc.url:-https://scan-service.example/}") final String ahcBaseUrl,
                       final Provider<CloseableHttpClient> httpClientProvider, final NodeAccess nodeAccess)
  {
    this.ahcBaseUrl = checkNotNull(ahcBaseUrl);
    log.debug("Using AHC service at {}", ahcBaseUrl);

    this.httpClientProvider = checkNotNull(httpClientProvider);

    this.nodeAccess = checkNotNull(nodeAccess);
  }

  /**
   * Submit scan-file to AHC service, so the results could be send to given email address.
   */
  public void submit(final File scanFile, final String reportEmail)
      throws IOException
  {
    try (CloseableHttpClient httpClient = httpClientProvider.get()) {
      // The email fills the {email} template as the last path segment after rest/ahc/scan, and
      // build encodes the value. The fixed query parameters clientType=AHC and
      // integrator=NexusRepo are added, along with the node id.
      URI uri = UriBuilder.fromUri(ahcBaseUrl)
          .path("rest/ahc/scan")
          .path("{email}")
          .queryParam("clientType", "AHC")
          .queryParam("integrator", "NexusRepo")
          .queryParam("instanceId", nodeAccess.getId())
          .build(reportEmail);

      log.debug("Submitting application hashes {} to {}", scanFile, uri);
      HttpPut put = new HttpPut(uri);
      put.setEntity(new FileEntity(scanFile, GZIP_CONTENT_TYPE));

      try (CloseableHttpResponse response = httpClient.execute(put)) {
        log.debug("AHC service responded with {}", response.getStatusLine());

        // Any status of 300 or more counts as failure, redirects included, and 2xx statuses fall
        // through as success. For example, a 404 raises HttpResponseException with code 404 and
        // the response body as its message.
        if (response.getStatusLine().getStatusCode() >= 300) {
          String msg;
          try {
            msg = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
          }
          catch (IOException e) {
            msg = null;
          }
          // The reason phrase is used when there is no entity to read or when reading the body
          // failed.
          if (msg == null) {
            msg = response.getStatusLine().getReasonPhrase();
          }
          throw new HttpResponseException(response.getStatusLine().getStatusCode(), msg);
        }
      }
      log.debug("Submitted application hashes {} to {}", scanFile, uri);
    }
  }
}
