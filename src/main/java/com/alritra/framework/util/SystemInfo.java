/*
 * Singleton that reads the product name from the subGameName string resource through Configs, so
 * AloneConfigImpl.init must run first.
 */
package com.alritra.framework.util;

import com.alritra.alonesdk.internal.config.Configs;
import com.alritra.gamesdk.R;

public class SystemInfo {
    private static final SystemInfo INS = new SystemInfo();

    public static SystemInfo getInstance() {
        return INS;
    }

    /**
     * 产品名，即游戏名
     */
    public String getProduct() {
        return Configs.str(R.string.subGameName);
    }
}
