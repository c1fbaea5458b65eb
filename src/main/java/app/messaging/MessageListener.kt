/*
 * Declares callbacks for a received message, a delivered message and a failed message.
 */
package app.messaging

import message.Message

/**
 * 消息监听
 */
interface MessageListener {

    fun onMessage(message: Message)

    fun onDelivered(message: Message)

    fun onFailed(message: Message)

}
