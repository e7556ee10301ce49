/*
 * Maps the server's force flag, "1" or "0", to mandatory or optional.
 */
package cn.valvatro.cdam.helper.enums

/**
 * The force flag of a new version: a mandatory update closes the app when it is refused.
 */
enum class VersionUpdate(val value: String) {
    MANDATORY("1"),
    OPTIONAL("0");
}
