/*
 * Asks the view model to reset the notification for the clicked conversation, keyed by its uid.
 */
package qjh.udkmeidku

import qjh.udkmeidku.Conversation.Conversation
import qjh.udkmeidku.Conversation.ConversationViewModel

suspend fun resetNotificationOnItemClick(conversationViewModel: ConversationViewModel, current: Conversation) {
    conversationViewModel.resetNotification(current.uid)
}
