/*
 * Records call history from a call's current state: the start time is stamped when a call is first
 * set up, and the missed flag is cleared once a call is outgoing or an incoming one has streams
 * running. Only on release is a row written to ContactDataBase and an existing history screen
 * reloaded.
 */
package org.lanremex;

import org.lanremex.core.CallDirection;
import org.lanremex.core.LanremexCall;
import org.lanremex.core.LanremexCall.State;

public class SaveCallLog {

    public static void saveCallLog(LanremexCall call) {
        State state = call.getState();
        CallDirection call_direction = call.getDirection();
        // Direction is stored as 0 for incoming and 1 for anything else.
        int direction = call_direction == CallDirection.Incoming ? 0 : 1;
        int duration = call.getDuration();
        String remoteNum = call.getRemoteAddress().getUserName();

        if (state == State.OutgoingInit || state == State.IncomingReceived) {
            call.setStartTime(System.currentTimeMillis());
        }

        if (call_direction == CallDirection.Outgoing
                || (call_direction == CallDirection.Incoming && state == State.StreamsRunning)) {
            call.setIsMissedIncomingCall(false);
        }

        // 通话结束的时候才将记录加入到通话记录中
        if (state == State.CallReleased) {
            long startTime = call.getStartTime();
            int isMissed = call.isMissedIncomingCall() ? 1 : 0;
            ContactDataBase.getInstance().insertCallLog(remoteNum, direction, startTime, duration, isMissed);

            if (LanremexHistoryFragment.isInstanciated()) {
                LanremexHistoryFragment.getInstance().reloadData();
            }
        }
    }

}
