/*
 * Plain data holder for an AHC analysis request: repository name, asset id, recipient email,
 * report password, proprietary packages and report label, all as public mutable strings.
 */
package com.telralix.nexus.ahc.internal.ahc;

public class AhcRequestXO {
    public String repositoryName;
    public String assetId;
    public String emailAddress;
    public String reportPassword;
    public String proprietaryPackages;
    public String reportLabel;

    /**
     * Leaves every field null so the object can be filled in field by field.
     */
    public AhcRequestXO() {

    }

    /**
     * Arguments follow field order, which puts proprietaryPackages before reportLabel.
     * AhcApplicationAnalysisRequest takes them the other way round.
     */
    public AhcRequestXO(String repositoryName, String assetId, String emailAddress, String reportPassword, String proprietaryPackages, String reportLabel) {
        this.repositoryName = repositoryName;
        this.assetId = assetId;
        this.emailAddress = emailAddress;
        this.reportPassword = reportPassword;
        this.proprietaryPackages = proprietaryPackages;
        this.reportLabel = reportLabel;
    }
}
