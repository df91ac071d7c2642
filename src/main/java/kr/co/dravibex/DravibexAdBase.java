/*
 * Declares an empty abstract type that has no members.
 */
package kr.co.dravibex;

public abstract class DravibexAdBase {
}
