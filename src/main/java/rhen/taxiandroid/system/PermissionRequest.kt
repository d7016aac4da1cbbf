/*
 * Pairs the permissions to request with a hint text for that request.
 */
package rhen.taxiandroid.system

class PermissionRequest(val permissions: Array<String>, val requestHint: String)
