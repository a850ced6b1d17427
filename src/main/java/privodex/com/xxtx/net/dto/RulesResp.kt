/*
 * Holds a list of rule DTOs, empty by default.
 */
package privodex.com.xxtx.net.dto

data class RulesResp(
    val rules: List<RuleDto> = emptyList()
)
