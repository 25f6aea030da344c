package atws.activity.ibkey;

/**
 * An alert built only from its arguments (see createFragmentBundle), for screens outside the
 * authenticator's controllers.
 */
public class IbKeySimpleAlertFragment extends IbKeyAlertFragment {
}
