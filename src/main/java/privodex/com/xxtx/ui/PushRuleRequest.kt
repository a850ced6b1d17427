/*
 * Passes the parameter map unchanged to the service's saveRule call and returns its result.
 */
package privodex.com.xxtx.ui

import privodex.com.xxtx.net.ApiClient

suspend fun pushRuleRequest(params: Map<String, String>) =
    ApiClient.service.saveRule(params)
