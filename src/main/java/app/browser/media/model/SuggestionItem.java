/*
 * Holds one search suggestion's word, which SuggestionAdapter reads for its row.
 */
package app.browser.media.model;

public class SuggestionItem {
    private final String word;

    public SuggestionItem(String word) {
        this.word = word;
    }

    public String getWord() {
        return word;
    }
}
