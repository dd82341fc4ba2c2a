// Stand-in for SplitEditTextView's OnInputListener (com.al.open, not served).
package com.al.open;

/**
 * Told when the code field changes and when it is full.
 */
public abstract class OnInputListener {
    /**
     * The field holds the whole code.
     */
    public abstract void onInputFinished(String content);

    public void onInputChanged(String text) {
    }
}
