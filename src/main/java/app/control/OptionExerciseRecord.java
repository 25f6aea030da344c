package app.control;

/**
 * An option position the user may exercise.
 */
public class OptionExerciseRecord {
    private final String m_conidExchange;

    public OptionExerciseRecord(String conidExchange) {
        m_conidExchange = conidExchange;
    }

    public String getConidExchange() {
        return m_conidExchange;
    }
}
