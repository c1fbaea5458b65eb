/*
 * Subclasses EMMiMsgReceiver with no overrides, so all behaviour is inherited.
 */
package top.brimetor.mua.im

import com.hyphenate.push.platform.mi.EMMiMsgReceiver

class MiPushReciever : EMMiMsgReceiver() {

}
