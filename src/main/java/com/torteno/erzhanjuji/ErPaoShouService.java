package com.torteno.erzhanjuji;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by ErPaoShouActivity when the game screen opens; it does no work of its own.
 */
public class ErPaoShouService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
