/*
 * Declares an empty final class with no members.
 */
package com.transsion.calculator;

public final class Placeholder {
}
