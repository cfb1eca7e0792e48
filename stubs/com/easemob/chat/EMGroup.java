// Stand-in for the EaseMob chat SDK's group (com.easemob.chat.EMGroup); the app only names the type.
package com.easemob.chat;

/** A chat group. The app has no groups, so none is ever made. */
public class EMGroup {
}
