/*
 * Filters the caller's package names down to those the device's package manager reports as
 * installed, in the manager's order; an empty input or any exception yields an empty list.
 */
package rhen.taxiandroid.system.tariffparse

import android.content.pm.PackageManager

import rhen.taxiandroid.ngui.TaxiApplication

object InstalledPackageFinder {

	/**
	 * Возвращает список установленных приложений из переданного списка по package_name
	 */
	fun findInstalledPackages(packageNamesToCheck: List<String>): List<String> {
		if (packageNamesToCheck.isEmpty()) return emptyList()

		return try {
			val context = TaxiApplication.getApplication()
			val pm = context.packageManager
			val installedPackages = pm.getInstalledPackages(PackageManager.GET_META_DATA)

			val result = mutableListOf<String>()
			for (packageInfo in installedPackages) {
				val packageName = packageInfo.packageName ?: continue
				// Each installed package is checked by a linear search of the input list, so each
				// installed name is added at most once.
				if (packageName in packageNamesToCheck) {
					result.add(packageName)
				}
			}

			result
		} catch (e: Exception) {
			emptyList()
		}
	}
}
