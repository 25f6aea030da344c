package futures;

import java.util.concurrent.ConcurrentLinkedQueue;

import model.PromptMessage;

/**
 * The futures roll prompts the server sent that the user has not seen yet, oldest first.
 */
public class FutureRollQueue {
    private static final FutureRollQueue s_instance = new FutureRollQueue();

    private final ConcurrentLinkedQueue<PromptMessage> m_prompts = new ConcurrentLinkedQueue<>();

    public static FutureRollQueue instance() {
        return s_instance;
    }

    public void add(PromptMessage prompt) {
        m_prompts.add(prompt);
    }

    /** Takes the oldest prompt; null when none is left. */
    public PromptMessage nextPrompt() {
        return m_prompts.poll();
    }

    public boolean hasMore() {
        return !m_prompts.isEmpty();
    }
}
