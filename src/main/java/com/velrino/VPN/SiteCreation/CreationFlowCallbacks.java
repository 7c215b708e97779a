/*
 * Marker interface with no methods; CreationManager implements it, and SCHandler casts to it.
 */
package com.velrino.VPN.SiteCreation;

public interface CreationFlowCallbacks {
}
