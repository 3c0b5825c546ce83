// Stand-in for the platform's BasedataFuzzySearchListener: told of a base data fuzzy search.
package kd.bos.form.field.events;

public interface BasedataFuzzySearchListener {
    void handleData(BasedataFuzzySearchEvent e);
}
