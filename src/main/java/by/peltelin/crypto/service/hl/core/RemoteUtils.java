/*
 * Reads the last operation result for a service context and packs it into HLException.ErrorInfo
 * for the exceptions thrown across this package.
 */
package by.peltelin.crypto.service.hl.core;

import android.os.RemoteException;

import by.peltelin.crypto.ipc.ServiceCrypto;
import by.peltelin.crypto.service.hl.HLException;

final class RemoteUtils {

    private RemoteUtils() {

    }

    public static HLException.ErrorInfo getRemoteError(ServiceCrypto service, int ctx) {
        return new HLException.ErrorInfo(getRemoteErrorCode(service, ctx),
                getRemoteErrorMessage(service, ctx));
    }

    public static int getRemoteErrorCode(ServiceCrypto service, int ctx) {
        try {
            // If the query itself fails over IPC, a fixed fallback code is returned instead, so
            // building error info never throws RemoteException.
            return service.getOperationResultCode(ctx);
        } catch (RemoteException e) {
            e.printStackTrace();
            return 999; //Remote error
        }
    }

    public static String getRemoteErrorMessage(ServiceCrypto service, int ctx) {
        try {
            return service.getOperationResultMessage(ctx);
        } catch (RemoteException e) {
            e.printStackTrace();
            return "Unknown error";
        }
    }
}
