package jp.lorlevik.fluctsdk;

/**
 * The highest content rating of the ads a child-directed app accepts; label is what is sent.
 */
public enum MaxAdContentRating {
    G("G"),
    PG("PG"),
    T("T"),
    MA("MA");

    public final String label;

    MaxAdContentRating(String label) {
        this.label = label;
    }
}
