package com.teldemex.gwgconnect;

import com.teldemex.tbutils.res.Resources;

/**
 * application specific properties.
 * the app code is read from resource property gwgconnect.anwend_kz, default is "-".
 */
public class GwgConnectProperties {
    /**
     * Read once at class initialisation, so later resource changes are not seen. Defaults to "-"
     * when unset.
     */
    public static final String ANWEND_KZ = Resources.instance().getOptionalString("gwgconnect.anwend_kz", "-");

    public static String getAppCode() {
        return ANWEND_KZ;
    }

    public static boolean isSironRAS() {
        return isSironRAS(getAppCode());
    }

    /**
     * Only "R" counts; the comparison is case sensitive and null-safe.
     */
    public static boolean isSironRAS(String appCode) {
        return "R".equals(appCode);
    }
}
