/*
 * Starts AHC analysis of one stored asset named by an AhcRequestXO. It resolves the repository and
 * locates the asset through the application locator, which applies the access check. It then opens
 * the asset's blob as a stream, builds an AhcApplicationAnalysisRequest from the request fields,
 * and hands it to the analyzer. The Future the analyzer returns is not kept, so analyze returns
 * once scheduling is done and does not report the analysis outcome.
 */
package com.telralix.nexus.ahc.internal.datastore;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import com.telralix.nexus.ahc.internal.AssetAnalyzer;
import com.telralix.nexus.ahc.internal.ahc.AhcApplicationAnalysisRequest;
import com.telralix.nexus.ahc.internal.ahc.AhcApplicationAnalyzer;
import com.telralix.nexus.ahc.internal.ahc.AhcRequestXO;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.fluent.FluentAsset;
import org.sonatype.nexus.repository.manager.RepositoryManager;

@Named
@Singleton
public class DatastoreAssetAnalyzer implements AssetAnalyzer {
    private final RepositoryManager repositoryManager;
    private final DatastoreApplicationLocator applicationLocator;
    private final AhcApplicationAnalyzer applicationAnalyzer;

    @Inject
    public DatastoreAssetAnalyzer(
            final RepositoryManager repositoryManager,
            final DatastoreApplicationLocator applicationLocator,
            final AhcApplicationAnalyzer applicationAnalyzer) {

        this.repositoryManager = checkNotNull(repositoryManager);
        this.applicationLocator = checkNotNull(applicationLocator);
        this.applicationAnalyzer = checkNotNull(applicationAnalyzer);
    }

    @Override
    public void analyze(AhcRequestXO requestXO) {
        Repository repository = repositoryManager.get(requestXO.repositoryName);
        // An unknown repository name fails with IllegalArgumentException, and a missing asset
        // fails the same way just below.
        checkArgument(repository != null, "Could not locate repository");

        FluentAsset asset = applicationLocator.locateAsset(repository, requestXO.assetId)
                .orElseThrow(() -> new IllegalArgumentException("Could not locate asset"));

        try {
            // The stream is opened here, before scheduling, and the supplier returns this same
            // stream instance on every call.
            InputStream is = asset.download().openInputStream();
            // The asset path serves as the application filename. The label is passed before the
            // packages to match the request constructor's parameter order.
            AhcApplicationAnalysisRequest analysisRequest = new AhcApplicationAnalysisRequest(asset.path(), () -> is, requestXO.emailAddress, requestXO.reportPassword, requestXO.reportLabel, requestXO.proprietaryPackages);
            applicationAnalyzer.analyzeApplication(analysisRequest);

        } catch (IOException e) {
            // Only an I/O failure while opening the blob is wrapped here. An
            // AuthorizationException from locateAsset propagates unchanged.
            throw new RuntimeException("Can't download the asset blob", e);
        }
    }
}
