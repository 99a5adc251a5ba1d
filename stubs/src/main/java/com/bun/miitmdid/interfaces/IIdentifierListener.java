// Stand-in for the MSA OAID SDK's com.bun.miitmdid.interfaces.IIdentifierListener (not served by any registry).
package com.bun.miitmdid.interfaces;

/**
 * Receives the result of MdidSdkHelper.InitSdk; the supplier is null when the ids could not be had.
 */
public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
