/*
 * Stand-in for the SIP stack's manager, which is not served: its core has no calls in progress.
 * Only a test's own call to setCallsNb changes that.
 */
package org.linphone;

public class LinphoneManager {

    public static class LinphoneCore {
        private int callsNb;

        public int getCallsNb() {
            return callsNb;
        }

        public void setCallsNb(int callsNb) {
            this.callsNb = callsNb;
        }
    }

    private static final LinphoneCore lc = new LinphoneCore();

    public static LinphoneCore getLc() {
        return lc;
    }
}
