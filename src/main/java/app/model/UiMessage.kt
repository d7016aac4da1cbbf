/*
 * User-facing prompts: Default has no text, and MsgTimeLimits expects a minute count in %s.
 */
package app.model

enum class UiMessage(val message: String?){
    Default(null),
    MsgNotGpsData("Нет данных GPS для сохранения промежуточной точки"),
    MsgTimeLimits("С момента получения последней координаты прошло %s минут(а). Зафиксировать координату?")
    
}
