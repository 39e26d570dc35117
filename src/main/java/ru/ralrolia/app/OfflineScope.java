/*
 * Accepts only digits:lowercase_name:digits, optionally followed by a :v-number-hex suffix.
 */
package ru.ralrolia.app;

final class OfflineScope {
    private OfflineScope() {}

    public static boolean isValid(String scope) {
        return scope != null
                && scope.matches("[0-9]+:[a-z_]+:[0-9]+(?::v[0-9]+-[a-f0-9]{16})?");
    }
}
