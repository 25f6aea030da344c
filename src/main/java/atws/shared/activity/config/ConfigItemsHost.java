package atws.shared.activity.config;

import java.util.List;

/**
 * A screen with a page configuration menu (the three dots of its toolbar).
 */
public interface ConfigItemsHost {
    List<ConfigItem<? extends Object>> configItemsList();

    void dismissPageConfigurationDialog();
}
