package com.velrino.VPN;

/**
 * Names shared by the Service, its clients and the CCC bridge. Request and reply codes index
 * commandNames; the Service's state and the password policy travel by ordinal.
 */
public interface Constants {

    /**
     * Service request codes, by number: 3 settings, 4 debug level, 5 connect, 6 verify, 7 enroll,
     * 8 renew, 9 status, 10 disconnect, 11 cancel, 12 challenge response, 13 debug level and
     * status, 14 tunnel, 15 reset, 16 reconnect, 17/18 (un)register the status messenger, 19
     * policy answer, 20-22 trust replies, 23-25 trust answers, forwarded as 26-28, 29 sign-out, 30
     * realms.
     */
    String[] commandNames = {
            "NONE", "REQUEST", "REPLY", "SET", "SET_DEBUG", "CONNECT", "VERIFY", "ENROLL", "RENEW",
            "STATUS", "DISCONNECT", "CANCEL", "CHL_RESPONSE", "SET_DEBUG_STATUS", "TUNNEL", "RESET",
            "RECONNECT", "REGISTER", "UNREGISTER", "POLICY_COMPLIANCE", "TRUST_CONNECT",
            "TRUST_ENROLL", "TRUST_RENEW", "CONNECT_TRUSTED", "RENEW_TRUSTED", "ENROLL_TRUSTED",
            "CONTINUE_CONNECT", "CONTINUE_ENROLL", "CONTINUE_RENEW", "SIGNOUT", "GET_REALMS",
            "UNUSED_31", "UNUSED_32"
    };

    /**
     * The Service's states, sent to its clients by ordinal.
     */
    enum vpnServiceState {
        NO_INTERNET,
        DISCONNECTED,
        CONNECTING,
        RECONNECTING,
        RECONNECT_WAIT,
        CONNECTED
    }

    /**
     * Why the gateway's certificate is not trusted. SiteTrustScreen shows a text for each.
     */
    enum TRUST_FAILED_REASONS {
        GW_CN_CHANGED,
        CA_NOT_IN_OS_CERTS_DB,
        GW_CERT_HASHED_WITH_MD5,
        GW_FINGERPRINT_CHANGED,
        GW_CN_DIFFERENT_FROM_HOST,
        GW_CERT_EXPIRED
    }

    /**
     * The gateway's password-policy verdict, indexed by the "password_policy" reply value.
     */
    enum policyCompliance {
        COMPLIANT,
        STRONGER_PASSWORD
    }
}
