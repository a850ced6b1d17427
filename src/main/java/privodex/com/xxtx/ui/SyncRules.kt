/*
 * Forwards the given parameter map to the service's getRules call and returns its response
 * unchanged.
 */
package privodex.com.xxtx.ui

import privodex.com.xxtx.net.ApiClient
import privodex.com.xxtx.net.dto.ApiResp
import privodex.com.xxtx.net.dto.RulesResp

internal suspend fun syncRules(rParams: Map<String, String>): ApiResp<RulesResp> {
    return ApiClient.service.getRules(rParams)
}
