-- Tables the mail module reads and writes (MariaDB).

CREATE TABLE IF NOT EXISTS vbMailServerInformation (
    msMailServer VARCHAR(255) NOT NULL,
    msFrom VARCHAR(255) NOT NULL,
    msMailSeverPort VARCHAR(10) NOT NULL,
    msNeedAuthFromMailServer TINYINT(1) NOT NULL DEFAULT 1,
    msAuthEmailAddress VARCHAR(255),
    msAuthEmailPassword VARCHAR(255),
    msTlsRequired TINYINT(1) NOT NULL DEFAULT 0,
    msMailServerIncomingPort INT NOT NULL DEFAULT 995
);

CREATE TABLE IF NOT EXISTS vbEmailRatePlanSettings (
    erpsAuthEmail VARCHAR(255),
    erpsAuthPassword VARCHAR(255),
    erpsNotificationEmail VARCHAR(255),
    erpsAllowTerRateUpdate INT NOT NULL DEFAULT 0,
    erpsTerClientIdSrc INT NOT NULL DEFAULT 0,
    erpsTerServiceSrc INT NOT NULL DEFAULT 0,
    erpsTerEmail VARCHAR(255),
    erpsTerRatePlanFormatId BIGINT NOT NULL DEFAULT 0,
    erpsTerRatePlanUpdateOption INT NOT NULL DEFAULT 0,
    erpsTerSubjectFormat VARCHAR(255),
    erpsTerSubjectSeparator VARCHAR(10),
    erpsTerFileNameFormat VARCHAR(255),
    erpsTerFileNameSeparator VARCHAR(10),
    erpsTerClientIdPos INT NOT NULL DEFAULT 0,
    erpsTerServicePos INT NOT NULL DEFAULT 0,
    erpsAllowOrgRateUpdate INT NOT NULL DEFAULT 0,
    erpsOrgEmail VARCHAR(255),
    erpsOrgRatePlanFormatId BIGINT NOT NULL DEFAULT 0,
    erpsOrgRatePlanUpdateOption INT NOT NULL DEFAULT 0,
    erpsOrgClientIdSrc INT NOT NULL DEFAULT 0,
    erpsOrgServiceSrc INT NOT NULL DEFAULT 0,
    erpsOrgSubjectFormat VARCHAR(255),
    erpsOrgSubjectSeparator VARCHAR(10),
    erpsOrgFileNameFormat VARCHAR(255),
    erpsOrgFileNameSeparator VARCHAR(10),
    erpsOrgClientIdPos INT NOT NULL DEFAULT 0,
    erpsOrgServicePos INT NOT NULL DEFAULT 0,
    erpsOnboardingConfig VARCHAR(1024),
    erpsOrgLastMailReadTime BIGINT NOT NULL DEFAULT 0,
    erpsTerLastMailReadTime BIGINT NOT NULL DEFAULT 0
);

CREATE TABLE IF NOT EXISTS systemAlertHistory (
    sahID BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    sahAlertType INT NOT NULL,
    sahAccountID BIGINT NOT NULL DEFAULT -1,
    sahMailToList VARCHAR(1024),
    sahMailSubject VARCHAR(1024),
    sahMailContent TEXT,
    sahMailAttachments VARCHAR(1024),
    sahMailAttachmentsBlob LONGBLOB,
    sahMailStatus INT NOT NULL DEFAULT 0,
    sahCreationTime BIGINT NOT NULL
);
