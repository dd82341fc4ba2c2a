package com.welrerio.hagallbjarkan.utils;

import androidx.core.util.Consumer;

import java.util.ArrayList;
import java.util.List;

/**
 * Compares an old list with a new one: compareList(old, newest).filter(same).newList(added)
 * .remove(removed).execute() calls added for each item of newest that has no match in old, and
 * removed for each item of old that has no match in newest.
 */
public class CompareUtils {

    public interface Matcher<T> {
        boolean match(T a, T b);
    }

    public static <T> Comparison<T> compareList(List<T> old, List<T> newest) {
        return new Comparison<>(old, newest);
    }

    public static class Comparison<T> {

        private final List<T> old;
        private final List<T> newest;
        private Matcher<T> matcher;
        private Consumer<T> onNew;
        private Consumer<T> onRemove;

        Comparison(List<T> old, List<T> newest) {
            this.old = old;
            this.newest = newest;
        }

        public Comparison<T> filter(Matcher<T> matcher) {
            this.matcher = matcher;
            return this;
        }

        public Comparison<T> newList(Consumer<T> onNew) {
            this.onNew = onNew;
            return this;
        }

        public Comparison<T> remove(Consumer<T> onRemove) {
            this.onRemove = onRemove;
            return this;
        }

        public void execute() {
            List<T> added = missingIn(newest, old);
            List<T> removed = missingIn(old, newest);
            if (onNew != null) {
                for (T item : added) {
                    onNew.accept(item);
                }
            }
            if (onRemove != null) {
                for (T item : removed) {
                    onRemove.accept(item);
                }
            }
        }

        /**
         * Items of from without a match in other, in the order of from.
         */
        private List<T> missingIn(List<T> from, List<T> other) {
            List<T> missing = new ArrayList<>();
            for (T item : from) {
                boolean found = false;
                for (T candidate : other) {
                    if (matcher.match(item, candidate)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    missing.add(item);
                }
            }
            return missing;
        }
    }
}
