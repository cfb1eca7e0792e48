// Stand-in for the Umeng social share SDK's share entity (com.umeng.socialize.bean.SocializeEntity).
package com.umeng.socialize.bean;

/** Only a parameter type of SnsPostListener.onComplete; the stand-in passes null. */
public class SocializeEntity {
}
