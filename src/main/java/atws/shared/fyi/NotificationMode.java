package atws.shared.fyi;

/** Which page the notifications screen opens on. */
public enum NotificationMode {
    TWS_PUSH, BULLETIN, FYI
}
