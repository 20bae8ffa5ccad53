package nl.peldarex.tools.mlexplorer;

/**
 * One country of the country choice box; the box shows, and the filter matches, its name.
 */
public class CountryBoxItem {

    private final String key;

    private final String countryName;

    public CountryBoxItem(String key, String countryName) {
        this.key = key;
        this.countryName = countryName;
    }

    @Override
    public String toString() {
        // The country filter compares this text with an upper-cased certificate country name, so
        // it only matches when it is in upper case.
        return countryName;
    }
}
