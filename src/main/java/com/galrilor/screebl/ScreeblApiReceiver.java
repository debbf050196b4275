/*
 * Handles API broadcasts by turning each recognised action into an explicit intent for
 * ScreeblBackgroundService, delivered through startService, or by answering a state query. Control
 * ends after one branch. A null, blank or unrecognised action sends nothing. The state query reads
 * the service's static running state and returns it as result data. The caller can read that
 * result only from an ordered broadcast.
 */
package com.galrilor.screebl;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.galrilor.screebl.ScreeblBackgroundService.RunningState;

public class ScreeblApiReceiver extends BroadcastReceiver {
    public static final String SCREEBL_API_INTENT_ARGS = "com.galrilor.screebl.full.api.intent.ARGS";
    public static final String SCREEBL_API_INTENT_CMD_STARTSERVICE = "com.galrilor.screebl.full.api.intent.cmd.START_SERVICE";
    public static final String SCREEBL_API_INTENT_CMD_STOPSERVICE = "com.galrilor.screebl.full.api.intent.cmd.STOP_SERVICE";
    public static final String SCREEBL_API_INTENT_CMD_RESUMESERVICE = "com.galrilor.screebl.full.api.intent.cmd.RESUME_SERVICE";
    public static final String SCREEBL_API_INTENT_CMD_SUSPENDSERVICE = "com.galrilor.screebl.full.api.intent.cmd.SUSPEND_SERVICE";
    public static final String SCREEBL_API_INTENT_CMD_SERVICE_STATE = "com.galrilor.screebl.full.api.intent.cmd.STATE";
    /**
     * These two strings are the only result data the STATE command can return.
     */
    public static final String SCREEBL_API_INTENT_CMD_SERVICE_STATE_RUNNING = "RUNNING";
    public static final String SCREEBL_API_INTENT_CMD_SERVICE_STATE_STOPPED = "STOPPED";
    public static final String SCREEBL_API_BROADCAST_INTENT_IN_RANGE = "com.galrilor.screebl.full.api.intent.cmd.BROADCAST_ORIENTATION_STATE";
    public static final String SCREEBL_API_BROADCAST_EXTRA_IN_RANGE_STATUS = "com.galrilor.screebl.full.api.extra.IN_RANGE_STATUS";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        intent.getBundleExtra(ScreeblApiReceiver.SCREEBL_API_INTENT_ARGS);

        // The action is trimmed only for this emptiness test. The equality checks below use the
        // untrimmed value, so an action with surrounding spaces matches no command.
        if (action == null || action.trim().equals("")) {
            // do nothing
        } else if (action.equals(ScreeblApiReceiver.SCREEBL_API_INTENT_CMD_STARTSERVICE)) {
            // Every command builds its intent the same way: the service's action constant, the
            // shared URI and the service class. The service therefore tells commands apart by
            // action alone.
            Intent startServiceIntent = new Intent(ScreeblBackgroundService.ACTION_START_BACKGROUND_SERVICE, ScreeblBackgroundService.BOGUS_URI,
                    context, ScreeblBackgroundService.class);
            context.startService(startServiceIntent);
        } else if (action.equals(ScreeblApiReceiver.SCREEBL_API_INTENT_CMD_STOPSERVICE)) {
            Intent stopServiceintent = new Intent(ScreeblBackgroundService.ACTION_STOP_BACKGROUND_SERVICE, ScreeblBackgroundService.BOGUS_URI, context, ScreeblBackgroundService.class);
            context.startService(stopServiceintent);
        } else if (action.equals(ScreeblApiReceiver.SCREEBL_API_INTENT_CMD_RESUMESERVICE)) {
            Intent resumeServiceIntent = new Intent(ScreeblBackgroundService.ACTION_RESUME_BACKGROUND_SERVICE, ScreeblBackgroundService.BOGUS_URI, context,
                    ScreeblBackgroundService.class);
            context.startService(resumeServiceIntent);
        } else if (action.equals(ScreeblApiReceiver.SCREEBL_API_INTENT_CMD_SUSPENDSERVICE)) {
            // The SUSPEND API command maps to the service's PAUSE action.
            Intent suspendServiceIntent = new Intent(ScreeblBackgroundService.ACTION_PAUSE_BACKGROUND_SERVICE, ScreeblBackgroundService.BOGUS_URI, context,
                    ScreeblBackgroundService.class);
            context.startService(suspendServiceIntent);
        } else if (action.equals(ScreeblApiReceiver.SCREEBL_API_INTENT_CMD_SERVICE_STATE)) {
            // The state comes from a static getter, not an intent, so it reflects the service as
            // seen in this receiver's process.
            RunningState state = ScreeblBackgroundService.getRunningState();
            if (state == RunningState.ON) {
                // The result code is always RESULT_OK. The answer is carried in the result data
                // string, with no result extras.
                setResult(Activity.RESULT_OK, ScreeblApiReceiver.SCREEBL_API_INTENT_CMD_SERVICE_STATE_RUNNING, null);
            } else {
                // Any RunningState other than ON is reported as STOPPED.
                setResult(Activity.RESULT_OK, ScreeblApiReceiver.SCREEBL_API_INTENT_CMD_SERVICE_STATE_STOPPED, null);
            }
        }

    }
}
