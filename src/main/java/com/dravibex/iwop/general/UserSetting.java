package com.dravibex.iwop.general;

import java.io.Serializable;

/**
 * Upload settings of the user, stored serialized.
 */
public class UserSetting implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean isAutoUpload;
    public boolean isUploadOn3G;
}
