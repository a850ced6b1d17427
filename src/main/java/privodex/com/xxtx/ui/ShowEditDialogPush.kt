/*
 * Sends the edited group to pushRule without checking or changing it first.
 */
package privodex.com.xxtx.ui

import privodex.com.xxtx.RuleGroup

/**
 * 推送编辑后的规则组
 */
suspend fun MainActivity.showEditDialogPush(group: RuleGroup) {
    pushRule(group)
}
