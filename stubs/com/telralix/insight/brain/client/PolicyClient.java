// Stand-in for the policy server's client library (PolicyClient): only the members this plug-in calls.
package com.telralix.insight.brain.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telralix.clm.dto.model.ScanReceipt;
import com.telralix.clm.dto.model.policy.PolicyEvaluationPollingResult;
import com.telralix.clm.dto.model.policy.Stage;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpHeaders;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Sends scans of one application to the policy server for evaluation.
 */
public class PolicyClient
{
  private static final ObjectMapper MAPPER = new ObjectMapper();

  private final HttpClientUtilsConfiguration configuration;

  private final String applicationId;

  public PolicyClient(final HttpClientUtilsConfiguration configuration, final String applicationId) {
    this.configuration = configuration;
    this.applicationId = applicationId;
  }

  /**
   * Sends the gzipped scan file for evaluation of the application (by id or public id) at the stage.
   * A refusal becomes an IOException carrying the server's reason.
   */
  public PolicyEvaluationPollingResult evaluateRepoMan(final File scanFile, final Stage stage) throws IOException {
    HttpPost post = new HttpPost(configuration.getUrl() + "api/v2/scan/applications/" + encode(applicationId)
        + "/stages/" + encode(stage.getStageTypeId()));
    post.setHeader(HttpHeaders.AUTHORIZATION, configuration.basicAuthorization());
    post.setEntity(new FileEntity(scanFile, ContentType.create("application/x-gzip")));
    try (CloseableHttpClient client = HttpClients.createDefault();
         CloseableHttpResponse response = client.execute(post)) {
      int status = response.getStatusLine().getStatusCode();
      String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
      if (status != 200) {
        throw new IOException(String.format("Policy evaluation refused with %d: %s", status,
            body.isEmpty() ? response.getStatusLine().getReasonPhrase() : body));
      }
      return new PolicyEvaluationPollingResult(MAPPER.readValue(body, ScanReceipt.class));
    }
  }

  private static String encode(final String segment) {
    return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
  }
}
