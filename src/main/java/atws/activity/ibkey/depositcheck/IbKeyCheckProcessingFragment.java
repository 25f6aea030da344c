/*
 * Shows the progress of two check deposit steps, uploading and scanning, each tracked by a
 * CheckStepView. Callers move each step through CheckState with the setters at any time. A step
 * keeps its state and only draws it once attachView has given it views. Both states are written to
 * instance state as ordinals and restored in onCreateGuarded, before onCreateViewGuarded attaches
 * the views, so the restored states are drawn on the first layout.
 */
package atws.activity.ibkey.depositcheck;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewFlipper;

import atws.activity.ibkey.IbKeyBaseFragment;
import atws.app.R;

public class IbKeyCheckProcessingFragment extends IbKeyBaseFragment {
    /**
     * Bundle keys for the saved ordinal of each step's state.
     */
    private static final String UPLOADING_STATE = "IbKeyCheckProcessingFragment.updatingState";
    private static final String SCANNING_STATE = "IbKeyCheckProcessingFragment.scanningState";
    /**
     * Both steps are created with the fragment and start as SCHEDULED, so the setters work even
     * before any view exists.
     */
    private final CheckStepView m_uploading = new CheckStepView(R.string.IBKEY_DEPOSITCHECK_PROCESSING_STEP_0);
    private final CheckStepView m_scanning = new CheckStepView(R.string.IBKEY_DEPOSITCHECK_PROCESSING_STEP_1);

    public CheckState getUploadingCheckState() {
        return m_uploading.getState();
    }

    public CheckState getScanningCheckState() {
        return m_scanning.getState();
    }

    public void setUploadingCheckState(CheckState state) {
        m_uploading.setState(state);
    }

    public void setScanningCheckState(CheckState state) {
        m_scanning.setState(state);
    }

    /**
     * Saved by ordinal, so the order of these constants is part of the saved-state format.
     */
    public enum CheckState {
        SCHEDULED, IN_PROGRESS, COMPLETED
    }

    @Override
    protected void onCreateGuarded(Bundle savedInstanceState) {
        super.onCreateGuarded(savedInstanceState);
        if (savedInstanceState != null) {
            // The current state's ordinal is the default, so a missing key keeps the state
            // unchanged. For example, if no key is present and the step is SCHEDULED, ordinal 0
            // maps back to values()[0], which is SCHEDULED.
            CheckState uploadingChecState = CheckState.values()[savedInstanceState.getInt(UPLOADING_STATE, m_uploading.getState().ordinal())];
            m_uploading.setState(uploadingChecState);

            CheckState scanningCheckState = CheckState.values()[savedInstanceState.getInt(SCANNING_STATE, m_scanning.getState().ordinal())];
            m_scanning.setState(scanningCheckState);
        }
    }

    @Override
    protected View onCreateViewGuarded(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.ibkey_check_processing_fragment, container, false);

        View uploadingLayout = root.findViewById(R.id.uploadingCheck);
        // attachView draws the step's current state right away, including one just restored.
        m_uploading.attachView(uploadingLayout);

        View scanningLayout = root.findViewById(R.id.scanningCheck);
        m_scanning.attachView(scanningLayout);

        return root;
    }

    @Override
    protected void onSaveInstanceGuarded(Bundle outState) {
        super.onSaveInstanceGuarded(outState);
        outState.putInt(UPLOADING_STATE, m_uploading.getState().ordinal());
        outState.putInt(SCANNING_STATE, m_scanning.getState().ordinal());
    }

    /**
     * Pairs a step's state with its row views. The state can change while no view is attached, and
     * updateView then shows it when the views arrive.
     */
    private static class CheckStepView {
        private final int titleResId;
        private CheckState state;
        private View view;
        private TextView textView;
        private ViewFlipper flipper;

        CheckStepView(int titleResId) {
            this.titleResId = titleResId;
            state = CheckState.SCHEDULED;
        }

        /**
         * Needs view, textView and flipper from attachView. SCHEDULED uses INVISIBLE rather than
         * GONE, so the row keeps its space in the layout. IN_PROGRESS shows flipper child 1 with
         * the title activated, and COMPLETED shows child 0 with it deactivated.
         */
        private void updateView() {
            switch (state) {
                case SCHEDULED:
                    view.setVisibility(View.INVISIBLE);
                    break;
                case IN_PROGRESS:
                    view.setVisibility(View.VISIBLE);
                    flipper.setDisplayedChild(1);
                    textView.setActivated(true);
                    break;
                case COMPLETED:
                    view.setVisibility(View.VISIBLE);
                    flipper.setDisplayedChild(0);
                    textView.setActivated(false);
                    break;
            }
        }

        CheckState getState() {
            return state;
        }

        /**
         * Looks up the title and flipper inside the given row layout, then draws the current
         * state.
         */
        void attachView(View view) {
            this.view = view;

            textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(titleResId);

            flipper = (ViewFlipper) view.findViewById(R.id.viewFlipper);

            updateView();
        }

        void setState(CheckState state) {
            this.state = state;
            // textView stays null until attachView runs, so an early state change is only stored.
            if (textView != null) {
                updateView();
            }
        }
    }
}
