/*
 * A plain holder whose public fields mirror the columns of TDataStorageDBHelper's storage table,
 * minus the autoincrement Fid.
 */
package com.dravibex.iwop.db;

public class StorageBean {
    public String FServerId,FUserId,FAppId,FTenantId,FKey,FData;

    /**
     * Leaves every field null.
     */
    public StorageBean() {
    }

    public StorageBean(String FServerId, String FUserId, String FAppId, String FTenantId, String FKey, String FData) {
        this.FServerId = FServerId;
        this.FUserId = FUserId;
        this.FAppId = FAppId;
        this.FTenantId = FTenantId;
        this.FKey = FKey;
        this.FData = FData;
    }
}
