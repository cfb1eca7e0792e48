// Stand-in for the Umeng social share SDK's service factory (com.umeng.socialize.controller.UMServiceFactory).
package com.umeng.socialize.controller;

public class UMServiceFactory {
    /** A share service; descriptor names it (the stand-in needs no name). */
    public static UMSocialService getUMSocialService(String descriptor) {
        return new UMSocialService();
    }
}
