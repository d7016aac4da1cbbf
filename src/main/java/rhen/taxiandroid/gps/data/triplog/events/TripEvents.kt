/*
 * Base type of all trip-log events, serialisable both by Java serialization and as polymorphic
 * JSON. Jackson writes a "type" property with the short name listed below and reads it back to
 * choose the subclass. Because visible = true, that property is also passed on to the chosen
 * subclass, which none of them declares; their ignoreUnknown setting lets it through. A new event
 * class must be listed here to be read back by name.
 */
package rhen.taxiandroid.gps.data.triplog.events

import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

import java.io.Serializable

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type", visible = true)
@JsonSubTypes(value = [
    JsonSubTypes.Type(name = "start", value = OnStart::class),
    JsonSubTypes.Type(name = "gpscoord", value = OnGpsCoord::class),
    JsonSubTypes.Type(name = "pause", value = OnPause::class),
    JsonSubTypes.Type(name = "resume", value = OnResume::class),
    JsonSubTypes.Type(name = "waitModeChange", value = OnWaitModeChange::class),
    JsonSubTypes.Type(name = "addGpsPoint", value = OnAddGpsPoint::class),
    JsonSubTypes.Type(name = "setTariff", value = OnSetTariff::class),
    JsonSubTypes.Type(name = "finish", value = OnFinish::class),
    JsonSubTypes.Type(name = "result", value = OnResult::class)
])
abstract class TripEvents : Serializable
