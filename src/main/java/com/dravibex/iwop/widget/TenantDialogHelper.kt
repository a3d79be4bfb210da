/*
 * Shows a tenant picker built from AppSettingManager's stored tenant list and tells the caller
 * which tenant was tapped. createDialog takes one of three paths: a notice when there is no list,
 * nothing when the only tenant is already current, or a single-choice list. The dialog stays open
 * after a choice; the caller closes it through dismiss, which needs a dialog assigned by an
 * earlier createDialog.
 */
package com.dravibex.iwop.widget

import android.content.Context
import android.support.v7.app.AlertDialog
import com.dravibex.iwop.general.AppSettingManager
import com.dravibex.iwop.models.TenantBean

class TenantDialogHelper {
    private var tempTenant: Int = 0
    /**
     * Assigned only in the no-list and list branches; the single-current-tenant branch leaves it
     * as it was.
     */
    private lateinit var mDialog: AlertDialog

    interface OnDialogItemSelected {
        fun onItemSelected(tenantBean: TenantBean?)//返回null,表示选中的是当前租户
    }

    companion object {
        fun create(): TenantDialogHelper {
            return TenantDialogHelper()
        }
    }

    fun createDialog(context: Context, current: String?, callback: OnDialogItemSelected) {
        val tenantList = AppSettingManager.getInstance().getTenantList(context)
        if(tenantList == null) {
            mDialog = AlertDialog.Builder(context)
                    .setTitle("没有租户")
                    .setMessage("没有获取到租户信息,请重新登录或联系管理员")
                    .setPositiveButton("知道了", null)
                    .create()
            mDialog.show()
        } else if(tenantList.size == 1 && current != null && current == tenantList.get(0)?.name) {
            //只有当前这一个租户，无需切换
        } else {
            // -1 leaves no row checked when current matches no tenant name.
            var currentIndex = -1
            val accArray = arrayOfNulls<CharSequence>(tenantList.size)
            var list = mutableListOf<TenantBean>()
            for (index in 0 until tenantList.size) {
                var item = tenantList[index]!!
                list.add(item)
                accArray[index] = item.name
                if (item.name != null && item.name == current) {
                    currentIndex = index
                }
            }
            mDialog = AlertDialog.Builder(context)
                    .setTitle("选择租户")
                    .setSingleChoiceItems(accArray, currentIndex) { dialog, which ->
                        tempTenant = which
                        // Example: tenants A, B, C with current B give currentIndex 1; tapping B
                        // sends null, tapping C sends list[2].
                        if (currentIndex == tempTenant) {
                            callback.onItemSelected(null)
                        } else {
                            callback.onItemSelected(list[tempTenant])
                        }
                    }
                    .create()
            mDialog.show()
        }
    }

    fun dismiss() {
        mDialog.dismiss()
    }
}
