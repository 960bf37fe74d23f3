package com.galvera.Galvera.device;

import com.galvera.Galvera.Utils;

/**
 * The OpenUDID of this install, resolved once per process by DeviceIds.getOpenUdid.
 */
final class OpenUdid {
    static String id = null;

    /**
     * Hex MD5 of the value; used for the random last-resort id.
     */
    static String hash(String value) {
        return Utils.md5(value);
    }
}
