package rhen.taxiandroid.system.logdb

/**
 * What RemoteLogAppender queues for its DB writer: a formatted log line, or the stop marker.
 */
sealed class LogItem

/**
 * The stop marker has no fields; any instance of it means stop.
 */
class EmptyLogItem : LogItem()

class MessageLogItem(val message: String, val timeStamp: Long) : LogItem()
