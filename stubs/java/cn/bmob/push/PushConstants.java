// Stand-in for the Bmob push SDK (not served by any registry): the broadcast action and extra of a push message.
package cn.bmob.push;

/**
 * 推送消息广播的Action与消息内容的Extra键。消息内容为JSON字符串，如{"alert":"..."}。
 */
public class PushConstants {
    public static final String ACTION_MESSAGE = "cn.bmob.push.action.MESSAGE";
    public static final String EXTRA_PUSH_MESSAGE_STRING = "msg";
}
