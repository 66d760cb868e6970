/*
 * Whether a group's list names allowed or forbidden commands.
 */
package eu.zalbevo.plhidepro.api.group;

public enum GroupMode {
    WHITELIST, BLACKLIST
}
