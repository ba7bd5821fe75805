/*
 * Stand-in for the Honeywell imager's DecodeManager (a device driver that no package registry
 * serves). It cannot read light: doDecode delivers, as message 4096 with a DecodeResult on the
 * Handler given to the constructor, the barcode that present(String) put before the imager; with
 * none presented, nothing comes.
 */
package com.honeywell.decodemanager;

import android.content.Context;
import android.os.Handler;
import android.os.RemoteException;

import com.honeywell.decodemanager.barcode.DecodeResult;

import java.io.IOException;

public class DecodeManager {

    private static String presented;
    private final Handler handler;

    public DecodeManager(Context context, Handler handler) {
        this.handler = handler;
    }

    /**
     * Puts a barcode before the imager; the next doDecode reads it.
     */
    public static void present(String barcode) {
        presented = barcode;
    }

    public void doDecode(int timeout) throws RemoteException {
        if (presented == null) {
            return;
        }
        DecodeResult result = new DecodeResult();
        result.barcodeData = presented;
        presented = null;
        handler.sendMessage(handler.obtainMessage(4096, result));
    }

    public void cancelDecode() throws RemoteException {
    }

    public void release() throws IOException {
    }
}
