// Stand-in for the MSA OAID SDK's com.bun.miitmdid.interfaces.IdSupplier (not served by any registry).
package com.bun.miitmdid.interfaces;

/**
 * The device ids handed to IIdentifierListener; an empty OAID means the device gives none.
 */
public interface IdSupplier {
    /**
     * The SDK's supplier also offers isSupported, getVAID and getAAID.
     */
    String getOAID();
}
