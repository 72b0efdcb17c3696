package com.pririria.app.ZeroCard.model;

/**
 * The store databases the server offers (upgrade/dbcheck): the store-name database, whose name is
 * the file-name stem it is saved under, and the extra one. Empty strings mean not offered.
 */
public class StoreInfo {
    public String storeDbName = "";
    public String storeDbUrl = "";
    public String storeDbSha1 = "";
    public String storeDbVersion = "";

    public String extraDbName = "";
    public String extraDbUrl = "";
    public String extraDbSha1 = "";
    public String extraDbVersion = "";
}
