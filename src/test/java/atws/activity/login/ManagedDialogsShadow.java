package atws.activity.login;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Robolectric's ShadowActivity builds a managed dialog with onCreateDialog(int) alone, where Android
 * calls onCreateDialog(int, Bundle) (BaseActivity builds its dialogs there, LoginActivity the device
 * list): this shadow lets Android's own showDialog, dismissDialog and removeDialog run.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {
    @RealObject private Activity m_real;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Direct.class, m_real).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(Direct.class, m_real).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(Direct.class, m_real).removeDialog(id);
    }

    @ForType(value = Activity.class, direct = true)
    interface Direct {
        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }
}
