// Stand-in for the phone's hidden telephony interface, with only the member that IncomingCalls calls.
package com.android.internal.telephony;

public interface ITelephony {
    boolean endCall();
}
