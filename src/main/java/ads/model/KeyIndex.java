package ads.model;

/**
 * index points at a Creative's index field, not a list position. AdResponse.findCreativeByKey uses
 * it to find the creative for a key.
 */
public class KeyIndex {

    public final String key;

    public final int index;

    /**
     * Maps a key to the index of a creative.
     *
     * @param key  the key to match
     * @param index the index of the matching creative
     */
    public KeyIndex(String key, int index){
        this.key = key;
        this.index = index;
    }

}
