/*
 * Pushes only the group whose id matches changedId, and sends nothing when no group matches.
 */
package privodex.com.xxtx.ui

import privodex.com.xxtx.RuleGroup

/**
 * 在列表中找到被修改的规则组, 推送云端
 */
suspend fun MainActivity.saveGroupsAndSync(list: List<RuleGroup>, changedId: Int) {
    val currGroup = list.firstOrNull { it.id == changedId } ?: return
    pushRule(currGroup)
}
