// Stand-in for the EaseMob chat SDK's callback interface (com.easemob.EMCallBack), written from the app's callers.
package com.easemob;

/** Result of an asynchronous chat call (login, send). The stand-in calls it on the main thread. */
public interface EMCallBack {
    void onSuccess();

    void onError(int code, String message);

    void onProgress(int progress, String status);
}
