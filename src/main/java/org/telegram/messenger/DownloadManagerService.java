package org.telegram.messenger;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by the alarms of DownloadManagerController.addSchedule with the action "startQueue" or
 * "stopQueue" and the extra queue_id.
 */
public class DownloadManagerService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
