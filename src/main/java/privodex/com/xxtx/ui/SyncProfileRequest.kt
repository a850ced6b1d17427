/*
 * Passes the parameter map unchanged to the service's getProfile call and returns its result.
 */
package privodex.com.xxtx.ui

import privodex.com.xxtx.net.ApiClient

suspend fun syncProfileRequest(params: Map<String, String>) =
    ApiClient.service.getProfile(params)
