package study;

/**
 * Which way a chart request extends the loaded history: not at all (a fresh load), further back,
 * or forward to now.
 */
public enum StudyLoadDirection {
    NONE,
    BACKWARD,
    FORWARD
}
