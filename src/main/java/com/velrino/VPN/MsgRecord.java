/*
 * Mutable holder for one message's sent and active flags, nullable result, Messenger and what
 * code.
 */
package com.velrino.VPN;

import android.os.Messenger;

class MsgRecord
{
    public boolean sent;
    public Boolean result;
    public Messenger messenger;
    public boolean active;
    public int what;

    public MsgRecord() {}
}
