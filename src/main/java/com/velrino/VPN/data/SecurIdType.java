/*
 * Lists five SecurID card kinds; the constants carry no data.
 */
package com.velrino.VPN.data;

public enum SecurIdType {
    PINPAD, KEYFOB, SOFTWARE_TOKEN, NO_CARD, ANY_CARD;
    SecurIdType() {
    }

}
