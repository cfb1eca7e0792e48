// Stand-in for the Umeng social share SDK's platform enum (com.umeng.socialize.bean.SHARE_MEDIA).
package com.umeng.socialize.bean;

/**
 * The share platform. The app only names the type; the stand-in shares through the system chooser
 * and so reports no platform (null).
 */
public enum SHARE_MEDIA {
}
