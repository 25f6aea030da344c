package atws.app;

import android.app.Application;
import android.util.Log;

import app.control.Control;

import atws.shared.ui.component.GuardedWebView;

import atws.activity.image.StartupActivity;
import atws.shared.activity.base.SubscriptionMgr;
import atws.shared.app.AccountInfo;
import atws.shared.app.AutoLogout;
import atws.shared.app.CrashHandler;
import atws.shared.activity.login.LanguageManager;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.activity.tables.TableStateManager;
import atws.shared.ui.table.ColumnsModelRegistry;
import atws.shared.util.ViewUtils;
import atws.shared.watchlist.WatchlistManager;
import com.ib.net.HttpConnectionImpl;

import java.util.TimeZone;

/**
 * The manifest's Application. Sets up what the launcher needs before any screen: the app holder, the settings and
 * the crash handler. A failure here is kept as the startup error, which the launcher shows as the crash report.
 */
public class TwsApp extends Application {

    private static TwsApp s_instance;

    private Throwable m_startupError;
    private boolean m_launched;

    public static TwsApp instance() {
        return s_instance;
    }

    /** True once the app was initialized (AppInstance.initialize() ran) in this process. */
    public static boolean isInitialized() {
        return s_instance != null && AppInstance.instance() != null && AppInstance.instance().isInitialized();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        s_instance = this;
        // A new application object is a new process: nothing of an earlier one's state is kept.
        UiThread.clear();
        AccountInfo.setCurrentUser(null);
        AutoLogout.reset();
        StartupActivity.clear();
        UserPersistentStorage.clear();
        SubscriptionMgr.instance().clear();
        ColumnsModelRegistry.instance().clear();
        WatchlistManager.resetState();
        TableStateManager.reset();
        try {
            HttpConnectionImpl.register();
            new AppInstance(this);
            PersistentSettings.init(this);
            Control.setPdfBuild(PersistentSettings.instance.isPdfBuild());
            // the settings' time zone: times are shown in it from the app's start on
            String timeZone = PersistentSettings.instance.getString(ViewUtils.TIMEZONE_KEY, null);
            if (timeZone != null) {
                TimeZone.setDefault(TimeZone.getTimeZone(timeZone));
            }
            LanguageManager.initLanguage(this);
            GuardedWebView.enableFileCookies();
            new CrashHandler();
            AccountInfo.create(AccountInfo.Instantiator.TwsApp);
        } catch (Throwable e) {
            Log.e("aTws", "TwsApp.onCreate() error", e);
            m_startupError = e;
        }
    }

    public Throwable getStartupError() {
        return m_startupError;
    }

    public void setStartupError(Throwable startupError) {
        m_startupError = startupError;
    }

    public void setLaunched(boolean launched) {
        m_launched = launched;
    }
}
