/*
 * Passes the parameter map unchanged to the service's deleteRule call and returns its result.
 */
package privodex.com.xxtx.ui

import privodex.com.xxtx.net.ApiClient

suspend fun deleteRuleRequest(params: Map<String, String>) =
    ApiClient.service.deleteRule(params)
