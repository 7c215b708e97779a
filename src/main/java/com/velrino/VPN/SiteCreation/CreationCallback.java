/*
 * Marker interface with no methods; GetRestrictionsReceiver.CreationCallback implements it.
 */
package com.velrino.VPN.SiteCreation;

public interface CreationCallback {
}
