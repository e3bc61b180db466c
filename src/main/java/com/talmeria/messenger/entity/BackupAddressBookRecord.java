package com.talmeria.messenger.entity;

import java.util.List;

/**
 * Encrypted address book backup stored at backup/&lt;id&gt;: each entry of data is one
 * AES-encrypted, Base64-encoded contact; version grows with every backup.
 */
public class BackupAddressBookRecord {

    private List<String> data;

    private Integer version;

    public BackupAddressBookRecord() {
    }

    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        this.data = data;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
}
