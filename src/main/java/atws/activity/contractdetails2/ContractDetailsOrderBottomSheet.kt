package atws.activity.contractdetails2

import account.AccountManager
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import atws.activity.base.BaseActivity
import atws.activity.contractdetails.OrderRowViewHolder
import atws.activity.orders.ExitStrategyActivity
import atws.activity.orders.ManualCancelController
import atws.activity.orders.ManualCancelTimeDialog
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.extras.ActivityExtras
import atws.shared.resources.ResourceStrings
import atws.shared.ui.ProgressDialogFragment
import atws.shared.util.ActivityRequestCodes
import atws.shared.util.ViewUtils
import atws.ui.AlertDialogFragment
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import data.orders.rows.OrderRow
import app.orders.CancelOrderProcessor
import app.orders.OrderError
import app.orders.OrderStatus
import utils.AppLog

/**
 * Bottom sheet for one order row with modify, cancel and exit strategy actions. initOrder may run
 * before or after onCreateView, so both paths bind the row and set the exit strategy visibility.
 */
class ContractDetailsOrderBottomSheet : BottomSheetDialogFragment(), ManualCancelController.ManualCancelCallbacks {

    /**
     * Tags let onAttach find the progress dialog again on the child fragment manager. The alert is
     * shown on the activity's manager under its tag.
     */
    private val PROGRESS_TAG = "PROGRESS"
    private val ALERT_TAG = "ALERT"

    /**
     * Null until initOrder runs. The click handlers check for null, but orderId and
     * cancelIsAllowed assume it is set.
     */
    private var m_orderRow: OrderRow? = null
    private var m_contractOrderViewHolder: OrderRowViewHolder? = null
    private var m_progressDialog: ProgressDialogFragment? = null
    /**
     * Null means initOrder has not run yet, so onCreateView leaves the layout's own visibility in
     * place.
     */
    private var m_showExitTool: Boolean? = null
    private var m_exitStrategy: LinearLayout? = null
    private var m_extras: ActivityExtras? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // With a null root, the parent's layout params are not applied to the inflated view.
        val v = inflater.inflate(R.layout.cd_order_bottom_sheet, null)
        m_contractOrderViewHolder = OrderRowViewHolder(v.findViewById(R.id.order_row), false)
        // If initOrder ran before the view existed, the stored row is bound here; otherwise
        // initOrder binds it later.
        m_orderRow?.let { row ->
            m_contractOrderViewHolder?.bind(row)
        }

        val modifyOrder = v.findViewById<View>(R.id.modify_order) as LinearLayout
        modifyOrder.setOnClickListener {
            m_orderRow?.let { row ->
                val order = row.order
                val conid = order.getConidExch()
                // With no conidExch a toast is shown and no edit screen opens, but the sheet is
                // still dismissed below.
                if (AppLog.isEmpty(conid)) {
                    AppLog.error("Click on order without conidExch: $order")
                    Toast.makeText(activity, R.string.NOT_ENOUGH_DATA_DISPLAY_ORDER, Toast.LENGTH_SHORT).show()
                } else {
                    // A status that is present but not active opens nothing; the click only closes
                    // the sheet.
                    val status = order.getStatus()
                    // an order without a status is treated as editable
                    if (status == null || OrderStatus.isActive(status)) {
                        (activity as? ContractDetailsActivity2)?.openOrderEditActivity(order, null)
                    }
                }
            }
            // Runs even when no row is set.
            dismiss()
        }

        val cancelOrder = v.findViewById<View>(R.id.cancel_order) as LinearLayout
        cancelOrder.setOnClickListener {
            // Unlike the other actions, cancel does not dismiss here. The sheet must stay attached
            // to host the progress dialog on its child fragment manager. It closes later in
            // onFailure, onSuccess or updateOrder.
            if (!ViewUtils.isBlocked(this.activity, null) && m_orderRow != null) {
                // A new controller is made on each click, using the account looked up from the
                // row's accountId.
                ManualCancelController(this).startCancel(AccountManager.accountOf(m_orderRow!!.accountId))
            }
        }

        // Kept as a field so that initOrder, when called after view creation, can still change its
        // visibility.
        m_exitStrategy = v.findViewById<View>(R.id.exit_strategy) as LinearLayout
        m_showExitTool?.let { showExitTool ->
            ViewUtils.setVisible(m_exitStrategy!!, showExitTool)
        }
        m_exitStrategy!!.setOnClickListener {
            if (!ViewUtils.isBlocked(this.activity, null) && m_orderRow != null) {
                val intent = ExitStrategyActivity.createIntent(activity)
                intent.putExtra("atws.act.order.orderId", orderId())
                intent.putExtra("atws.act.contractdetails.orderSide", m_orderRow!!.side)
                intent.putExtra("atws.contractdetails.data", m_extras)
                // The request is started on the activity, so the EXIT_STRATEGY result reaches the
                // activity's onActivityResult, not this fragment.
                activity?.startActivityForResult(intent, ActivityRequestCodes.EXIT_STRATEGY)
            }
            dismiss()
        }

        return v
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // After recreation, the progress dialog shown by cancelStarted is found again by tag so
        // that onFailure and onSuccess can still dismiss it.
        m_progressDialog = childFragmentManager.findFragmentByTag(PROGRESS_TAG) as ProgressDialogFragment?
        fragmentManager?.findFragmentByTag("manualCancelTimeTag")?.let {
            // A manual cancel time dialog left on the parent manager by an earlier instance is
            // wired to a fresh controller bound to this instance.
            ManualCancelController(this).wireDialog(it as ManualCancelTimeDialog)
        }
    }

    /**
     * Stores the values for onCreateView and applies them at once to any views that already exist.
     */
    fun initOrder(orderRow: OrderRow, extras: ActivityExtras, showExitTool: Boolean) {
        this.m_orderRow = orderRow
        this.m_contractOrderViewHolder?.bind(orderRow)
        this.m_extras = extras
        this.m_showExitTool = showExitTool
        m_exitStrategy?.let {
            ViewUtils.setVisible(it, showExitTool)
        }
    }

    fun updateOrder(row: OrderRow) {
        // Status is compared as plain strings: "Cancelled" or "Filled" closes the sheet, and any
        // other value rebinds the new row.
        if (row.order.status != "Cancelled" && row.order.status != "Filled") {
            this.m_orderRow = row
            this.m_contractOrderViewHolder?.bind(row)
        } else {
            // Dismissing after state is saved would throw IllegalStateException, so the sheet
            // stays open in that case.
            if (!this.isStateSaved) {
                dismiss()
            }
        }
    }

    /**
     * No extra dismiss listener and no negative callback are supplied to the controller.
     */
    override fun dialogDismissListener(): DialogInterface.OnDismissListener? {
        return null
    }

    override fun negativeCalBack(): Runnable? {
        return null
    }

    override fun orderId(): Long {
        // Requires that initOrder has already stored a row.
        return m_orderRow!!.orderId()
    }

    /**
     * Cancel is offered only while the stored order's status is active.
     */
    override fun cancelIsAllowed(): Boolean = OrderStatus.isActive(m_orderRow!!.order.status)

    override fun cancelStarted() {
        // A new dialog is made each time and shown under PROGRESS_TAG on the child manager, which
        // is where onAttach looks for it.
        m_progressDialog = ProgressDialogFragment()
        (m_progressDialog as ProgressDialogFragment).init(false, null)
        (m_progressDialog as ProgressDialogFragment).show(childFragmentManager, PROGRESS_TAG)
    }

    /**
     * The host must be a BaseActivity, or this cast throws.
     */
    override fun activity(): BaseActivity<out BaseSubscription<*>> = getActivity() as BaseActivity<out BaseSubscription<*>>

    override fun cancelOrderProcessor(): CancelOrderProcessor {
        // Both outcomes close the progress dialog, optionally show an alert, and then dismiss the
        // sheet.
        return object : CancelOrderProcessor {
            override fun onFailure(errorMessage: String?) {
                m_progressDialog?.dismiss()
                // The alert goes on the activity's manager so it outlives this sheet, which is
                // dismissed right after.
                if (activity != null && AppLog.isNotEmpty(errorMessage)) {
                    AlertDialogFragment().apply {
                        arguments = AlertDialogFragment.createFragmentBundle(0, null, errorMessage,
                            ResourceStrings.getString(R.string.OK), null)
                    }.show((activity as AppCompatActivity).supportFragmentManager,
                        ALERT_TAG)
                }
                dismiss()
            }

            override fun onSuccess(orderError: OrderError?) {
                m_progressDialog?.let {
                    // Unlike onFailure, the dialog is dismissed only if it is still added.
                    if (it.isAdded) it.dismiss()
                }
                // A success can still carry an OrderError whose non-empty message is shown as an
                // alert.
                if (activity != null && AppLog.isNotEmpty(orderError?.message)) {
                    AlertDialogFragment().apply {
                        arguments = AlertDialogFragment.createFragmentBundle(0, null, orderError!!.message,
                            ResourceStrings.getString(R.string.OK), null)
                    }.show((activity as AppCompatActivity).supportFragmentManager,
                        ALERT_TAG)
                }
                // The sheet closes after every success, whether or not an alert was shown.
                dismiss()
            }
        }
    }
}
